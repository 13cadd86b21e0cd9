/*
 * Runs a batch over image files: each input is read, a colour-checker chart is found in it by ORB
 * feature matching against a reference template, and a first-order regression calibration from RGB
 * to XYZ is run with that chart. The chart's quadrangle is then painted over with one flat colour,
 * and the result of BackgroundFilterBinarization is written to the paired output file. The static
 * HSVParam methods each build a fixed list of (target, range) Scalar pairs and do not depend on
 * main or on each other.
 */
package ru.norvavik.earrecognizer.main.tests;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.ORB;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.main.BackgroundFilterBinarization;
import ru.norvavik.earrecognizer.main.DefaultFilesAndDirs;
import ru.norvavik.fileutils.FileUtilities;
import ru.norvavik.recognition.obj.Quad;
import ru.norvavik.util.Pair;

import smirnov.colorchecker.ColorChecker;
import smirnov.colorchecker.FindColorChecker;
import smirnov.colorchecker.MatchingModel;
import smirnov.regression.ColorSpace;
import smirnov.regression.RegressionFactory;
import smirnov.regression.RegressionModel;

/**
 * Holds only static members: main is the entry point, and each other method builds and returns a
 * new list on every call.
 */
public class TestHSVBinarisation {
	public static void main(String[] args) throws IOException {
		// The OpenCV native library must be loaded before any Mat or other OpenCV object is
		// created, otherwise the native calls below fail with UnsatisfiedLinkError.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		// The canonical path of the reference chart image is resolved once and reused for every
		// input file; getCanonicalPath is what makes main declare IOException.
		String REFERENCE_FILE = DefaultFilesAndDirs.colorCheckerTemplate.getCanonicalPath();

		// Each pair links an input file on the left with the file its result is written to on the
		// right.
		for (Pair<File, File> pair
				: FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File in = pair.getLeft();
			File out = pair.getRight();

			// imread loads the image in OpenCV's default BGR channel order, and a file it cannot
			// read yields an empty Mat rather than an exception.
			Mat input = Imgcodecs.imread(in.getAbsolutePath());

			// The matching setup is built anew for every image: one ORB instance is passed for
			// each of the two slots, brute-force Hamming matching fits ORB's binary descriptors,
			// and 0.9f is passed as given.
			MatchingModel matchingModel = new MatchingModel(ORB.create(),
					ORB.create(), DescriptorMatcher.BRUTEFORCE_HAMMING, 0.9f);
			FindColorChecker findColorChecker = new FindColorChecker(REFERENCE_FILE,
					matchingModel);
			// The Quad holds the four corners of the chart found in this image, and those corners
			// are reused below for the painted polygon.
			Quad ccQuad = findColorChecker.findColorChecker(input);
			// This is the chart region transformed out of the input, which ColorChecker takes
			// together with the quad it came from.
			Mat extractedColorChecker = ccQuad.getTransformedField(input);
			ColorChecker checker = new ColorChecker(extractedColorChecker, ccQuad);
			// A first-order regression model maps from RGB to XYZ during calibration, which is run
			// against the full input image.
			RegressionModel model = RegressionFactory.createModel(RegressionFactory.Order.FIRST);
			checker.calibrate(input, model, ColorSpace.RGB,
					ColorSpace.XYZ);

			// Corners are listed tl, tr, br, bl so that the polygon walks around its edge instead
			// of crossing itself.
			MatOfPoint matOfPoint = new MatOfPoint(ccQuad.tl(),
					ccQuad.tr(),
					ccQuad.br(),
					ccQuad.bl());
			// This overwrites the chart area of the input in place with one fixed colour before
			// binarisation, so the filter sees a flat region instead of the chart patches.
			Imgproc.fillConvexPoly(input, matOfPoint, new Scalar(100, 72, 0));

			BackgroundFilterBinarization bgFilter = new BackgroundFilterBinarization();

			Mat output = bgFilter.apply(input);
			// imwrite chooses the image encoding from the extension of the output path.
			Imgcodecs.imwrite(out.getAbsolutePath(), output);
		}
	}

	/**
	 * Builds five pairs, each keeping a target Scalar on the left and its range Scalar on the
	 * right, with three components in each Scalar.
	 */
	public static List<Pair<Scalar, Scalar>> HSVParamCalibratedTrained1() {
		// A LinkedList keeps the pairs in the order they are added, which is the order a caller
		// iterates them.
		List<Pair<Scalar, Scalar>> targetsAndRanges = new LinkedList<>();
		Scalar target1 = new Scalar(180, 224, 53);
		Scalar range1 = new Scalar(47, 88, 117);
		targetsAndRanges.add(new Pair<>(target1, range1));

		Scalar target2 = new Scalar(174, 48, 254);
		Scalar range2 = new Scalar(151, 186, 128);
		targetsAndRanges.add(new Pair<>(target2, range2));

		Scalar target3 = new Scalar(188, 223, 8);
		Scalar range3 = new Scalar(3, 152, 221);
		targetsAndRanges.add(new Pair<>(target3, range3));

		Scalar target4 = new Scalar(152, 0, 81);
		Scalar range4 = new Scalar(117, 50, 0);
		targetsAndRanges.add(new Pair<>(target4, range4));

		Scalar target5 = new Scalar(178, 220, 90);
		Scalar range5 = new Scalar(143, 187, 42);
		targetsAndRanges.add(new Pair<>(target5, range5));
		return targetsAndRanges;
	}

	/**
	 * This uses the same left-target, right-range layout as HSVParamCalibratedTrained1, with five
	 * different pairs.
	 */
	public static List<Pair<Scalar, Scalar>> HSVParamCalibratedTrained2() {
		List<Pair<Scalar, Scalar>> targetsAndRanges = new LinkedList<>();
		Scalar target1 = new Scalar(139, 0, 160);
		Scalar range1 = new Scalar(8, 212, 56);
		targetsAndRanges.add(new Pair<>(target1, range1));

		Scalar target2 = new Scalar(87, 104, 235);
		Scalar range2 = new Scalar(64, 136, 107);
		targetsAndRanges.add(new Pair<>(target2, range2));

		Scalar target3 = new Scalar(102, 93, 176);
		Scalar range3 = new Scalar(38, 60, 138);
		targetsAndRanges.add(new Pair<>(target3, range3));

		Scalar target4 = new Scalar(7, 31, 0);
		Scalar range4 = new Scalar(100, 1, 7);
		targetsAndRanges.add(new Pair<>(target4, range4));

		Scalar target5 = new Scalar(171, 166, 0);
		Scalar range5 = new Scalar(139, 0, 99);
		targetsAndRanges.add(new Pair<>(target5, range5));
		return targetsAndRanges;
	}

	/**
	 * This uses the same layout with another five pairs.
	 */
	public static List<Pair<Scalar, Scalar>> HSVParamCalibratedTrained3() {
		List<Pair<Scalar, Scalar>> targetsAndRanges = new LinkedList<>();
		Scalar target1 = new Scalar(183, 4, 0);
		Scalar range1 = new Scalar(30, 221, 3);
		targetsAndRanges.add(new Pair<>(target1, range1));

		Scalar target2 = new Scalar(131, 232, 174);
		Scalar range2 = new Scalar(185, 24, 0);
		targetsAndRanges.add(new Pair<>(target2, range2));

		Scalar target3 = new Scalar(230, 45, 237);
		Scalar range3 = new Scalar(213, 79, 168);
		targetsAndRanges.add(new Pair<>(target3, range3));

		Scalar target4 = new Scalar(197, 73, 83);
		Scalar range4 = new Scalar(2, 82, 48);
		targetsAndRanges.add(new Pair<>(target4, range4));

		Scalar target5 = new Scalar(129, 99, 100);
		Scalar range5 = new Scalar(1, 91, 212);
		targetsAndRanges.add(new Pair<>(target5, range5));
		return targetsAndRanges;
	}

	/**
	 * Only three pairs are built here, in the same target-then-range layout.
	 */
	public static List<Pair<Scalar, Scalar>> HSVParamFirst1() {
		List<Pair<Scalar, Scalar>> targetsAndRanges = new LinkedList<>();
		Scalar target1 = new Scalar(17, 80, 231);
		Scalar range1 = new Scalar(10, 200, 120);
		targetsAndRanges.add(new Pair<>(target1, range1));

		Scalar target2 = new Scalar(11, 255, 93);
		Scalar range2 = new Scalar(10, 200, 20);
		targetsAndRanges.add(new Pair<>(target2, range2));

		Scalar target3 = new Scalar(0, 255, 67);
		Scalar range3 = new Scalar(5, 50, 20);
		targetsAndRanges.add(new Pair<>(target3, range3));
		return targetsAndRanges;
	}

	/**
	 * Seven pairs are built here, in the same target-then-range layout.
	 */
	public static List<Pair<Scalar, Scalar>> HSVParamFirst2() {
		List<Pair<Scalar, Scalar>> targetsAndRanges = new LinkedList<>();
		Scalar target1 = new Scalar(28, 147, 96);
		Scalar range1 = new Scalar(49, 60, 99);
		targetsAndRanges.add(new Pair<>(target1, range1));

		Scalar target2 = new Scalar(68, 160, 56);
		Scalar range2 = new Scalar(25, 69, 253);
		targetsAndRanges.add(new Pair<>(target2, range2));

		Scalar target3 = new Scalar(50, 40, 224);
		Scalar range3 = new Scalar(24, 102, 20);
		targetsAndRanges.add(new Pair<>(target3, range3));

		Scalar target4 = new Scalar(82, 248, 5);
		Scalar range4 = new Scalar(167, 147, 95);
		targetsAndRanges.add(new Pair<>(target4, range4));

		Scalar target5 = new Scalar(24, 55, 212);
		Scalar range5 = new Scalar(50, 223, 173);
		targetsAndRanges.add(new Pair<>(target5, range5));

		Scalar target6 = new Scalar(39, 85, 129);
		Scalar range6 = new Scalar(20, 217, 246);
		targetsAndRanges.add(new Pair<>(target6, range6));

		Scalar target7 = new Scalar(82, 187, 231);
		Scalar range7 = new Scalar(64, 61, 4);
		targetsAndRanges.add(new Pair<>(target7, range7));
		return targetsAndRanges;
	}

	/**
	 * Seven pairs are built here in the same layout; since a new list is returned on each call,
	 * one caller's changes never reach another.
	 */
	public static List<Pair<Scalar, Scalar>> HSVParamEdiation1() {
		List<Pair<Scalar, Scalar>> targetsAndRanges = new LinkedList<>();
		Scalar target1 = new Scalar(219, 80, 121);
		Scalar range1 = new Scalar(1, 236, 58);
		targetsAndRanges.add(new Pair<>(target1, range1));

		Scalar target2 = new Scalar(127, 11, 3);
		Scalar range2 = new Scalar(137, 0, 129);
		targetsAndRanges.add(new Pair<>(target2, range2));

		Scalar target3 = new Scalar(84, 174, 39);
		Scalar range3 = new Scalar(189, 15, 50);
		targetsAndRanges.add(new Pair<>(target3, range3));

		Scalar target4 = new Scalar(69, 0, 33);
		Scalar range4 = new Scalar(183, 9, 187);
		targetsAndRanges.add(new Pair<>(target4, range4));

		Scalar target5 = new Scalar(40, 2, 143);
		Scalar range5 = new Scalar(146, 3, 73);
		targetsAndRanges.add(new Pair<>(target5, range5));

		Scalar target6 = new Scalar(28, 93, 80);
		Scalar range6 = new Scalar(1, 40, 171);
		targetsAndRanges.add(new Pair<>(target6, range6));

		Scalar target7 = new Scalar(26, 136, 47);
		Scalar range7 = new Scalar(33, 122, 210);
		targetsAndRanges.add(new Pair<>(target7, range7));
		return targetsAndRanges;
	}
}
