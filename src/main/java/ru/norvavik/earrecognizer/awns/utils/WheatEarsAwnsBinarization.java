/*
 * Scores color-threshold binarization against hand-marked masks for each input/output pair that
 * FileUtilities maps from the default input directory to the output directory. For each pair it
 * reads the image and its mask, binarizes the image with HSVBinarization over seven fixed target
 * and range pairs, prints the file name with the Jaccard score, and saves the binary image next to
 * the output file.
 */
package ru.norvavik.earrecognizer.awns.utils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

import ru.norvavik.earrecognizer.main.DefaultFilesAndDirs;
import ru.norvavik.fileutils.FileUtilities;
import ru.norvavik.recognition.filters.HSVBinarization;
import ru.norvavik.recognition.functions.MatFunctions;
import ru.norvavik.util.Pair;

/**
 * Test for binarizing images of a wheat ears with awns on them
 */
public class WheatEarsAwnsBinarization {
	public static void main(String[] args) throws IOException {
		// OpenCV's native code has to be loaded before any Mat is read or created.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		
		for (Pair<File, File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File in = pair.getLeft();
			File out = pair.getRight();
			File inputDir = in.getParentFile();
			File markedDir = new File(inputDir, "marked");
			Mat input = Imgcodecs.imread(in.getAbsolutePath());
			String inputBaseName = FilenameUtils.getBaseName(in.getName());
			// The mask is found by base name with a png extension, so photo1.jpg is scored against
			// marked/photo1.png in the same folder as the input.
			Mat marked = Imgcodecs.imread(new File(markedDir, inputBaseName + ".png").getCanonicalPath());

			// The seven pairs are rebuilt on every pass, and each Scalar holds three channel
			// values.
			List<Pair<Scalar,Scalar>> targetsAndRanges = new LinkedList<>();
			Scalar target = new Scalar(219, 80, 121);
			Scalar range = new Scalar(1, 236, 58);
			targetsAndRanges.add(new Pair<>(target, range));
			target = new Scalar(127, 11, 3);
			range = new Scalar(137, 0, 129);
			targetsAndRanges.add(new Pair<>(target, range));
			target = new Scalar(84, 174, 39);
			range = new Scalar(189, 15, 50);
			targetsAndRanges.add(new Pair<>(target, range));
			target = new Scalar(69, 0, 33);
			range = new Scalar(183, 9, 187);
			targetsAndRanges.add(new Pair<>(target, range));
			target = new Scalar(40, 2, 143);
			range = new Scalar(146, 3, 73);
			targetsAndRanges.add(new Pair<>(target, range));
			target = new Scalar(28, 93, 80);
			range = new Scalar(1, 40, 171);
			targetsAndRanges.add(new Pair<>(target, range));
			target = new Scalar(30, 126, 47);
			range = new Scalar(65, 130, 210);
			targetsAndRanges.add(new Pair<>(target, range));
			
			HSVBinarization hsv = new HSVBinarization(targetsAndRanges);

			Mat binarized = hsv.apply(input);
			System.out.println(in.getName() + " " + MatFunctions.jaccardIndex(binarized, marked));
			
			String base = FilenameUtils.getBaseName(out.getName());
			String extention = "png";
			// The output file's own extension is dropped and png is always used, so an output
			// named photo1.jpg is saved as binarized_photo1.png in the same directory.
			Imgcodecs.imwrite(new File(out.getParent(), "binarized_" + base + "." + extention).getCanonicalPath(), binarized);
			// Native buffers are freed on every pass so that memory does not grow with the number
			// of images.
			input.release();
			marked.release();
			binarized.release();
		}
	}
}
