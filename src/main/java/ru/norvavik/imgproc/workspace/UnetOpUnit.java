/*
 * Adds to an OpUnit the segmentation mask image that belongs to the source image.
 */
package ru.norvavik.imgproc.workspace;

import java.io.File;

public class UnetOpUnit extends OpUnit {

	File unetMask;
	
    UnetOpUnit(File srcFile, File unetMask, File resultFile) {
		super(srcFile, resultFile);
		this.unetMask = unetMask;
	}

    public File unetMask() {
        return this.unetMask;
    }
    
}
