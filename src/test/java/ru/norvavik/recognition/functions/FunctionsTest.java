/*
 * Tests recognition helpers on drawn masks and small point sets: cutting stems off a body contour,
 * choosing points on lines, main axes, colour imprinting, precision and recall, and
 * skeletonization. Each test builds its own input, so none depends on another. The helpers that
 * print have System.out swapped and restored around the call.
 */
package ru.norvavik.recognition.functions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.obj.Vector;

class FunctionsTest {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	void bothStemsAreCutOff() {
		Mat img = Mat.zeros(1300, 1400, CvType.CV_8UC1);
		Imgproc.rectangle(img, new Point(300, 300), new Point(1099, 899), new Scalar(255), -1);
		Imgproc.rectangle(img, new Point(500, 900), new Point(510, 1200), new Scalar(255), -1);
		// An 800×600 body with two 11 px wide stems hanging from its bottom edge at row 899 down
		// to row 1200. All three touch, so there is one outer contour.
		Imgproc.rectangle(img, new Point(900, 900), new Point(910, 1200), new Scalar(255), -1);
		List<MatOfPoint> contours = new ArrayList<>();
		Imgproc.findContours(img, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);

		Rect cut = Imgproc.boundingRect(ContourFunctions.cutOfStem(contours.get(0)));
		// The cut contour must keep the body's top-left corner and end above row 1000, well short
		// of the stems' bottom.
		assertEquals(new Rect(300, 300, 800, 600).tl(), cut.tl());
		assertTrue(cut.br().y < 1000, cut.toString());
	}

	@Test
	void pointsOnALineArePairedAndSplitBySides() {
		Vector line = new Vector(0, 0, 1, 0);
		Point[] pair = GeometricFunctions.getTwoMostDistantPointThatLayOnGivenLine(
				List.of(new Point(0, 0), new Point(1, 0), new Point(100, 0)), line);
		// The two points farthest apart on the line, (0, 0) and (100, 0), are picked; (1, 0) lies
		// between them.
		assertArrayEquals(new Point[] {new Point(0, 0), new Point(100, 0)}, pair);

		// Every point lies right of the normal, so the left one is sought beside the right one found.
		Point[] section = GeometricFunctions.getLeftAndRightSectionPoint(
				List.of(new Point(3, 0.5), new Point(5, -0.5), new Point(8, 0)), new Vector(0, 0, 10, 0),
				new Vector(0, 0, 0, 1));
		assertArrayEquals(new Point[] {new Point(3, 0.5), new Point(8, 0)}, section);
	}

	@Test
	void mainAxisDoesNotDependOnTheContourPlace() {
		Mat img = Mat.zeros(120, 80, CvType.CV_8UC1);
		Imgproc.ellipse(img, new Point(40, 50), new Size(12, 30), 20, 0, 360, new Scalar(255), -1);
		Imgproc.circle(img, new Point(32, 72), 16, new Scalar(255), -1);
		List<MatOfPoint> contours = new ArrayList<>();
		Imgproc.findContours(img, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		List<Point> nearOrigin = new ArrayList<>();
		for (Point point : contours.get(0).toList()) {
			// Shifting by (-40, -60) moves the contour around the origin.
			nearOrigin.add(new Point(point.x - 40, point.y - 60));
		}
		MatOfPoint moved = new MatOfPoint();
		moved.fromList(nearOrigin);

		Vector near = GeometricFunctions.getMainComponents(moved)[0];
		Vector far = GeometricFunctions.getMainComponents(contours.get(0))[0];
		// absLineAngle ignores direction, so 0 within 1e-4 means both axes lie on one line.
		assertEquals(0, GeometricFunctions.absLineAngle(near, far), 1e-4);
	}

	@Test
	void imprintRaisesTheChosenChannel() {
		Mat img = new Mat(1, 1, CvType.CV_64FC3, new Scalar(10, 20, 30));
		Mat mask = new Mat(1, 1, CvType.CV_8UC1, new Scalar(255));
		MatFunctions.colorImprint(img, mask, Channel.G, 0.1f);
		// Each call raises only the named channel by 0.1 × 255 = 25.5 under the mask, in B, G, R
		// order: G goes from 20 to 45.5, then B from 10 to 35.5.
		assertArrayEquals(new double[] {10, 45.5, 30}, img.get(0, 0), 1e-4);
		MatFunctions.colorImprint(img, mask, Channel.B, 0.1f);
		assertArrayEquals(new double[] {35.5, 45.5, 30}, img.get(0, 0), 1e-4);
	}

	@Test
	void emptyBackgroundIsNoTruePositive() {
		Mat img = Mat.zeros(10, 10, CvType.CV_8UC1);
		img.submat(0, 2, 0, 10).setTo(new Scalar(255));
		Mat marked = Mat.zeros(10, 10, CvType.CV_8UC1);
		marked.submat(1, 4, 0, 10).setTo(new Scalar(255));
		// img has rows 0..1 set and marked rows 1..3, so they overlap on row 1's 10 pixels: 10 of
		// img's 20 give 0.5, and 10 of marked's 30 give 1/3.
		assertArrayEquals(new double[] {0.5, 1.0 / 3}, MatFunctions.calculatePrecisionRecall(img, marked), 1e-9);
	}

	@Test
	void skeletonKeepsARegionOnTheImageEdge() {
		Mat src = Mat.zeros(20, 20, CvType.CV_8UC1);
		src.submat(10, 20, 10, 20).setTo(new Scalar(255));
		PrintStream stdout = System.out;
		// skeletonize1 prints while working; its output is thrown away and System.out restored in
		// finally.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			MatFunctions.skeletonize1(src, new Rect(0, 0, 20, 20));
		} finally {
			System.setOut(stdout);
		}
		// The square touches the bottom-right border: the corner pixel (19, 19) must survive,
		// while the inner corner (10, 10) is thinned away.
		assertEquals(255, src.get(19, 19)[0]);
		assertEquals(0, src.get(10, 10)[0]);
	}
}
