/*
 * Supplies the Levenberg-Marquardt optimizer in Trapeze with one residual per observed point, the
 * squared gap between that point's y and the trapeze profile from
 * Trapeze.leastSquarePointDistance, plus a numeric Jacobian over x1, x2, h1, h2. Trapeze hands in
 * its own observedPoints array and stem length L, and fits these residuals to an all-zeros target.
 * Each point costs nine distance calls per evaluation.
 */
package ru.norvavik.earrecognizer.models;

import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * This class contains function that will be optimized by optimisation methods
 *
 */
class TrapezeMultivariateJacobianFunction implements MultivariateJacobianFunction {
	/**
	 * Forward-difference steps: the positions x1 and x2 use one step, the heights h1 and h2 a
	 * smaller one.
	 */
	private static final double DELTA_X = 0.001;
	private static final double DELTA_H = 0.0001;

	private Trapeze trapeze;
	Vector2D[] observedPoints;
	double L;

	TrapezeMultivariateJacobianFunction(Trapeze trapeze, Vector2D[] observedPoints, double L) {
		super();
		this.trapeze = trapeze;
		this.observedPoints = observedPoints;
		this.L = L;
	}

	@Override
	public Pair<RealVector, RealMatrix> value(RealVector currentParam) {

		double x1 = currentParam.getEntry(0);
		double x2 = currentParam.getEntry(1);
		double h1 = currentParam.getEntry(2);
		double h2 = currentParam.getEntry(3);

		RealVector value = new ArrayRealVector(observedPoints.length);
		RealMatrix jacobian = new Array2DRowRealMatrix(observedPoints.length, 4);

		// Jacobian is approximated with forward differences
		for (int i = 0; i < observedPoints.length; i++) {
			// A point whose x lies outside [0, L] gets residual 0, and because every shifted call
			// also returns 0, its Jacobian row is all zeros.
			double val = trapeze.leastSquarePointDistance(x1, x2, h1, h2, L, observedPoints[i]);
			// Each derivative is (f(p + delta) - f(p)) / delta; e.g. if shifting x1 by 0.001 moves
			// the squared distance from 4.000 to 4.002, the entry is 2.0.
			double derivativeX1 = (trapeze.leastSquarePointDistance(x1 + DELTA_X, x2, h1, h2, L, observedPoints[i])
					- trapeze.leastSquarePointDistance(x1, x2, h1, h2, L, observedPoints[i])) / DELTA_X;
			double derivativeX2 = (trapeze.leastSquarePointDistance(x1, x2 + DELTA_X, h1, h2, L, observedPoints[i])
					- trapeze.leastSquarePointDistance(x1, x2, h1, h2, L, observedPoints[i])) / DELTA_X;

			double derivativeH1 = (trapeze.leastSquarePointDistance(x1, x2, h1 + DELTA_H, h2, L, observedPoints[i])
					- trapeze.leastSquarePointDistance(x1, x2, h1, h2, L, observedPoints[i])) / DELTA_H;
			double derivativeH2 = (trapeze.leastSquarePointDistance(x1, x2, h1, h2 + DELTA_H, L, observedPoints[i])
					- trapeze.leastSquarePointDistance(x1, x2, h1, h2, L, observedPoints[i])) / DELTA_H;

			value.setEntry(i, val);

			// Column order must match parameter indexes 0 to 3 as used in the Trapeze start vector
			// and the validator.
			jacobian.setEntry(i, 0, derivativeX1);
			jacobian.setEntry(i, 1, derivativeX2);
			jacobian.setEntry(i, 2, derivativeH1);
			jacobian.setEntry(i, 3, derivativeH2);
		}

		return new Pair<RealVector, RealMatrix>(value, jacobian);
	}
}
