/*
 * Builds the work list for mask-guided segmentation, where each input image is paired with a PNG
 * mask of the same base name in the same directory and an output PNG path. The superclass
 * constructor sets the output directory and prefix, then calls the overridden init, so those
 * fields are ready when the paths here are built. A single image file gives one unit, and a
 * directory is walked by getInputsAndOutputsPairs. Any image without its mask stops the whole
 * listing with a UserInputException, which the superclass constructor reports before exiting.
 */
package ru.norvavik.imgproc.workspace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import ru.norvavik.fileutils.FileUtilities;
import ru.norvavik.util.CommandRepresentation;
import ru.norvavik.util.Pair;

public class UnetWorkspace extends Workspace {
	
	private static boolean treeStrtucture = true;

    public UnetWorkspace(CommandRepresentation cmd, FileLinker fileLinker) 
    		throws FileNotFoundException, UnsupportedEncodingException {
    	// init runs inside this call, before any UnetWorkspace instance code. The only field it
    	// reads here is static, so it is already set.
    	super(cmd, fileLinker);
    }

    @Override
    protected void init(CommandRepresentation cmd, FileLinker fileLinker) 
    		throws UserInputException, IOException {

    	String[] args = cmd.getAcceptedArgs();
	    if (args == null) throw new UserInputException("Missing argument");
	    // Exactly one path is accepted, either an image file or a directory.
	    if (1 != args.length) throw new UserInputException("Argument number is wrong." );

		String arg = args[0];
		File inputFile = new File(arg);
		if (inputFile.isFile()) {
	    	if (!FileUtilities.imageFilter.accept(inputFile)) {
	    		throw new UserInputException("Input file isn't a image.");
	    	}
	    	
	    	this.inputImgsDir = inputFile.getParentFile();
	    	String base = FilenameUtils.getBaseName(inputFile.getName());
	    	String extention = "png";
	    	// For input dir/ear1.jpg the mask is dir/ear1.png, and with --prefix exp the result is
	    	// <out>/exp_ear1.png. The output extension is png whatever the input's is.
	    	File unetMaskImgFile = new File(inputImgsDir, base + "." + extention);
	    	File outputFile = new File(outputImgsDir, outputFilesPrefix + base + "." + extention);
	    	if (unetMaskImgFile.exists() && unetMaskImgFile.isFile()) {
	    	    inputsAndOutputs.add(new UnetOpUnit(inputFile, unetMaskImgFile, outputFile));
	    	} else {
	    		throw new UserInputException(
	    				"There is no unet mask for the input image: " + inputFile.getCanonicalPath());
	    	}
		} else if (inputFile.isDirectory()) {
			this.inputImgsDir = inputFile;
			inputsAndOutputs = getInputsAndOutputsPairs(inputImgsDir, outputImgsDir);
		} else {
	    	throw new UserInputException("Input argument isn't a file or directory.");
	    }
	    
    }
    
    public List<OpUnit> getInputsAndOutputsPairs(File inputDir, File outputDir) throws UserInputException, IOException {
    	
    	List<OpUnit> io = new LinkedList<OpUnit>();
    	
    	// treeStrtucture is private and never reassigned, so the tree walk is the branch that
    	// runs. FileUtilities pairs each JPEG under inputDir with an output path under outputDir.
    	if (treeStrtucture) {
    		List<Pair<File, File>> structureOfFiles = 
    				FileUtilities.prepairInputFilesAccordionallyDirectoriesTreeStructure(
    						inputDir, outputDir, 
    						FileUtilities.jpgImageFilter);
    		
    		for (Pair<File, File> pair : structureOfFiles) {
    			File srcFile = pair.getLeft();
    			File resFile = pair.getRight();
    	    	String base = FilenameUtils.getBaseName(srcFile.getName());
    	    	String extention = "png";
    	    	File unetMaskImgFile = new File(srcFile.getParent(), base + "." + extention);
    	    	// Only the directory of the paired output path is kept. The name is rebuilt from
    	    	// the prefix and the source's base name with a png extension.
    	    	File resultImgFile = new File(resFile.getParent(), outputFilesPrefix + base + "." + extention);
    	    	if (unetMaskImgFile.exists() && unetMaskImgFile.isFile()) {
    		    	   io.add(new UnetOpUnit(srcFile, unetMaskImgFile, resultImgFile));
    		    	} else {
    		    		throw new UserInputException(
    		    				"There is no unet mask for the input image: " + srcFile.getName());
    		    	}
    		}
    		
    		return io;
    		
    	} else {
    		
	    	// Flat listing of the directory held in inputImgsDir, with every result placed
	    	// directly in outputImgsDir.
	    	File[] files = inputImgsDir.listFiles(FileUtilities.jpgImageFilter);
		    // Установить пути к имеющимся и предстоящим выходным файлам
		    for (int i = 0; i < files.length; i++) {
		    	File srcFile = files[i];
		    	String base = FilenameUtils.getBaseName(srcFile.getName());
		    	String extention = "png";
		    	File unetMaskImgFile = new File(inputImgsDir, base + "." + extention);
		    	File outputImgFile = new File(outputImgsDir, outputFilesPrefix + base + "." + extention);
		    	if (unetMaskImgFile.exists() && unetMaskImgFile.isFile()) {
		    	   io.add(new UnetOpUnit(srcFile, unetMaskImgFile, outputImgFile));
		    	} else {
		    		throw new UserInputException(
		    				"There is no unet mask for the input image: " + srcFile.getName());
		    	}
		    }
		    
	    	return io;
    		
    	}
    	
    }
	
}
