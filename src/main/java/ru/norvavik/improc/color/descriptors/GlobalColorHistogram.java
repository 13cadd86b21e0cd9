/*
 * Builds a normalized 3-D color histogram. Each of the three channels is cut into dimension equal
 * bins over its range, and every pixel (or every pixel the mask admits) adds one to the bin its
 * three values fall in. The counts are then divided by the number of pixels counted, so the bins
 * sum to 1. The getters throw until calculate has run once. getBinColor and markPixels map a flat
 * bin number back to a bin center and to the image pixels inside that bin.
 */
package ru.norvavik.improc.color.descriptors;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class GlobalColorHistogram {
    private double[][][] gch;

    /**
     * Exclusive upper bound of each channel's values; 256 fits 8-bit channels.
     */
    private int ch1RangeSize = 256;
    private int ch2RangeSize = 256;
    private int ch3RangeSize = 256;

    // number of bins per channel
    private int dimension;

    /**
     * Float width of one bin per channel: range 256 with dimension 4 gives 64.0, so value 130
     * lands in bin (int)(130 / 64.0) = 2.
     */
    private float ch1BinSize;
    private float ch2BinSize;
    private float ch3BinSize;

    private boolean calculated;

    public GlobalColorHistogram(int dimension) {
        calculated = false;
        this.dimension = dimension;

        ch1BinSize = (float) ch1RangeSize / dimension;
        ch2BinSize = (float) ch2RangeSize / dimension;
        ch3BinSize = (float) ch3RangeSize / dimension;

        gch = new double[dimension][dimension][dimension];
    }

    public GlobalColorHistogram(int dimension, int channel1RangeSize, int channel2RangeSize, int channel3RangeSize) {
        calculated = false;
        this.dimension = dimension;

        ch1RangeSize = channel1RangeSize;
        ch2RangeSize = channel2RangeSize;
        ch3RangeSize = channel3RangeSize;

        ch1BinSize = (float) channel1RangeSize / dimension;
        ch2BinSize = (float) channel2RangeSize / dimension;
        ch3BinSize = (float) channel3RangeSize / dimension;

        gch = new double[dimension][dimension][dimension];
    }

    public GlobalColorHistogram calculate(Mat img) {
        long pixelsAmount = 0;
        gch = new double[dimension][dimension][dimension];
        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double[] pix = img.get(i, j);
                // Channel values must stay below their range size, or the bin index reaches
                // dimension and the array access throws. Each call starts from empty bins.
                gch[(int)(pix[0] / ch1BinSize)][(int)(pix[1] / ch2BinSize)][(int)(pix[2] / ch3BinSize)] += 1;
                pixelsAmount += 1;
            }
        }

        for (int i=0; i<dimension; i++) {
            for (int j=0; j<dimension; j++) {
                for (int k=0; k<dimension; k++) {
                    // Turns counts into fractions of the counted pixels; if no pixel was counted,
                    // pixelsAmount is 0 and every bin becomes 0.0/0, which is NaN.
                    gch[i][j][k] = gch[i][j][k]/pixelsAmount;
                }
            }
        }

        calculated = true;

        return this;
    }

    public GlobalColorHistogram calculate(Mat img, Mat mask) {
        long pixelsAmount = 0;
        gch = new double[dimension][dimension][dimension];
        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double [] pix = img.get(i, j);
                // Any nonzero value in the mask's first channel admits the pixel, not only 255.
                if (mask.get(i, j)[0] == 0) continue;
                gch[(int)(pix[0] / ch1BinSize)][(int)(pix[1] / ch2BinSize)][(int)(pix[2] / ch3BinSize)] += 1;
                pixelsAmount += 1;
            }
        }

        for (int i=0; i<dimension; i++) {
            for (int j=0; j<dimension; j++) {
                for (int k=0; k<dimension; k++) {
                    gch[i][j][k] = gch[i][j][k]/pixelsAmount;

                }
            }
        }

        calculated = true;

        return this;
    }

    public double[][][] getGCH() {
        if(!calculated) throw new RuntimeException("Descriptor was not calculated");
        return gch;
    }

    public double[] getFlattenGCH() {
        if(!calculated) throw new RuntimeException("Descriptor was not calculated");

        double[] flatten = new double[dimension * dimension * dimension];

        for (int i=0; i<dimension; i++) {
            for (int j=0; j<dimension; j++) {
                for (int k = 0; k < dimension; k++) {
                    // The first channel index varies fastest: with dimension 4, bin (1, 2, 3) goes
                    // to 1 + 2*4 + 3*16 = 57.
                    flatten[i + j * dimension + k * dimension * dimension] = gch[i][j][k];
                }
            }
        }
        return flatten;
    }

    public String toTsvCsvString(String sep) {
        double[] flattenGCH = getFlattenGCH();
        String result = "";
        for (int i=0; i<flattenGCH.length; i++) {
            double val = flattenGCH[i];
            // The separator goes only between values, with none after the last.
            if (i != flattenGCH.length - 1) {
                result += Double.toString(val) + sep;
            } else {
                result += Double.toString(val);
            }
        }
        return result;
    }

    public double[] getBinColor(int i, int j, int k) {
        // Integer arithmetic throughout: range 256 and dimension 4 give step 64 and shift 32, so
        // bin (1, 2, 3) is centered at (96, 160, 224); with dimension 3 the step truncates to 85
        // and the shift to 42.
        double toMiddleShiftCh1 = ch1RangeSize / dimension / 2;
        double toMiddleShiftCh2 = ch2RangeSize / dimension / 2;
        double toMiddleShiftCh3 = ch3RangeSize / dimension / 2;

        return new double[]{ch1RangeSize / dimension * i + toMiddleShiftCh1,
                ch2RangeSize / dimension * j + toMiddleShiftCh2,
                ch3RangeSize / dimension * k + toMiddleShiftCh3};
    }

    public double[] getBinColor(int n) {
        // Reverses the order used by getFlattenGCH: with dimension 4, n = 57 gives k = 3, j = (57
        // - 48) / 4 = 2 and i = 57 - 48 - 8 = 1.
        int k = n / (dimension * dimension);
        int j = (n - k * dimension * dimension) / dimension;
        int i = (n - k * dimension * dimension - j * dimension);

        return getBinColor(i, j, k);
    }

    public Mat markPixels(Mat img, Mat mask, int binNumber) {
        // Returns a new single-channel mask that is 255 where a masked-in pixel lies in a box one
        // bin width wide per channel, centered on the bin, and 0 elsewhere. It reads only values
        // set by the constructor, so it needs no prior call to calculate.
        Mat markMask = Mat.zeros(mask.size(), CvType.CV_8UC1);

        double ch1HalfOfBinSize = ch1BinSize / 2.0;
        double ch2HalfOfBinSize = ch2BinSize / 2.0;
        double ch3HalfOfBinSize = ch3BinSize / 2.0;

        double[] binColor = getBinColor(binNumber);

        double[] from = new double[]{binColor[0] - ch1HalfOfBinSize,
                binColor[1] - ch2HalfOfBinSize,
                binColor[2] - ch3HalfOfBinSize};

        double[] to = new double[]{binColor[0] + ch1HalfOfBinSize,
                binColor[1] + ch2HalfOfBinSize,
                binColor[2] + ch3HalfOfBinSize};

        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double maskPix = mask.get(i, j)[0];
                if (0 == maskPix) continue;

                double[] pix = img.get(i, j);

                // As in calculate, the lower bound is inclusive and the upper one exclusive.
                if (pix[0] >= from[0] && pix[0] < to[0] &&
                    pix[1] >= from[1] && pix[1] < to[1] &&
                    pix[2] >= from[2] && pix[2] < to[2]) {

                    markMask.put(i, j, new double[]{255});
                }
            }
        }

        return markMask;
    }
}
