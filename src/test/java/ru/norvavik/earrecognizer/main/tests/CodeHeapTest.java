/*
 * Exercises static CodeHeap helpers on small synthetic OpenCV matrices: outlining contours, the
 * mean colour inside a contour, awn cropping, YIQ conversion and a printed Fourier spectrum. The
 * static block loads the OpenCV native library before any Mat is built.
 */
package ru.norvavik.earrecognizer.main.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;

class CodeHeapTest {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	void contoursAreFoundAndMeasuredOnTheGivenImage() {
		Mat mask = Mat.zeros(40, 40, CvType.CV_8UC1);
		mask.submat(10, 30, 10, 30).setTo(new Scalar(255));
		// The mask is drawn on in place; the filled square spans rows and columns 10 to 29.
		CodeHeap.findAllContoursAndDrawIt(mask);
		// The 4 pixel wide outline reaches two pixels beyond the square.
		assertEquals(255, mask.get(8, 20)[0]);
		// Row 6 lies four pixels above the square's top edge at row 10, outside the outline, so it
		// stays 0.
		assertEquals(0, mask.get(6, 20)[0]);

		Mat image = new Mat(40, 40, CvType.CV_8UC3, new Scalar(200, 200, 200));
		image.submat(0, 40, 0, 20).setTo(new Scalar(10, 20, 30));
		MatOfPoint contour = new MatOfPoint(new Point(5, 5), new Point(14, 5), new Point(14, 30), new Point(5, 30));
		// The contour spans columns 5 to 14, all inside the left half painted (10, 20, 30), so the
		// mean is exactly that colour; the fourth Scalar value stays 0 for a three-channel image.
		assertArrayEquals(new double[] {10, 20, 30, 0}, CodeHeap.getMiddleColourOfContour(image, contour).val, 1e-9);
	}

	@Test
	void awnCropStaysInsideTheImage() {
		// The image is a region of a larger one whose pixel above it is white.
		Mat whole = Mat.zeros(14, 14, CvType.CV_8UC1);
		whole.put(1, 2, 255);
		// input starts at (2, 2) of whole, so whole's pixel (1, 2) sits just above input's row 0.
		// The L of marks drawn next must crop to nothing, and that outside pixel must keep its
		// 255.
		Mat input = whole.submat(2, 14, 2, 14);
		input.submat(0, 1, 0, 5).setTo(new Scalar(255));
		input.submat(0, 4, 0, 1).setTo(new Scalar(255));

		assertEquals(0, Core.countNonZero(CodeHeap.cropAwn(input)));
		assertEquals(255, whole.get(1, 2)[0]);
	}

	@Test
	void yiqKeepsNegativeChromaAndDftPrintsTheNormalisedSpectrum() {
		Mat[] yiq = CodeHeap.toYIQ(new Mat(1, 1, CvType.CV_8UC3, new Scalar(255, 0, 0)));
		assertEquals(-0.322 * 255, yiq[1].get(0, 0)[0], 1e-3);
		assertEquals(0.311 * 255, yiq[2].get(0, 0)[0], 1e-3);

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failure cannot leave
		// later tests printing into it.
		System.setOut(new PrintStream(printed));
		try {
			CodeHeap.fourierTransformation();
		} finally {
			System.setOut(stdout);
		}
		String[] lines = printed.toString().trim().split("\\R");
		// Twenty lines, one per spectrum value; the number after "Value: " on the first must be
		// 11.9.
		assertEquals(20, lines.length);
		assertEquals(11.9, Double.parseDouble(lines[0].substring(lines[0].indexOf("Value: ") + 7)), 1e-4);
	}
}
