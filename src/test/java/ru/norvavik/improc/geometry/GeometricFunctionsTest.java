/*
 * Checks main-axis estimation and line helpers of GeometricFunctions. One drop-shaped contour is
 * drawn, found and shifted to two places, so the main axis can be compared there. The line tests
 * use a few hand-placed points whose answers follow from the picture.
 */
package ru.norvavik.improc.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

class GeometricFunctionsTest {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	void mainAxisDependsOnTheShapeNotItsPlace() {
		// A drop-shaped contour, once around the origin and once far from it.
		Mat img = Mat.zeros(120, 80, CvType.CV_8UC1);
		// An ellipse tilted 20 degrees joined to a circle makes one outer contour with a clear
		// long axis; CHAIN_APPROX_NONE keeps every boundary pixel.
		Imgproc.ellipse(img, new Point(40, 50), new Size(12, 30), 20, 0, 360, new Scalar(255), -1);
		Imgproc.circle(img, new Point(32, 72), 16, new Scalar(255), -1);
		List<MatOfPoint> contours = new ArrayList<>();
		Imgproc.findContours(img, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		double[] near = axisDirection(contours.get(0), -40, -60);
		double[] far = axisDirection(contours.get(0), 400, 300);
		// The absolute dot product of two unit directions is 1 when they are parallel, whichever
		// way either points.
		assertEquals(1, Math.abs(near[0] * far[0] + near[1] * far[1]), 1e-9);
	}

	/** Unit direction of the main axis of the contour moved by (dx, dy) */
	private static double[] axisDirection(MatOfPoint contour, int dx, int dy) {
		List<Point> moved = new ArrayList<>();
		for (Point point : contour.toList()) {
			moved.add(new Point(point.x + dx, point.y + dy));
		}
		MatOfPoint movedContour = new MatOfPoint();
		movedContour.fromList(moved);
		// Only the first returned component is used.
		Vector axis = GeometricFunctions.getMainComponents(movedContour)[0];
		return new double[] {axis.x() / axis.length(), axis.y() / axis.length()};
	}

	@Test
	void linesAreMeasuredWithoutDirection() {
		// A vertical line: the points on it are found on both sides of the horizontal normal.
		List<Point> points = List.of(new Point(10, 0), new Point(0, 3), new Point(0, -2), new Point(10, -1));
		// The first Vector runs from (0, 0) to (0, 5) and the second from (-1, 0) to (1, 0); (10,
		// 0) and (10, -1) lie off the line and must not be chosen.
		Point[] found = GeometricFunctions.getTwoPointThatLayOnGivenLine(points, new Vector(0, 0, 0, 5),
				new Vector(-1, 0, 1, 0));
		assertEquals(new Point(0, 3), found[0]);
		assertEquals(new Point(0, -2), found[1]);

		// Lines given as x1, y1, x2, y2. Directions (1, 1) and (-1, 1) meet at 90 degrees. The
		// second line runs from (2, 2) to (1, 1), direction (-1, -1), and must give 45 rather than
		// 135.
		assertEquals(90, GeometricFunctions.angle(new double[] {0, 0, 1, 1}, new double[] {0, 0, -1, 1}), 1e-9);
		assertEquals(45, GeometricFunctions.angle(new double[] {0, 0, 1, 0}, new double[] {2, 2, 1, 1}), 1e-9);
	}
}
