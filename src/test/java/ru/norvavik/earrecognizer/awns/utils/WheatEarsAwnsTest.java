/*
 * Checks HSV binarization of a small synthetic photo against a marked mask, and an awn's length
 * traced along a skeleton from one end.
 */
package ru.norvavik.earrecognizer.awns.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.recognition.filters.HSVBinarization;
import ru.norvavik.recognition.functions.MatFunctions;
import ru.norvavik.util.Pair;

class WheatEarsAwnsTest {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	void binarizedEarIsScoredAgainstTheMarkedMask() {
		Mat photo = new Mat(60, 40, CvType.CV_8UC3, new Scalar(170, 80, 30));
		// Rows 10 to 29 and columns 10 to 29 make a 20 by 20 square of 400 pixels, the only region
		// the test expects the binarization to keep.
		photo.submat(10, 30, 10, 30).setTo(new Scalar(85, 160, 200));
		Mat marked = Mat.zeros(60, 40, CvType.CV_8UC3);
		// The marked mask spans columns 10 to 39, so 600 pixels holding the whole square, which
		// makes the Jaccard index 400 over 600.
		marked.submat(10, 30, 10, 40).setTo(new Scalar(255, 255, 255));

		Mat binarized = new HSVBinarization(List.of(new Pair<>(new Scalar(30, 126, 47), new Scalar(65, 130, 210))))
				.apply(photo);
		assertEquals(400, Core.countNonZero(binarized));
		assertEquals(400.0 / 600, MatFunctions.jaccardIndex(binarized, marked), 1e-9);
	}

	@Test
	void awnLengthIsCountedAlongTheSkeleton() {
		Mat skeleton = Mat.zeros(60, 40, CvType.CV_8UC1);
		// Vertical run of 20 steps from row 10 to row 30, then a diagonal of 15 steps to (35, 45);
		// the expected 35 counts each step as one.
		Imgproc.line(skeleton, new Point(20, 10), new Point(20, 30), new Scalar(255));
		Imgproc.line(skeleton, new Point(20, 30), new Point(35, 45), new Scalar(255));
		Mat output = Mat.zeros(60, 40, CvType.CV_8UC1);

		assertEquals(35, AwnsUtils.awnsLength(skeleton, 10, 20, output));
		// The starting pixel at row 10, column 20 stays unmarked.
		assertEquals(0, output.get(10, 20)[0]);
		assertTrue(Core.countNonZero(output) > 30);
	}
}
