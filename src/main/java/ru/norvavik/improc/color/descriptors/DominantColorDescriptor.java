package ru.norvavik.improc.color.descriptors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.apache.commons.math3.ml.clustering.MultiKMeansPlusPlusClusterer;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;

import ru.norvavik.improc.geometry.GeometricFunctions;

/**
 * MPEG-7 Dominant Color Descriptor. This class has implementation
 * of the Dominate Color descriptor
 * <p>
 * Dominant color is a format for expressing dominant colors, i.e. colors that occur frequently in the image.
 * To describe a particular region of an image, dominant colors and their percentages are binned.
 * Spacial coherency is used to describe the spatial relationships of the dominant colors.
 * </p>
 * <p>
 * It`s calculated by using kmeans clusterization algorithm for the purpose to separate colors into few clusters.
 * Basicly after calculating the number of dominant colors it`s equal to the number of clusters.
 * </p>
 */
public class DominantColorDescriptor {
    /**
     * Dominate color container
     */
    private List<DominantColor> dominantColors;
    /**
     * Weighted sum over clusters of each cluster's share of neighbour-connected pixels. Each term
     * is at most that cluster's percentage, so the total stays within 0..1.
     */
    private double spatialCoherency;

    /**
     * Number of k-means clusters, i.e. how many dominant colors are produced.
     */
    private int descriptorSize;
    /**
     * Sampling stride in pixels. A value of 1 reads every pixel and 2 reads every other column.
     */
    private int xStepSize;
    private int yStepSize;

    private boolean calculated;

    public static final short SORT_BY_PERSENT = 0;
    public static final short SORT_BY_BRIGHTNESS = 1;
    private short sortBy = SORT_BY_PERSENT;

    /**
     * Sorts by percentage, since sortBy stays SORT_BY_PERSENT.
     */
    public DominantColorDescriptor(int descriptorSize) {
        dominantColors = new ArrayList<DominantColor>() ;
        calculated = false;

        this.descriptorSize = descriptorSize;
        xStepSize = 1;
        yStepSize = 1;
    }

    public DominantColorDescriptor(int descriptorSize, int xStepSize, int yStepSize, short sortBy) {
        dominantColors = new ArrayList<DominantColor>() ;
        calculated = false;

        this.descriptorSize = descriptorSize;
        // A stride of 0 would never advance the sampling loop, so values of 0 or below fall back
        // to 1.
        this.xStepSize = (xStepSize > 0) ? xStepSize : 1;
        this.yStepSize = (yStepSize > 0) ? yStepSize : 1;

        // Any value other than SORT_BY_BRIGHTNESS sorts by percentage.
        this.sortBy = sortBy;
    }

    /**
     * calculating descriptor in selected region in current image
     * @param img original image
     * @param mask mask of the image
     * @param roi calculating region in the image
     * @return this descriptor
     */
    public DominantColorDescriptor calculate(Mat img, Mat mask, Rect roi) {
        // all image
        if (roi == null) roi = new Rect(0, 0, img.cols(), img.rows());

        // Color clustterization
        List<CentroidCluster<ColorPixelContainer>> clusters = null;
        // With a mask, only pixels whose mask value is exactly 255 are clustered, so other
        // non-zero mask values are skipped as well.
        if (mask != null) {
            clusters = clusterizeColors(img, mask, roi, descriptorSize);
        } else {
            clusters = clusterizeColors(img, roi, descriptorSize);
        }

        // sum size of all clusters for further percentage calculation
        int clustersSumSize = 0;
        // Equals the number of sampled pixels and is the denominator for every cluster's share.
        for (CentroidCluster<ColorPixelContainer> cluster : clusters) {
            clustersSumSize += cluster.getPoints().size();
        }

        // calculating mean color (k) and percent (p)
        for (CentroidCluster<ColorPixelContainer> cluster : clusters) {
            List<ColorPixelContainer> clusterColors = cluster.getPoints();
            // The cluster centre is the mean color of its members and becomes the dominant color.
            double[] clusterCenterColor = cluster.getCenter().getPoint();
            int clusterSize = cluster.getPoints().size();

            double variance = calculateColorVariance(clusterColors, clusterCenterColor);

            // Share of the sampled pixels: 30 of 120 pixels gives 0.25, and the shares sum to 1.
            // Each call appends to the existing list, so calling calculate twice mixes both
            // results.
            dominantColors.add(new DominantColor(clusterCenterColor, (double) clusterSize / clustersSumSize, variance));
        }

        // sort dominant colors
        switch (sortBy) {
            // Ascending, so the darkest color comes first.
            case SORT_BY_BRIGHTNESS: {
                // ascendng sort by brightness
                dominantColors.sort(new Comparator<DominantColor> () {
                    @Override
                    public int compare(DominantColor o1, DominantColor o2) {
                        // Brightness is the plain sum of the three channels, each with equal
                        // weight.
                        double val1 = o1.color[0] + o1.color[1] + o1.color[2];
                        double val2 = o2.color[0] + o2.color[1] + o2.color[2];

                        if (val1 < val2) {
                            return -1;
                        } else if (val1 > val2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                break;
            }
            // Ascending, so the least frequent color comes first.
            default: {
                // ascending sort by percentage
                dominantColors.sort(new Comparator<DominantColor> () {
                    @Override
                    public int compare(DominantColor o1, DominantColor o2) {
                        if (o1.persent < o2.persent) {
                            return -1;
                        } else if (o1.persent > o2.persent) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
        }

        // calculating spatial coherency s
        spatialCoherency = calculatespatialCoherency(img.size(), clusters, clustersSumSize);

        // The getters throw until this flag is set.
        calculated = true;

        return this;
    }

    /**
     * @return dominant colors
     */
    public List<DominantColor> getDominantColors() {
        if (!calculated) throw new RuntimeException("Descriptor was not calculated");
        return dominantColors;
    }

    /**
     * @return spatial coherency
     */
    public double getSparialCoherency() {
        if (!calculated) throw new RuntimeException("Descriptor was not calculated");
        return spatialCoherency;
    }

    /**
     * Calculate color deviance in the cluster
     *
     * @return mean distance of the colors from the cluster center
     */
    private double calculateColorVariance(List<ColorPixelContainer> colors, double[] clusterCenterColor) {
        // Sums plain Euclidean distances, not their squares, which gives the mean distance
        // documented above. An empty list gives NaN (0/0).
        double sumSqrDeviance = 0;
        for (ColorPixelContainer container : colors) {
            sumSqrDeviance += GeometricFunctions.euclideanDistance(container.getPoint(), clusterCenterColor);
        }
        return sumSqrDeviance / colors.size();
    }

    /**
     * Calculating spatial coherency s
     */
    private double calculatespatialCoherency(Size size, List<CentroidCluster<ColorPixelContainer>> clusters, int clustersSumSize) {
        double coherency = 0;
        for (CentroidCluster<ColorPixelContainer> cluster : clusters) {
            List<ColorPixelContainer> clusterColors = cluster.getPoints();
            // Empty clusters add nothing and would otherwise divide by zero.
            if (clusterColors.size() == 0) continue;

            double percentage = (double) clusterColors.size() / clustersSumSize;

            // Single-channel mask the size of the whole image, in which set pixels mark members of
            // this cluster at their places on the sampling grid, so that sampled neighbours touch.
            Mat clusterImprint = Mat.zeros(size, CvType.CV_8UC1);

            for (ColorPixelContainer container : clusterColors) {
                clusterImprint.put(container.getRow(), container.getCol(), new double[]{255});
            }

            int neighbors = 0;
            for (int i=0; i<clusterImprint.rows(); i++) {
                for (int j=0; j<clusterImprint.cols(); j++) {
                    double pixel = clusterImprint.get(i, j)[0];

                    if (0 == pixel) continue;

                    // The checks stop at the first set 4-neighbour (up, right, down, left). Each
                    // pixel is therefore counted at most once, and neighbors never exceeds the
                    // number of set pixels.
                    if ((i - 1 >= 0) && (0 != clusterImprint.get(i - 1, j)[0])) {
                        neighbors++;
                        continue;
                    }
                    if ((j + 1 < clusterImprint.cols()) && (0 != clusterImprint.get(i, j + 1)[0])) {
                        neighbors++;
                        continue;
                    }
                    if ((i + 1 < clusterImprint.rows()) && (0 != clusterImprint.get(i + 1, j)[0])) {
                        neighbors++;
                        continue;
                    }
                    if ((j - 1 >= 0) && (0 != clusterImprint.get(i, j - 1)[0])) {
                        neighbors++;
                    }
                }
            }

            // For example, a cluster holding 40% of the pixels with 3 of its 4 pixels connected
            // adds 0.75 * 0.4 = 0.3.
            coherency += ((double) neighbors / clusterColors.size()) * percentage;

            // One full-image Mat is made per cluster, so its native buffer is freed at once rather
            // than left to garbage collection.
            clusterImprint.release();
        }
        return coherency;
    }

    /**
     * Clusterize pixels by color with KMeans algorithm
     *
     * @param img image for clustering
     * @param mask mask for clustering
     * @param clusterNumber amount of the clusters
     * @return the set of clusters
     */
    private List<CentroidCluster<ColorPixelContainer>> clusterizeColors(Mat img, Mat mask, Rect roi, int clusterNumber) {
        // The Commons Math clusterer throws if there are fewer sampled points than clusterNumber.
        KMeansPlusPlusClusterer<ColorPixelContainer> kmeansClusterer = new KMeansPlusPlusClusterer<ColorPixelContainer>(clusterNumber);
        // With one trial, k-means++ runs once. More trials would keep the best of several runs.
        MultiKMeansPlusPlusClusterer<ColorPixelContainer> mkmeansClusterer = new MultiKMeansPlusPlusClusterer<ColorPixelContainer>(kmeansClusterer, 1);

        List<ColorPixelContainer> points = new LinkedList<ColorPixelContainer>();

        // roi must lie inside both img and mask. Rows step by yStepSize and columns by xStepSize.
        for (int i=roi.y; i<roi.y + roi.height; i+=yStepSize) {
            for (int j=roi.x; j<roi.x + roi.width; j+=xStepSize) {
                if (mask.get(i, j)[0] != 255) continue;
                double[] pixel = img.get(i, j);
                // Only the first three channels are kept, so a fourth channel is ignored.
                points.add(new ColorPixelContainer(new double[]{pixel[0], pixel[1], pixel[2]}, // RGB or HSV
                        (i - roi.y) / yStepSize, (j - roi.x) / xStepSize));
            }
        }

        return mkmeansClusterer.cluster(points);
    }

    /**
     * Same sampling as the masked version, but every sampled pixel in roi is taken.
     */
    private List<CentroidCluster<ColorPixelContainer>> clusterizeColors(Mat img, Rect roi, int clusterNumber) {
        KMeansPlusPlusClusterer<ColorPixelContainer> kmeansClusterer = new KMeansPlusPlusClusterer<ColorPixelContainer>(clusterNumber);
        MultiKMeansPlusPlusClusterer<ColorPixelContainer> mkmeansClusterer = new MultiKMeansPlusPlusClusterer<ColorPixelContainer>(kmeansClusterer, 1);

        List<ColorPixelContainer> points = new LinkedList<ColorPixelContainer>();

        for (int i=roi.y; i<roi.y + roi.height; i+=yStepSize) {
            for (int j=roi.x; j<roi.x + roi.width; j+=xStepSize) {
                double[] pixel = img.get(i, j);
                points.add(new ColorPixelContainer(new double[]{pixel[0], pixel[1], pixel[2]}, // RGB or HSV
                        (i - roi.y) / yStepSize, (j - roi.x) / xStepSize));
            }
        }

        return mkmeansClusterer.cluster(points);
    }

    @Override
    public String toString() {
        String result = "[";
        for (DominantColor dColors : dominantColors) {
            result += dColors.toString() + ", ";
        }
        // Coherency comes last, after all the colors.
        result += spatialCoherency + "]";
        return result;
    }

    public String toTsvCsvString(String sep) {
        String result = "";
        for (DominantColor dColors : dominantColors) {
            // Every color is followed by sep, so coherency is the final field.
            result += dColors.toTsvCsvString(sep) + sep;
        }
        result += spatialCoherency;
        return result;
    }
}
