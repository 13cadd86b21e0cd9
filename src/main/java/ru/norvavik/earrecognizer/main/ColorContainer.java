/*
 * Ties an image rectangle to a color vector; getPoint exposes the color, so Apache Commons Math
 * clusterers group the rectangles by color.
 */
package ru.norvavik.earrecognizer.main;

import org.apache.commons.math3.ml.clustering.Clusterable;
import org.opencv.core.Rect;

class ColorContainer implements Clusterable {
	Rect rect;
	double[] color;

	ColorContainer(Rect rect, double[] color) {
		this.rect = rect;
		this.color = color;
	}

	@Override
	public double[] getPoint() {
		return color;
	}

	public Rect getRect() {
		return rect;
	}
}
