package ru.norvavik.imgproc.workspace;

import java.io.File;
import java.util.List;

/**
 * Сопоставитель имени входного файла изображения с именем выходного файла.
 */
public interface FileLinker {
    
    /**
     * Returns one OpUnit per input image, pairing it with its result file under outputDir.
     */
    public List<OpUnit> linkFiles(File inputDir, File outputDir);
    
}
