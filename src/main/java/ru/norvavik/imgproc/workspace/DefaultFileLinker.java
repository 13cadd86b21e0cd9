/*
 * Maps each input image to its output file by asking FileUtilities for flat input/output pairs and
 * wrapping each pair, in the order returned, as an OpUnit. Workspace uses this linker when it is
 * given no linker.
 */
package ru.norvavik.imgproc.workspace;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import ru.norvavik.fileutils.FileUtilities;
import ru.norvavik.util.Pair;

class DefaultFileLinker implements FileLinker {

    @Override
    public List<OpUnit> linkFiles(File inputDir, File outputDir) {
        List<OpUnit> inputsAndOutputs = new LinkedList<OpUnit>();
        // Установить пути к имеющимся и предстоящим выходным файлам
        List<Pair<File, File>> linkedImgs 
            = FileUtilities.flatlyDefineOutputsByInputs(inputDir, outputDir);
        
        for (Pair<File, File> pair : linkedImgs) {
            inputsAndOutputs.add(new OpUnit(pair.getLeft(), pair.getRight()));
        }
        
        return inputsAndOutputs;
    }

}
