/*
 * Turns a BGR image into a single-channel mask that is 255 where a pixel matches a colour target
 * and 0 elsewhere. Each pixel is converted to HSV, and it matches when its H, S and V each differ
 * from some target's value by strictly less than that target's range. `apply` tests the whole
 * image. `applyToRoi` tests only the rectangle, clipped to the image, and leaves every other pixel
 * 0.
 */
package ru.norvavik.recognition.filters;

import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.util.Pair;

public class HSVBinarization {
    /**
     * Each pair is (target HSV value, allowed deviation per channel); a pixel passes if any one
     * pair matches. The list is kept by reference, so later changes to it affect later calls.
     */
    private final List<Pair<Scalar, Scalar>> targetsAndRanges;

    public HSVBinarization(List<Pair<Scalar, Scalar>> targetsAndRanges) {
        this.targetsAndRanges = targetsAndRanges;
    }

    public Mat apply(Mat input) {
        boolean hitting;
        double[] value;
        // The three-channel HSV copy of the input; it is released before returning, and the mask
        // is the only thing handed back.
        Mat hsvImg = Mat.zeros(input.size(), CvType.CV_8UC3);
        Imgproc.cvtColor(input, hsvImg, Imgproc.COLOR_BGR2HSV);

        Mat output = Mat.zeros(input.size(), CvType.CV_8UC1);
        for (int i = 0; i < hsvImg.rows(); i++) {
            for (int j = 0; j < hsvImg.cols(); j++) {
                value = hsvImg.get(i, j);
                hitting = false;
                for (Pair<Scalar, Scalar> targetAndRange : targetsAndRanges) {
                    Scalar target = targetAndRange.getLeft();
                    Scalar range = targetAndRange.getRight();
                    // All three differences must be strictly below the range. For example, target
                    // H=30 with range 10 accepts H from 21 to 39, because |40−30|=10 is not below
                    // 10.
                    if (Math.abs(value[0] - target.val[0]) < range.val[0] &&
                        Math.abs(value[1] - target.val[1]) < range.val[1] &&
                        Math.abs(value[2] - target.val[2]) < range.val[2]) {
                        hitting = true;
                    }
                }
                if (hitting) output.put(i, j, new double[] {255});
                else output.put(i, j, new double[] {0});
            }
        }
        hsvImg.release();
        return output;
    }

    /**
     *
     * @param input Вход
     * @param roi Область, к которой применяется бинаризация
     * @return Вернёт бинарную маску
     */
    public Mat applyToRoi(Mat input, Rect roi) {
        boolean hitting;
        double[] value;
        Mat hsvImg = Mat.zeros(input.size(), CvType.CV_8UC3);
        Imgproc.cvtColor(input, hsvImg, Imgproc.COLOR_BGR2HSV);

        Mat output = Mat.zeros(input.size(), CvType.CV_8UC1);
        // Both bounds are checked, so a rectangle that runs past the image is clipped rather than
        // read out of range; a rectangle wholly outside leaves an all-zero mask.
        for (int i = roi.y; i < roi.y + roi.height && i < hsvImg.rows(); i++) {
            for (int j = roi.x; j < roi.x + roi.width && j < hsvImg.cols(); j++) {
                value = hsvImg.get(i, j);
                hitting = false;
                for (Pair<Scalar, Scalar> targetAndRange : targetsAndRanges) {
                    Scalar target = targetAndRange.getLeft();
                    Scalar range = targetAndRange.getRight();
                    if (Math.abs(value[0] - target.val[0]) < range.val[0] &&
                        Math.abs(value[1] - target.val[1]) < range.val[1] &&
                        Math.abs(value[2] - target.val[2]) < range.val[2]) {
                        hitting = true;
                    }
                }
                if (hitting) output.put(i, j, new double[] {255});
                else output.put(i, j, new double[] {0});
            }
        }
        hsvImg.release();
        return output;
    }
}
