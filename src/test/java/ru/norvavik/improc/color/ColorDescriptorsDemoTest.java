/*
 * Tests the colour descriptors on synthetic images whose answers can be worked out by hand, and
 * the demo program on a copied photo. The demo writes its charts into an output folder beside the
 * image, so the photo is first copied into a temporary directory. Each descriptor is built with
 * its parameters and then given an image, with a mask or null.
 */
package ru.norvavik.improc.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import ru.norvavik.improc.color.descriptors.ColorLayoutDescriptor;
import ru.norvavik.improc.color.descriptors.DominantColorDescriptor;
import ru.norvavik.improc.color.descriptors.GlobalColorHistogram;
import ru.norvavik.improc.color.descriptors.MeanColorDescriptor;
import ru.norvavik.improc.color.descriptors.SimpleHistograms;
import ru.norvavik.util.Pair;

class ColorDescriptorsDemoTest {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	void demoWritesFiveChartsBesideTheImage(@TempDir Path dir) throws Exception {
		Path image = Files.copy(Path.of("samples/photos/ear1.jpg"), dir.resolve("ear1.jpg"));
		ColorDescriptorsDemo.main(new String[] {image.toString()});
		for (String chart : List.of("mc", "gch", "hist", "dcd", "cld")) {
			// Each of the five charts must exist in output and be non-empty; the chart name is the
			// failure message.
			assertTrue(Files.size(dir.resolve("output").resolve(chart + ".png")) > 0, chart);
		}
	}

	@Test
	void gchBinColoursAreTheCentresOfTheBins() {
		GlobalColorHistogram gch = new GlobalColorHistogram(4);
		// With 4 bins per channel each bin spans 64 levels, and its colour is the bin centre 32 +
		// 64k. The index is b0 + 4·b1 + 16·b2, so 18 = 2 + 0 + 16 gives (160, 32, 96), and 63
		// gives 224 in all channels.
		assertArrayEquals(new double[] {32, 32, 32}, gch.getBinColor(0));
		assertArrayEquals(new double[] {96, 32, 32}, gch.getBinColor(1));
		assertArrayEquals(new double[] {160, 32, 96}, gch.getBinColor(18));
		assertArrayEquals(new double[] {224, 224, 224}, gch.getBinColor(63));
	}

	@Test
	void layoutChannelsFollowTheBgrImage() {
		ColorLayoutDescriptor cld = new ColorLayoutDescriptor(3).calculate(
				new Mat(16, 16, CvType.CV_8UC3, new Scalar(255, 0, 0)), null, null);
		// A uniform pure-blue image: only the blue descriptor's first coefficient is non-zero,
		// 2040 = 8 × 255.
		assertEquals(2040, cld.getBlueDescriptor()[0], 1e-3);
		assertEquals(0, cld.getRedDescriptor()[0], 1e-3);
		// The CSV keeps the image's channel order.
		String[] fields = cld.toTsvCsvString(";").split(";");
		// Fields are read by position: index 0 must hold the blue value and index 2 the zero red
		// one.
		assertEquals(2040, Double.parseDouble(fields[0]), 1e-3);
		assertEquals(0, Double.parseDouble(fields[2]), 1e-3);
	}

	@Test
	void dominantColoursOfTwoHalvesAreSpatiallyCoherent() {
		Mat img = new Mat(40, 40, CvType.CV_8UC3, new Scalar(255, 0, 0));
		img.submat(0, 40, 0, 20).setTo(new Scalar(0, 0, 255));
		// Left half red, right half blue in BGR: two solid regions give a coherency of exactly 1.
		DominantColorDescriptor dcd = new DominantColorDescriptor(2, 5, 5, (short) 1).calculate(img, null, null);
		assertEquals(1, dcd.getSparialCoherency(), 1e-9);
	}

	@Test
	void masksAndBinEdgesCountAsInTheHistograms() {
		Mat img = new Mat(10, 10, CvType.CV_8UC3, new Scalar(0, 0, 0));
		img.submat(0, 10, 5, 10).setTo(new Scalar(200, 200, 200));
		Mat mask = Mat.zeros(10, 10, CvType.CV_8UC1);
		// Columns 0..4 are black and 5..9 grey 200; the mask covers columns 4..9, so it holds 10
		// black pixels and 50 grey ones.
		mask.submat(0, 10, 4, 10).setTo(new Scalar(255));
		// The black pixels under the mask fall in bin 0 and are marked there.
		assertEquals(10, Core.countNonZero(new GlobalColorHistogram(4).markPixels(img, mask, 0)));

		Mat gray = new Mat();
		Core.extractChannel(img, gray, 0);
		double[] histogram = new SimpleHistograms(new Pair<>(0, 256), 4, SimpleHistograms.ImgType.GRAY)
				.calculate(gray, mask, null).getGrayHistogram();
		// Range 0..256 in 4 bins of 64: the 10 masked blacks fall in bin 0 and the 50 greys at 200
		// in bin 3.
		assertArrayEquals(new double[] {10, 0, 0, 50}, histogram, 1e-9);

		// One uniform colour has no deviation, and its mean is that colour.
		assertArrayEquals(new double[] {200, 200, 200},
				new MeanColorDescriptor(3).calculate(img.submat(0, 10, 5, 10)).getMeanColorWithoutSigma(), 1e-9);
	}
}
