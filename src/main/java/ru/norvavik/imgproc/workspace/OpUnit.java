/*
 * Pairs one source image with the file its result is written to; both are fixed by the
 * package-private constructor and have no setters.
 */
package ru.norvavik.imgproc.workspace;

import java.io.File;

public class OpUnit {
    
    private File srcFile;
    private File resultFile;
    
    OpUnit(File srcFile, File resultFile) {
        this.srcFile = srcFile;
        this.resultFile = resultFile;
    }

    public File srcFile() {
        return this.srcFile;
    }

    public File resultFile() {
        return this.resultFile;
    }
    
}
