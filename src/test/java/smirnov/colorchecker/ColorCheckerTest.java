/*
 * Tests chart-based colour calibration, chart detection and corner ordering on synthetic scenes.
 * scene warps the reference chart image into a noisy blue background at CORNERS, scales each
 * channel to add a colour cast, and blurs slightly. patchError rectifies the chart at CORNERS,
 * samples the middle of each of its 24 patches and averages their distance from
 * ColorChecker.REFERENCE_SRGB. Calibration is judged by patchError before and after; detection by
 * how far the found corners lie from CORNERS.
 */
package smirnov.colorchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.features2d.BRISK;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.main.DefaultFilesAndDirs;
import ru.norvavik.recognition.obj.Quad;
import smirnov.regression.ColorSpace;
import smirnov.regression.RegressionFactory;

class ColorCheckerTest {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/** Corners of the chart in the scenes: 6 px per mm, in mild perspective */
	private static final Point[] CORNERS = {new Point(300, 200), new Point(795, 206), new Point(794, 549), new Point(296, 543)};

	/** Blue noisy scene with the reference chart at CORNERS, each channel (B, G, R) multiplied by cast */
	private static Mat scene(double... cast) {
		Mat scene = new Mat(900, 1200, CvType.CV_8UC3, new Scalar(170, 80, 30));
		Mat noise = new Mat(scene.size(), CvType.CV_8UC3);
		// randn into an 8-bit Mat saturates negative draws to 0, so this noise can only brighten.
		Core.randn(noise, 0, 3);
		Core.add(scene, noise, scene);
		Mat reference = Imgcodecs.imread(DefaultFilesAndDirs.colorCheckerTemplate.getPath());
		// Maps the template's corners, clockwise from top-left, onto CORNERS in the same order.
		Mat transform = Imgproc.getPerspectiveTransform(new MatOfPoint2f(new Point(0, 0), new Point(reference.cols(), 0),
				new Point(reference.cols(), reference.rows()), new Point(0, reference.rows())), new MatOfPoint2f(CORNERS));
		Mat warped = new Mat();
		Mat mask = new Mat();
		Imgproc.warpPerspective(reference, warped, transform, scene.size());
		// A white mask warped with nearest-neighbour sampling marks exactly the chart's pixels, so
		// copyTo replaces only those and keeps the background.
		Imgproc.warpPerspective(new Mat(reference.size(), CvType.CV_8UC1, new Scalar(255)), mask, transform, scene.size(),
				Imgproc.INTER_NEAREST);
		warped.copyTo(scene, mask);
		List<Mat> channels = new ArrayList<>();
		Core.split(scene, channels);
		for (int i = 0; i < 3; i++) {
			// Depth -1 keeps 8 bits and saturates, so a factor above 1 can clip bright values at
			// 255.
			channels.get(i).convertTo(channels.get(i), -1, cast[i], 0);
		}
		Core.merge(channels, scene);
		Imgproc.GaussianBlur(scene, scene, new Size(3, 3), 0.8);
		return scene;
	}

	/** Mean distance of the chart's patches on img from their reference colours */
	private static double patchError(Mat img) {
		Quad quad = new Quad(CORNERS[0], CORNERS[1], CORNERS[2], CORNERS[3]);
		Mat field = quad.getTransformedField(img);
		double sum = 0;
		for (int i = 0; i < 24; i++) {
			double cellWidth = field.cols() / 6.0;
			double cellHeight = field.rows() / 4.0;
			// Patch i sits in row i / 6 and column i % 6 of a 6×4 grid, for example i = 7 in row
			// 1, column 1. Only the central 0.3..0.7 of each cell is averaged, away from the patch
			// borders.
			Scalar mean = Core.mean(field.submat((int) ((i / 6 + 0.3) * cellHeight), (int) ((i / 6 + 0.7) * cellHeight),
					(int) ((i % 6 + 0.3) * cellWidth), (int) ((i % 6 + 0.7) * cellWidth)));
			int[] reference = ColorChecker.REFERENCE_SRGB[i];
			// mean.val is B, G, R while each reference row is R, G, B, hence the crossed indices.
			sum += Math.sqrt(Math.pow(mean.val[2] - reference[0], 2) + Math.pow(mean.val[1] - reference[1], 2)
					+ Math.pow(mean.val[0] - reference[2], 2));
		}
		return sum / 24;
	}

	@Test
	void calibrateRemovesColourCast() {
		Mat img = scene(0.8, 0.95, 1.15);
		// The corners are passed shuffled; quadOrdersRotatedRectCorners shows Quad sorts them into
		// tl, tr, br, bl.
		Quad quad = new Quad(CORNERS[2], CORNERS[0], CORNERS[3], CORNERS[1]);
		ColorChecker checker = new ColorChecker(quad.getTransformedField(img), quad);
		Mat calibrated = checker.calibrate(img, RegressionFactory.createModel(RegressionFactory.Order.FIRST),
				ColorSpace.RGB, ColorSpace.XYZ);

		// A cast of 0.8, 0.95 and 1.15 on B, G and R must give a mean patch error above 15 before
		// calibration and below 8 after.
		assertTrue(patchError(img) > 15, "the cast is visible: " + patchError(img));
		assertTrue(patchError(calibrated) < 8, "patch error after calibration: " + patchError(calibrated));
		// 82.55 mm over about 497 pixels
		assertEquals(82.55 / 497, Math.sqrt(checker.pixelArea()), 0.002);
	}

	@Test
	void findBestFitColorCheckerFindsTheChartCorners() throws Exception {
		// BRISK serves as both detector and descriptor, with brute-force Hamming matching and 0.9.
		MatchingModel model = new MatchingModel(BRISK.create(), BRISK.create(), DescriptorMatcher.BRUTEFORCE_HAMMING, 0.9f);
		FindColorChecker finder = new FindColorChecker(DefaultFilesAndDirs.colorCheckerTemplate.getCanonicalPath(), model);

		// With no cast, each found corner must lie within 5 px of where the chart was placed.
		Quad found = finder.findBestFitColorChecker(scene(1, 1, 1));
		Point[] corners = {found.tl(), found.tr(), found.br(), found.bl()};
		for (int i = 0; i < 4; i++) {
			assertTrue(Math.hypot(corners[i].x - CORNERS[i].x, corners[i].y - CORNERS[i].y) < 5,
					"corner " + i + " found at " + corners[i]);
		}

		Mat empty = new Mat(900, 1200, CvType.CV_8UC3, new Scalar(170, 80, 30));
		// A scene without the chart must make findColorChecker throw CvException.
		assertThrows(CvException.class, () -> finder.findColorChecker(empty));
	}

	@Test
	void quadOrdersRotatedRectCorners() {
		Point[] points = new Point[4];
		// Fills the corners of a 60×40 box centred at (100, 80), turned 20 degrees.
		new RotatedRect(new Point(100, 80), new Size(60, 40), 20).points(points);
		Quad quad = new Quad(points[0], points[1], points[2], points[3]);

		assertTrue(quad.tl().x < quad.tr().x && quad.bl().x < quad.br().x);
		assertTrue(quad.tl().y < quad.bl().y && quad.tr().y < quad.br().y);
		assertTrue(quad.tl().x + quad.tl().y < quad.br().x + quad.br().y);
		// The same corners in another order must give the same tl and br.
		Quad shuffled = new Quad(points[2], points[0], points[3], points[1]);
		assertEquals(quad.tl(), shuffled.tl());
		assertEquals(quad.br(), shuffled.br());
	}
}
