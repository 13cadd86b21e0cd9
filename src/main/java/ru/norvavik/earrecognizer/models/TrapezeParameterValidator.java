package ru.norvavik.earrecognizer.models;

import org.apache.commons.math3.fitting.leastsquares.ParameterValidator;
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.linear.RealVector;

/**
 * Class that validates parameters x1, x2, h1, h2 depending of observed points
 * x1 and x2 - coordinates of two top points
 * h1 and h2 - heights of left and right sides of the trapeze
 * x1 and x2 are clamped between observed points: min and max
 * x1 is moved below x2 if it is more than x2, but not below the first observed point
 * h1 and h2 can't be less than 0
 *
 */
class TrapezeParameterValidator implements ParameterValidator{
	Vector2D[] observedPoints;
	
	TrapezeParameterValidator(Vector2D[] observedPoints)
	{
		this.observedPoints = observedPoints;
	}

	@Override
	public RealVector validate(RealVector params) {
		// The range checks compare the values read here, before any change; the order check
		// compares the clamped entries. params is changed in place and returned.
		double x1 = params.getEntry(0);
		double x2 = params.getEntry(1);
		double h1 = params.getEntry(2);
		double h2 = params.getEntry(3);
		
		// x1 and x2 should be within observed points
		if (x1 < observedPoints[0].getX())
			params.setEntry(0, observedPoints[0].getX());
		// The first and last points are used as the minimum and maximum x, so the points must be
		// ordered by position and there must be at least one.
		if (x2 < observedPoints[0].getX())
			params.setEntry(1, observedPoints[0].getX());
		if (x1 > observedPoints[observedPoints.length - 1].getX())
			params.setEntry(0, observedPoints[observedPoints.length - 1].getX());
		if (x2 > observedPoints[observedPoints.length - 1].getX())
			params.setEntry(1, observedPoints[observedPoints.length - 1].getX());

		// x1 shouldn't be more than x2, nor leave the observed points
		if (params.getEntry(0) > params.getEntry(1))
			params.setEntry(0, Math.max(params.getEntry(1) - 0.1, observedPoints[0].getX()));

		// h1 and h2 shouldn't be less than 0
		if (h1 < 0)
			params.setEntry(2, 0);
		if (h2 < 0)
			params.setEntry(3, 0);
		
		return params;
	}

	}
