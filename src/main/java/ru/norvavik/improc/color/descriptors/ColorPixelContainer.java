package ru.norvavik.improc.color.descriptors;

import org.apache.commons.math3.ml.clustering.Clusterable;

/**
 * Keeps the array by reference, and getPoint returns it without copying.
 */
public class ColorPixelContainer implements Clusterable {
	private double[] pixel;
	
	public ColorPixelContainer(double[] pixel) {
		this.pixel = pixel;
	}
	
	@Override
	public double[] getPoint() {
		return pixel;
	}

}
