package ru.norvavik.improc.color.descriptors;

import org.apache.commons.math3.ml.clustering.Clusterable;

/**
 * Keeps the array by reference, and getPoint returns it without copying. The pixel's row and
 * column are kept beside its colour and take no part in the clustering.
 */
public class ColorPixelContainer implements Clusterable {
	private double[] pixel;
	private int row;
	private int col;
	
	public ColorPixelContainer(double[] pixel, int row, int col) {
		this.pixel = pixel;
		this.row = row;
		this.col = col;
	}
	
	@Override
	public double[] getPoint() {
		return pixel;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

}
