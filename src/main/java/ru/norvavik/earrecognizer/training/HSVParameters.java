/*
 * Holds a list of Scalar pairs together with a score that toString reports as a Jaccard index; the
 * score stays -1.0 until it is set through the constructor or setJIndex.
 */
package ru.norvavik.earrecognizer.training;

import java.util.List;

import org.opencv.core.Scalar;

import ru.norvavik.util.Pair;

public class HSVParameters {
	List<Pair<Scalar, Scalar>> params;
	Double jIndex = -1.0;

	HSVParameters(List<Pair<Scalar, Scalar>> params) {
		this.params = params;
	}

	HSVParameters(List<Pair<Scalar, Scalar>> params, Double jIndex) {
		this.params = params;
		this.jIndex = jIndex;
	}

	public List<Pair<Scalar, Scalar>> getParams() {
		return params;
	}

	public Double getJIndex() {
		return jIndex;
	}

	public void setJIndex(Double jIndex) {
		this.jIndex = jIndex;
	}

	@Override
	public String toString() {
		return "\nJaccard Index: " + jIndex + "\n" +
		"Parameters: " + params.toString();
	}
}
