/*
 * Checks that a recognizer splits one binarized ear into awns and body masks with fixed pixel
 * counts, and gives the same counts when called again.
 */
package ru.norvavik.earrecognizer.awns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.util.Pair;

class AwnsRecognizerTest {

	static {
		// The OpenCV native library must be loaded before the first Mat is made.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	void everyTraceIsClosedAndARecognizerCanBeReused() {
		Mat binarized = Mat.zeros(60, 40, CvType.CV_8UC1);
		// Filled ellipse (thickness -1) with half-axes 6 and 15, tilted 7 degrees, centred at x
		// 20, y 25.
		Imgproc.ellipse(binarized, new Point(20, 25), new Size(6, 15), 7, 0, 360, new Scalar(255), -1);
		AwnsRecognizer recognizer = new AwnsRecognizer(0.1);

		// The last trace in raster order stops growing and becomes awns like the others.
		Pair<Awns, Body> first = recognizer.recognizeAwns(binarized);
		assertEquals(52, Core.countNonZero(first.getLeft().getMask()));
		assertEquals(269, Core.countNonZero(first.getRight().getMask()));

		// Same recognizer, same mask: equal counts show the first call leaves nothing that changes
		// the second.
		Pair<Awns, Body> second = recognizer.recognizeAwns(binarized);
		assertEquals(52, Core.countNonZero(second.getLeft().getMask()));
		assertEquals(269, Core.countNonZero(second.getRight().getMask()));
	}
}
