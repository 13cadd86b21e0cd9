/*
 * Checks two research programs. The first is the background-filter binarization on a real photo,
 * run after the colour chart has been found and calibrate has been called. The second is a Fourier
 * round-trip main whose printed output is captured. The filter mask is compared before and after
 * the chart area is painted over with one flat colour.
 */
package ru.norvavik.earrecognizer.main.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.features2d.ORB;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.main.BackgroundFilterBinarization;
import ru.norvavik.earrecognizer.main.DefaultFilesAndDirs;
import ru.norvavik.recognition.obj.Quad;
import smirnov.colorchecker.ColorChecker;
import smirnov.colorchecker.FindColorChecker;
import smirnov.colorchecker.MatchingModel;
import smirnov.regression.ColorSpace;
import smirnov.regression.RegressionFactory;

class ResearchMainsTest {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	void backgroundFilterKeepsTheEarOnceTheChartIsPaintedOut() throws Exception {
		Mat input = Imgcodecs.imread("samples/photos/ear1.jpg");
		Quad quad = new FindColorChecker(DefaultFilesAndDirs.colorCheckerTemplate.getCanonicalPath(),
				new MatchingModel(ORB.create(), ORB.create(), 4, 0.9f)).findColorChecker(input);
		// The image calibrate returns is not kept; the later steps read input.
		new ColorChecker(quad.getTransformedField(input), quad).calibrate(input,
				RegressionFactory.createModel(RegressionFactory.Order.FIRST), ColorSpace.RGB, ColorSpace.XYZ);
		// The light skin patch (first row, second column) passes the filter until the chart is filled.
		assertEquals(255, new BackgroundFilterBinarization().apply(input).get(138, 214)[0]);
		// The quad's corners outline the chart, and filling it with one dark colour hides its
		// patches from the filter.
		Imgproc.fillConvexPoly(input, new MatOfPoint(quad.tl(), quad.tr(), quad.br(), quad.bl()), new Scalar(100, 72, 0));

		Mat mask = new BackgroundFilterBinarization().apply(input);
		// Mat.get takes row, then column. After painting, (138, 214) inside the chart must be
		// background, (500, 1100) foreground and (900, 300) background.
		assertEquals(0, mask.get(138, 214)[0]);
		assertEquals(255, mask.get(500, 1100)[0]);
		assertEquals(0, mask.get(900, 300)[0]);
	}

	@Test
	void fourierRoundTripPrintsTwentyTimesEachValue() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured in a buffer and System.out restored in finally, even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			TestFouireTransormation.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = printed.toString().trim().split("\\R");
		// The values the program is expected to round-trip. Each printed line must equal 20 times
		// its input, for example 40 for the first value 2 and 4000 for the eighth value 200.
		double[] input = {2, 4, 8, 16, 32, 64, 120, 200, 180, 150, 120, 80, 60, 40, 20, 10, 15, 30, 40, 60};
		assertEquals(20, lines.length);
		for (int i = 0; i < 20; i++) {
			assertEquals(20 * input[i], Double.parseDouble(lines[i]), 1e-3);
		}
	}
}
