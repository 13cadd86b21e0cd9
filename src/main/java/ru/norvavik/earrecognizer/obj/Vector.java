/*
 * A 2D vector that is either free (components only) or anchored by two endpoints, with components
 * kept as point2 minus point1. The coordinateAssigned flag tells which kind it is: endpoint
 * getters throw a RuntimeException on a free vector. The point setters recompute the components
 * after moving an end.
 */
package ru.norvavik.earrecognizer.obj;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Vector {
	private Double x;
	private Double y;

	private Double x1;
	private Double y1;

	private Double x2;
	private Double y2;

	private boolean coordinateAssigned = false;

	public Vector(double x, double y) {
		this.x = x;
		this.y = y;
		coordinateAssigned = false;
	}

	public Vector(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;

		this.x = x2 - x1;
		this.y = y2 - y1;
		coordinateAssigned = true;
	}

	public Vector(double[] p1, double[] p2) {
		this.x1 = p1[0];
		this.y1 = p1[1];

		this.x2 = p2[0];
		this.y2 = p2[1];

		this.x = x2 - x1;
		this.y = y2 - y1;
		coordinateAssigned = true;
	}

	public Double x() {
		return x;
	}

	public Double y() {
		return y;
	}

	public Double x1() {
		if (!coordinateAssigned) {
			throw new RuntimeException("Coordinate not assigned");
		}
		return x1;
	}

	public Double y1() {
		if (!coordinateAssigned) {
			throw new RuntimeException("Coordinate not assigned");
		}
		return y1;
	}

	public Double x2() {
		if (!coordinateAssigned) {
			throw new RuntimeException("Coordinate not assigned");
		}
		return x2;
	}

	public Double y2() {
		if (!coordinateAssigned) {
			throw new RuntimeException("Coordinate not assigned");
		}
		return y2;
	}

	public Point point1() {
		if (!coordinateAssigned) {
			throw new RuntimeException("Coordinate not assigned");
		}
		return new Point(x1, y1);
	}

	public Point point2() {
		if (!coordinateAssigned) {
			throw new RuntimeException("Coordinate not assigned");
		}
		return new Point(x2, y2);
	}

	public void setPoint1(Point p1) {
		coordinateAssigned = true;

		this.x1 = p1.x;
		this.y1 = p1.y;

		this.x = x2 - x1;
		this.y = y2 - y1;
	}

	public void setPoint2(Point p2) {
		coordinateAssigned = true;

		this.x2 = p2.x;
		this.y2 = p2.y;

		this.x = x2 - x1;
		this.y = y2 - y1;
	}

	/**
	 * Computed from the components: (1,2)->(4,6) has components (3,4) and length 5.
	 */
	public Double length() {
		return Math.sqrt(x*x + y*y);
	}

	public void draw(Mat img, Scalar color) {
		Imgproc.line(img, new Point(x1(), y1()), new Point(x2(), y2()), color, 1);
	}

	/**
	 * Returns a vector of the same length starting at point1, with components (y, -x); for
	 * components (1,0) this gives (0,-1).
	 */
	public Vector rightPerpendicular() {
		return new Vector(x1, y1, x1 + y, y1 - x);
	}

	/**
	 * Components (-y, x); for components (1,0) this gives (0,1).
	 */
	public Vector leftPerpendicular() {
		return new Vector(x1, y1, x1 - y, y1 + x);
	}

}
