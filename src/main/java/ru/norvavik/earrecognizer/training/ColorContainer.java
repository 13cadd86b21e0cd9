/*
 * Wraps a numeric array so commons-math clusterers can group it; getPoint returns the stored array
 * itself, and toString joins the values with spaces, e.g. "1.0 2.0".
 */
package ru.norvavik.earrecognizer.training;

import org.apache.commons.math3.ml.clustering.Clusterable;

public class ColorContainer implements Clusterable {

	private double[] data;

	public ColorContainer(double[] data) {
		this.data = data;
	}

	@Override
	public double[] getPoint() {
		return this.data;
	}

	@Override
	public String toString() {
		String val = "";
		for (double v : data) {
			val = val == ""	? Double.toString(v)
							: val + " " + v;
		}
		return val;
	}

}
