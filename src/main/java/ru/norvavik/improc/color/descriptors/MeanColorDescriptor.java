/*
 * Estimates an image's main color in three passes over the same pixels. The first pass takes the
 * plain mean of the first three channels. The second takes sigma as the root-mean-square Euclidean
 * distance of the pixels from that mean. The third takes the mean again, over only those pixels no
 * farther than rejectionSigma times sigma from the first mean. The masked overloads take only
 * pixels whose first mask channel is nonzero, and every pass uses the same mask, so the three
 * results describe one pixel set. calculate must run before the getters or toTsvCsvString, because
 * until then the result array is null.
 */
package ru.norvavik.improc.color.descriptors;

import org.opencv.core.Mat;

/**
 * Mean color descriptor. It`s designed to obtain estimate of the dominant color of the image
 * It takes into account <sigma> - a standard deviation of the image colors
 */
public class MeanColorDescriptor {
    /**
     * Multiplier on sigma that sets the cut-off distance; at 1 or more the cut always keeps at
     * least one pixel, since an RMS distance can't be smaller than the smallest single distance.
     */
    private double rejectionSigma;
    private double[] meanColor;
    private double sigma;
    private double[] meanColorExceptDevPixels;

    public MeanColorDescriptor(double rejectionSigma) {
        this.rejectionSigma = rejectionSigma;
    }

    /**
     * The order matters: sigma needs the first mean, and the filtered mean needs both.
     */
    public MeanColorDescriptor calculate(Mat img, Mat mask) {
        meanColor = calculateMeanColor(img, mask);
        sigma = calculateSigma(img, mask, meanColor);

        meanColorExceptDevPixels = calculateMeanColorExceptDevPixels(img, mask, meanColor, sigma, rejectionSigma);

        return this;
    }

    public MeanColorDescriptor calculate(Mat img) {
        meanColor = calculateMeanColor(img);
        sigma = calculateSigma(img, meanColor);

        meanColorExceptDevPixels = calculateMeanColorExceptDevPixels(img, meanColor, sigma, rejectionSigma);

        return this;
    }

    private double[] calculateMeanColor(Mat img, Mat mask) {
        double[] meanColor = new double[3];
        int counter = 0;
        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double [] maskPix = mask.get(i, j);
                if (0 == maskPix[0]) continue;

                double[] imgPix = img.get(i, j);

                meanColor[0] += imgPix[0];
                meanColor[1] += imgPix[1];
                meanColor[2] += imgPix[2];

                counter++;
            }
        }
        // With no pixel admitted, counter is 0 and each channel becomes 0.0/0, which is NaN; that
        // NaN then flows into sigma and into the filtered mean.
        meanColor[0] /= counter; meanColor[1] /= counter; meanColor[2] /= counter;
        return meanColor;
    }

    private double[] calculateMeanColor(Mat img) {
        double[] meanColor = new double[3];
        int counter = 0;
        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double[] imgPix = img.get(i, j);

                meanColor[0] += imgPix[0];
                meanColor[1] += imgPix[1];
                meanColor[2] += imgPix[2];

                counter++;
            }
        }
        // An image with zero rows or columns gives NaN here in the same way.
        meanColor[0] /= counter; meanColor[1] /= counter; meanColor[2] /= counter;
        return meanColor;
    }

    private double calculateSigma(Mat img, Mat mask, double[] meanColor) {
        double meanDeviationSquare = 0;
        int counter = 0;
        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double[] maskPix = mask.get(i, j);
                if (0 == maskPix[0]) continue;

                double[] imgPix = img.get(i, j);

                meanDeviationSquare += deviationSquare(meanColor, imgPix);

                counter++;
            }
        }

        // Squared distances are averaged and then rooted: distances 3 and 5 give (9 + 25) / 2 =
        // 17, so sigma is about 4.12.
        meanDeviationSquare /= counter;

        return Math.sqrt(meanDeviationSquare);
    }

    private double calculateSigma(Mat img, double[] meanColor) {
        double meanDeviationSquare = 0;
        int counter = 0;
        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double[] imgPix = img.get(i, j);
                meanDeviationSquare += deviationSquare(meanColor, imgPix);
                counter++;
            }
        }

        meanDeviationSquare /= counter;

        return Math.sqrt(meanDeviationSquare);
    }

    private double[] calculateMeanColorExceptDevPixels(Mat img, Mat mask, double[] meanColor, double sigma, double rejectionSigma) {
        double [] meanColorExceptDevPixels = new double[3];
        int counter = 0;
        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double[] maskPix = mask.get(i, j);
                if (0 == maskPix[0]) continue;

                double[] imgPix = img.get(i, j);
                double deviation = colorDistance(meanColor, imgPix);

                // Sigma 20 with rejectionSigma 2 keeps pixels up to 40 away. When all pixels share
                // one color, sigma is 0 and every pixel, at distance 0, is kept.
                if (deviation <= sigma * rejectionSigma) {
                    meanColorExceptDevPixels[0] += imgPix[0];
                    meanColorExceptDevPixels[1] += imgPix[1];
                    meanColorExceptDevPixels[2] += imgPix[2];
                    counter++;
                }
            }
        }
        // With rejectionSigma below 1 it can happen that no pixel falls inside the cut-off, which
        // leaves counter at 0 and a NaN result.
        meanColorExceptDevPixels[0] /= counter;
        meanColorExceptDevPixels[1] /= counter;
        meanColorExceptDevPixels[2] /= counter;
        return meanColorExceptDevPixels;
    }

    private double[] calculateMeanColorExceptDevPixels(Mat img, double[] meanColor, double sigma, double rejectionSigma) {
        double [] meanColorExceptDevPixels = new double[3];
        int counter = 0;
        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double[] imgPix = img.get(i, j);
                double deviation = colorDistance(meanColor, imgPix);

                if (deviation <= sigma * rejectionSigma) {
                    meanColorExceptDevPixels[0] += imgPix[0];
                    meanColorExceptDevPixels[1] += imgPix[1];
                    meanColorExceptDevPixels[2] += imgPix[2];
                    counter++;
                }
            }
        }
        meanColorExceptDevPixels[0] /= counter;
        meanColorExceptDevPixels[1] /= counter;
        meanColorExceptDevPixels[2] /= counter;
        return meanColorExceptDevPixels;
    }

    /**
     * Squared distance, summed by calculateSigma before a single square root; colorDistance below
     * is its root, compared per pixel against the cut-off.
     */
    private double deviationSquare(double[] color1, double[] color2) {
        return (color1[0] - color2[0]) * (color1[0] - color2[0]) +
               (color1[1] - color2[1]) * (color1[1] - color2[1]) +
               (color1[2] - color2[2]) * (color1[2] - color2[2]);
    }

    private double colorDistance(double[] color1, double[] color2) {
        return Math.sqrt((color1[0] - color2[0]) * (color1[0] - color2[0]) +
                         (color1[1] - color2[1]) * (color1[1] - color2[1]) +
                         (color1[2] - color2[2]) * (color1[2] - color2[2]));
    }

    /**
     * Get mean color of all matrix elements except deviating pixels
     * @return mean color triplet
     */
    public double[] getMeanColorWithoutSigma() {
        // Returns the internal array itself, so changes made by a caller alter this descriptor; it
        // is null before calculate.
        return meanColorExceptDevPixels;
    }

    /**
     * Get the standard deviation <sigma> of the image colors
     * @return sigma
     */
    public double getSigma() {
        return sigma;
    }

    /**
     * Writes the filtered mean's three channels; before calculate the array is null and this
     * throws NullPointerException.
     */
    public String toTsvCsvString(String sep) {
        return Double.toString(meanColorExceptDevPixels[0]) + sep +
               Double.toString(meanColorExceptDevPixels[1]) + sep +
               Double.toString(meanColorExceptDevPixels[2]);
    }

    /**
     * Paints img in place, writing color where the mask is nonzero and the chosen channel lies
     * strictly between from and to; with from 10 and to 20, values 10 and 20 stay unchanged.
     */
    @Deprecated
    public static void markPixels(Mat img, Mat mask, int channel, double from, double to, double[] color) {
        for (int i=0; i<img.rows(); i++) {
            for (int j=0; j<img.cols(); j++) {
                double maskPix = mask.get(i, j)[0];
                if (0 == maskPix) continue;

                double[] pix = img.get(i, j);
                if (pix[channel] > from && pix[channel] < to) img.put(i, j, color);
            }
        }
    }
}
