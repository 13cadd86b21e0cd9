/*
 * Groups the colors of selected image pixels into clusters and shows each cluster's mean color.
 * get first converts the selection mask to gray in place and converts the input to HSV. It then
 * assigns every pixel whose mask value is exactly 255 to a cluster and averages each cluster.
 * Finally it draws the means as thick bars on the HSV image and opens that image in a Display.
 */
package ru.norvavik.earrecognizer.training;

import java.util.LinkedList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.recognition.utils.Display;
import ru.norvavik.util.Pair;

public class ColorsClassters {

	/**
	 * Threshold on colorDistance below which a pixel joins an existing cluster.
	 */
	private static double classterDistance = 40;

	public void get(Mat input, Mat selection) {

		Imgproc.cvtColor(selection, selection, Imgproc.COLOR_RGB2GRAY);

		Mat hsvImg = new Mat(input.rows(), input.cols(), CvType.CV_8UC3);
		Imgproc.cvtColor(input, hsvImg, Imgproc.COLOR_BGR2HSV);
		input = hsvImg;

		List<Pair<List<Scalar>, Integer>> classters = new LinkedList<Pair<List<Scalar>,Integer>>();

		for (int i=0; i < selection.rows(); i++) {	
			for (int j=0; j < selection.cols(); j++) {
				if (selection.get(i, j)[0] == 255) {

					boolean classterAdded = false;
					// Greedy grouping: the pixel joins the first cluster that has any member
					// closer than classterDistance, checking every member in turn, and otherwise
					// starts a new cluster.
					classtersIterator:
						for (Pair<List<Scalar>, Integer> classterPair : classters) {
							List<Scalar> classter = classterPair.getLeft();
							Integer classterCount = classterPair.getRight();
							for (Scalar colorFromClasster : classter) {
								if (colorDistance(colorFromClasster, input.get(i, j)) < classterDistance) {
									double[] newColor = input.get(i, j);
									classter.add(new Scalar(newColor[0], newColor[1], newColor[2]));
									classterCount++;
									classterAdded = true;
									break classtersIterator;
								}
							}
						}

					if (!classterAdded) {
						double[] newColor = input.get(i, j);
						Scalar newColorScalar = new Scalar(newColor[0], newColor[1], newColor[2]);
						List<Scalar> newClasster = new LinkedList<Scalar>();
						newClasster.add(newColorScalar);
						Pair<List<Scalar>, Integer> newClassterPair = new Pair<List<Scalar>, Integer>(newClasster, 0);
						classters.add(newClassterPair);
					}
				}
			}
		}
		System.out.println(classters.size());
		List<Scalar> middleColors = new LinkedList<Scalar>();
		for (Pair<List<Scalar>, Integer> classterPair : classters) {
			double[] middleColor = new double[3];

			List<Scalar> classter = classterPair.getLeft();		

			for (Scalar colorFromClasster : classter) {
				middleColor[0] += colorFromClasster.val[0];
				middleColor[1] += colorFromClasster.val[1];
				middleColor[2] += colorFromClasster.val[2];
			}
			middleColors.add(new Scalar(middleColor[0] / classter.size(),
					middleColor[1] / classter.size(),
					middleColor[2] / classter.size()));
		}

		for (int i=0; i < middleColors.size(); i++) {
			Scalar color = middleColors.get(i);
			// Each mean becomes a 50-pixel-thick bar placed 100 pixels below the previous one.
			Imgproc.line(input, new Point(0, 100*i), new Point(500, 100*i), color, 50);
			System.out.println(color.toString());
		}

		new Display().setImage(input);
	}

	/**
	 * Sum of absolute channel differences: (10,20,30) and (15,10,30) give 5+10+0 = 15, which is
	 * under the threshold of 40.
	 */
	public static double colorDistance(Scalar c1, double[] c2) {
		return Math.abs(c1.val[0] - c2[0]) +
				Math.abs(c1.val[1] - c2[1]) +
				Math.abs(c1.val[2] - c2[2]);
	}

}
