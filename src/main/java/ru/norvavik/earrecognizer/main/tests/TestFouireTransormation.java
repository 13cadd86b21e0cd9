/*
 * Checks an OpenCV DFT round trip on a 1 by 20 float row: a forward transform into dst, an inverse
 * transform back into src, then prints each of the 20 values.
 */
package ru.norvavik.earrecognizer.main.tests;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class TestFouireTransormation {

	public static void main(String[] args) {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		
		Mat src = new Mat(1, 20, CvType.CV_32FC1);
		Mat dst = new Mat(1, 20, CvType.CV_32FC1);
		
		src.put(0, 0, 2.);
		src.put(0, 1, 4.);
		src.put(0, 2, 8.);
		src.put(0, 3, 16.);
		src.put(0, 4, 32.);
		src.put(0, 5, 64.);
		src.put(0, 6, 120.);
		src.put(0, 7, 200.);
		src.put(0, 8, 180.);
		src.put(0, 9, 150.);
		src.put(0, 10, 120.);
		src.put(0, 11, 80.);
		src.put(0, 12, 60.);
		src.put(0, 13, 40.);
		src.put(0, 14, 20.);
		src.put(0, 15, 10.);
		src.put(0, 16, 15.);
		src.put(0, 17, 30.);
		src.put(0, 18, 40.);
		src.put(0, 19, 60.);
		
		// For a real input row the forward result is a packed spectrum of the same 1 by 20 size,
		// which the inverse call below reads.
		Core.dft(src, dst, Core.DFT_REAL_OUTPUT, -1);
		 
		// DFT_INVERSE without DFT_SCALE, so each value prints 20 times its input, e.g. 2 becomes
		// 40.
		Core.dft(dst, src, Core.DFT_INVERSE, -1);
		
		
		for (int i = 0; i < 20; i++) {
			double[] val = src.get(0, i);
			
			System.out.println(val[0]);
		}
	}
	
}
