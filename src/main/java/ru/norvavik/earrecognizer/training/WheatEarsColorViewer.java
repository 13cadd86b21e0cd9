/*
 * Prints k-means clusters of the HSV colours found under each input's hand-marked mask. main
 * converts the input from BGR to HSV, collects the HSV triple of every pixel whose mask's first
 * channel is nonzero, wraps each in a ColorContainer and clusters them into seven groups with
 * KMeansPlusPlusClusterer. For each cluster it prints the centre and the per-channel spread
 * returned by ClusterFunctions.clusterMaxHSVDifferecies.
 */
package ru.norvavik.earrecognizer.training;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.main.DefaultFilesAndDirs;
import ru.norvavik.fileutils.FileUtilities;
import ru.norvavik.util.Pair;

public class WheatEarsColorViewer {

	public static void main(String[] args) throws IOException {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		
		for(Pair<File, File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File in = pair.getLeft();
			
			File inputDir = in.getParentFile();
			File markedDir = new File(inputDir, "marked");
			
			Mat input = Imgcodecs.imread(in.getAbsolutePath());
			String inputBaseName = FilenameUtils.getBaseName(in.getName());
			Mat marked = Imgcodecs.imread(new File(markedDir, inputBaseName + ".png").getCanonicalPath());
			
			Mat hsvImg = new Mat(input.rows(), input.cols(), CvType.CV_8UC3);
			Imgproc.cvtColor(input, hsvImg, Imgproc.COLOR_BGR2HSV);
			
			
			List<double[]> colors = new LinkedList<double[]>();
			
			for (int i = 0; i < marked.rows(); i++) {
				for (int j = 0; j < marked.cols(); j++) {
					// Mask and HSV image are read at the same (row, col), so the mask is expected
					// to match the input's size; only its first channel decides whether a pixel is
					// marked.
					if(marked.get(i, j)[0] != 0) {
						colors.add(hsvImg.get(i, j));
					}
				}
			}
			
			
			KMeansPlusPlusClusterer<ColorContainer> kmeansClusterer = new KMeansPlusPlusClusterer<ColorContainer>(7);
			
			List<ColorContainer> points = new LinkedList<ColorContainer>();
			for (double[] color : colors) {
				points.add(new ColorContainer(color));
			}
			// A missing mask, or one with fewer marked pixels than clusters, can't be clustered.
			if (points.size() < kmeansClusterer.getK()) {
				System.out.println(in.getName() + ": fewer marked pixels than clusters, skipped");
				continue;
			}
			
			List<CentroidCluster<ColorContainer>> centroidClusters = kmeansClusterer.cluster(points);
			for (CentroidCluster<ColorContainer> cluster : centroidClusters) {
				System.out.println("Center: " + cluster.getCenter());
				double[] maxHSVDifferencies = ClusterFunctions.clusterMaxHSVDifferecies(cluster);
				System.out.println("Cluster diff: " + maxHSVDifferencies[0] + " " + maxHSVDifferencies[1] + " " + maxHSVDifferencies[2]);
				System.out.println();
			}
		}
	}
	
	
	/**
	 * Spreads colours over an 1800×2000 black canvas with row = (H + V/255·10)·7 and col = (S +
	 * V/255·8)·7, e.g. H 30, S 126, V 255 lands at row 280, col 938. With OpenCV's 8-bit hue of
	 * 0–179 rows stay at most 1323, and saturation up to 255 keeps columns at most 1841. Each
	 * point is written with its raw HSV triple as the pixel value.
	 */
	public static Mat drawColorsGraph(List<double[]> colors) {
		Mat colorsGraph = new Mat(1800, 2000, CvType.CV_8UC3, new Scalar(0, 0, 0));
		
		for (double[] color : colors) {
			int row = (int)((color[0] + (color[2] / 255) * 10) * 7);
			int col = (int)((color[1] + (color[2] / 255) * 8) * 7);
			
			colorsGraph.put(row, col, color);
		}
		
		return colorsGraph;
	}

}
