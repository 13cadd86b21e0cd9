/*
 * Holds one run's input directory, output directory, file-name prefix and the list of
 * source-to-result units. The constructor first fixes the output side from the --out and --prefix
 * options. It then calls the overridable init, which reads the single path argument and fills the
 * unit list through a FileLinker. Command-line errors end the process with a usage message.
 * splitWorkspace deals the units round-robin into shallow copies that keep the same directories
 * and prefix.
 */
package ru.norvavik.imgproc.workspace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import ru.norvavik.earrecognizer.main.ConsoleProgramMain;
import ru.norvavik.util.CommandRepresentation;

public class Workspace implements Cloneable {
    
    // Директрория с исходными изображениями. 
    public File inputImgsDir;

    // Директрория для размещения результатов.
    public File outputImgsDir;
    
    // Префикс выходных файлов. 
    public String outputFilesPrefix = "";
    
    // Список пар имен изображений для связки "исходное - выходное изображение".
    public List<OpUnit> inputsAndOutputs = new LinkedList<OpUnit>();

    public Workspace(CommandRepresentation cmd, FileLinker fileLinker) 
    		throws FileNotFoundException, UnsupportedEncodingException {

        // This must run before init, because linkers and subclasses build output paths from
        // outputImgsDir and outputFilesPrefix.
        setOutputDir(cmd);
        
        try {
			init(cmd, fileLinker);
		} catch (UserInputException e) {
			System.err.println("Error: " + e.getMessage());
			ConsoleProgramMain.usage("");
            System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    protected void init(CommandRepresentation cmd, FileLinker fileLinker) throws UserInputException, IOException {

    	String[] args = cmd.getAcceptedArgs();
	    if (args == null) throw new UserInputException("Missing argument");
	    
	    if (1 == args.length) {
			String arg = args[0];
			File inputFile = new File(arg);
			if (inputFile.isDirectory()) {
		    	this.inputImgsDir = inputFile;
			} else {
		    	throw new UserInputException("Input argument is wrong. Images directory expected.");
		    }
			
	    } else {
	    	throw new UserInputException("Argument number is wrong." );
	    }
	    

	    // A null linker falls back to DefaultFileLinker.
	    if (fileLinker == null) {
	    	// Связываем файлы входной директории с одноимёнными файлами выходной директории.
	    	DefaultFileLinker defaultFL = new DefaultFileLinker();
	    	inputsAndOutputs = defaultFL.linkFiles(inputImgsDir, outputImgsDir);
	    } else {
		    inputsAndOutputs = fileLinker.linkFiles(inputImgsDir, outputImgsDir);
	    }
    }
    
    private void setOutputDir(CommandRepresentation cmd) {
        if (cmd.containsOptionByName("--out")) {
        	this.outputImgsDir = new File( cmd.getOptionByName("--out").getValue() );

        } else {
        	this.outputImgsDir = new File("./output");
        }
        
        if (cmd.containsOptionByName("--prefix")) {
        	// The separator is added here, so --prefix exp gives names starting with exp_. Without
        	// the option the prefix stays empty.
        	this.outputFilesPrefix = cmd.getOptionByName("--prefix").getValue() + "_";
        }

        // Проверить наличие выходной директории. Создатть, если нет.
        if (!outputImgsDir.exists()) {
        	// mkdirs also creates missing parent directories. If it fails, or if the path is an
        	// existing regular file, the process exits with status -1.
        	if (!outputImgsDir.mkdirs()) {
                ConsoleProgramMain.usage("Can't make directory for " + 
                		"output images: " + outputImgsDir + "\n Exit.");
                System.exit(-1);
        	}
        } else if (outputImgsDir.isFile()) {
            ConsoleProgramMain.usage("Can't make directory for " +
                    "output images: " + outputImgsDir + ". It's existing file.\n Exit.");
            System.exit(-1);
        }
        
    }

    private Workspace cloneEmptyInstance() throws CloneNotSupportedException {
    	// Object.clone copies field references, so the copy shares the directories and prefix.
    	// Only the unit list is replaced, so the parts do not share one list.
    	Workspace clone = (Workspace) clone();
    	clone.inputsAndOutputs = new LinkedList<OpUnit>();
    	return clone;
    }
    
    public List<Workspace> splitWorkspace(int partsCount) throws CloneNotSupportedException {
    	List<Workspace> listOfWorkspacies = new LinkedList<Workspace>();
    	
    	for(int i = 0; i < partsCount; i++) {
    		listOfWorkspacies.add(cloneEmptyInstance());
    	}
    	
    	for(int i = 0; i < inputsAndOutputs.size(); i++) {
    		// With 5 units and partsCount 2, part 0 gets units 0, 2 and 4, and part 1 gets units 1
    		// and 3. The OpUnit objects are shared, not copied. When there are units, partsCount
    		// must be positive, since i%0 throws ArithmeticException.
    		listOfWorkspacies.get(i%partsCount).inputsAndOutputs.add( inputsAndOutputs.get(i) );
    	}
    	
    	return listOfWorkspacies;
    	
    }
    
    public File getOutputDirectory() {
    	return outputImgsDir;
    }
    
    public int getNumberOfUnits() {
    	return inputsAndOutputs.size();
    }
}
