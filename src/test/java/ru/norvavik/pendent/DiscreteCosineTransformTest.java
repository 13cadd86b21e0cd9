/*
 * Compares DiscreteCosineTransform_direct_wrong_realization with OpenCV's Core.dct on each 8×8
 * block of an 8×16 image, and checks that the inverse flag brings the original back.
 */
package ru.norvavik.pendent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

class DiscreteCosineTransformTest {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	void everyBlockMatchesOpenCvAndComesBack() {
		Mat img = new Mat(8, 16, CvType.CV_64FC1);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 16; j++) {
				// Uneven values mixing row and column, so neither block is flat.
				img.put(i, j, (i * 7 + j * j * 3) % 50 + i);
			}
		}
		Mat transformed = new Mat(8, 16, CvType.CV_64FC1);
		new DiscreteCosineTransform_direct_wrong_realization().transform(img, transformed, false);
		Mat restored = new Mat(8, 16, CvType.CV_64FC1);
		new DiscreteCosineTransform_direct_wrong_realization().transform(transformed, restored, true);

		for (int block = 0; block < 2; block++) {
			Mat expected = new Mat();
			// Block k covers columns 8k to 8k+7, and its difference from OpenCV must have a norm
			// of 0 within 1e-6.
			Core.dct(img.submat(0, 8, block * 8, block * 8 + 8), expected);
			assertEquals(0, Core.norm(expected, transformed.submat(0, 8, block * 8, block * 8 + 8)), 1e-6);
		}
		assertEquals(0, Core.norm(img, restored), 1e-6);
	}
}
