/*
 * Static helpers that measure how far the members of a commons-math centroid cluster of
 * ColorContainer points spread around its center.
 */
package ru.norvavik.earrecognizer.training;

import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.Clusterable;

public class ClusterFunctions {
	
	/**
	 * Returns, for each of channels 0 to 2, the largest absolute difference between any member and
	 * the center, so points need at least three values; an empty cluster yields zeros.
	 */
	public static double[] clusterMaxHSVDifferecies(CentroidCluster<ColorContainer> cluster) {
		Clusterable center = cluster.getCenter();
		List<ColorContainer> points = cluster.getPoints();
		double maxHDistance = 0;
		double maxSDistance = 0;
		double maxVDistance = 0;
		for (ColorContainer p : points) {
			double[] centerPoint = center.getPoint();
			double[] curPoint = p.getPoint();
			if (Math.abs(centerPoint[0] - curPoint[0]) > maxHDistance) {
				maxHDistance = Math.abs(centerPoint[0] - curPoint[0]);
			}
			if (Math.abs(centerPoint[1] - curPoint[1]) > maxSDistance) {
				maxSDistance = Math.abs(centerPoint[1] - curPoint[1]);
			}
			if (Math.abs(centerPoint[2] - curPoint[2]) > maxVDistance) {
				maxVDistance = Math.abs(centerPoint[2] - curPoint[2]);
			}
		}
		return new double[] {maxHDistance, maxSDistance, maxVDistance};
	}
	
	/**
	 * Largest Euclidean distance from the center to any member; 0 for an empty cluster.
	 */
	public static double clusterRadius(CentroidCluster<ColorContainer> cluster) {
		Clusterable center = cluster.getCenter();
		List<ColorContainer> points = cluster.getPoints();
		double maxDistance = 0;
		for (ColorContainer p : points) {
			double curDist = euclideanDistance(center.getPoint(), p.getPoint());
			if (curDist > maxDistance) {
				maxDistance = curDist;
			}
		}
		return maxDistance;
	}
	
	/**
	 * Sums only over the shorter array's length, so extra coordinates are ignored: (0,0,7) and
	 * (3,4) give 5.
	 */
	public static double euclideanDistance(double[] point1, double[] point2) {
		int dimensions = point1.length < point2.length ? point1.length : point2.length;
		double quadSum = 0;
		for (int i=0; i < dimensions; i++) {
			quadSum += (point1[i] - point2[i]) * (point1[i] - point2[i]);
		}
		return Math.sqrt(quadSum);
	}
	
}
