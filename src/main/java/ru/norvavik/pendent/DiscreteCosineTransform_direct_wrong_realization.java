/*
 * Computes a blockwise 8×8 discrete cosine transform, forward or inverse, directly from its sums:
 * transform visits each whole block and, for every pixel in it, calls direct or inverse, each
 * looping over all 64 block values, then writes the result into the caller's output Mat at the
 * same row and column. Rows and columns past the last full block are left unwritten. The output
 * Mat is kept for getTransformedImg.
 */
package ru.norvavik.pendent;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * @see org.opencv.core.Core#dct(Mat, Mat, int)
 */
public class DiscreteCosineTransform_direct_wrong_realization {
    private Mat transformed;
    private static final double oneDivSqrt2 = 1 / Math.sqrt(2);

    public void transform(Mat img, Mat transformed, boolean inv) {
        this.transformed = transformed;
        // for blocks 8x8
        int blockSize = 8;
        // For a 17-row, 20-column image this gives 2 blocks each way, covering only 16×16.
        int xBlocks = img.cols() / blockSize, yBlocks = img.rows() / blockSize;// rounded down
        Rect rect;
        for (int xBlock = 0; xBlock < xBlocks; xBlock++) {
            for (int yBlock = 0; yBlock < yBlocks; yBlock++) {
                rect = new Rect(xBlock * blockSize,yBlock * blockSize, blockSize, blockSize);
                for (int i = rect.y; i < rect.y + rect.height; i++) {// i - at the function of direct and inverse - x
                    for (int j = rect.x; j < rect.x + rect.width; j++) {
                        if (!inv) {// direct
                            transformed.put(i, j, direct(i, j, rect, img));
                        } else {// inverse
                            transformed.put(i, j, inverse(i, j, rect, img));
                        }
                    }
                }
            }
        }
    }

    public Mat getTransformedImg() {
        return transformed;
    }

    /**
     *
     * @param i k
     * @param j q
     * @param rect block
     * @param img image
     */
    private double direct(double i, double j, Rect rect, Mat img) {
        double val = 0;
        double N = rect.height, M = rect.width;
        for (int y = rect.y; y < rect.y + rect.height; y++) {
            for (int x = rect.x; x < rect.x + rect.width; x++) {
//                i => y, j => x, all counted from the block's corner
                val += Math.cos(Math.PI * (i - rect.y) * (2 * (y - rect.y) + 1) / (2 * N))
                        * Math.cos(Math.PI * (j - rect.x) * (2 * (x - rect.x) + 1) / (2 * M))
                        * img.get(y, x)[0];
            }
        }
        // Only channel 0 is read. With 8×8 blocks the scale is sqrt(2/8)² = 0.25, and each zero
        // frequency index multiplies by 1/√2, so the (0, 0) coefficient is the block sum times
        // 0.125.
        return (Math.sqrt(2 / M) * Math.sqrt(2 / N) * lamda(i - rect.y) * lamda(j - rect.x)) * val;
    }

    private double inverse(double x, double y, Rect rect, Mat img) {
        double val = 0;
        double N = rect.height, M = rect.width;
        for (int i = rect.y; i < rect.y + rect.height; i++) {// i-v, j-u
            for (int j = rect.x; j < rect.x + rect.width; j++) {
                val += lamda(i - rect.y) * lamda(j - rect.x) *
                        Math.cos(Math.PI * (j - rect.x) * (2 * (y - rect.x) + 1) / (2 * N))
                        * Math.cos(Math.PI * (i - rect.y) * (2 * (x - rect.y) + 1) / (2 * M))
                        * img.get(i, j)[0];
            }
        }
        // Here the λ factors sit inside the sum over the block's values, and only the
        // sqrt(2/M)·sqrt(2/N) scale is applied outside.
        return (Math.sqrt(2 / M) * Math.sqrt(2 / N)) * val;
    }

    private double lamda(double e) {
        if (e == 0)
            return oneDivSqrt2;
        return 1;
    }
}
