/*
 * Checks that the elliptic Fourier transform of a one-point contour, asked for three harmonics,
 * gives back exactly that single point.
 */
package ru.norvavik.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

class EllipticFourierTransformerTest {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	void singlePointContourStaysAPoint() {
		MatOfPoint contour = EllipticFourierTransformer.getTransform(new MatOfPoint(new Point(7, 9)), 3).getContour();
		assertArrayEquals(new Point[] {new Point(7, 9)}, contour.toArray());
	}
}
