/*
 * Splits the base length L of the inherited trapeze into three consecutive segments x1, x2 and x3,
 * which sum to L. With the heights y1 and y2 it computes each segment's slope t and its angle a in
 * degrees, the areas of the left triangle, middle trapezoid and right triangle, their total S and
 * the mean height ym = S / L.
 */
package ru.norvavik.earrecognizer.models;

import java.util.List;

import org.opencv.core.Point;

import ru.norvavik.earrecognizer.obj.Vector;
import ru.norvavik.util.Pair;

public class Quadrangle extends Trapeze {

	/**
	 * Field initializers run only after super(...) returns, so the inherited values are already
	 * set here; t1 below relies on the same order.
	 */
	private double x1 = trapeze_x1;
	
	private double x2 = trapeze_x2 - trapeze_x1;
	
	private double x3 = L - trapeze_x2;


	
	private double y1 = trapeze_h1;
	private double y2 = trapeze_h2;

    private double a1;
    private double a2;
    private double a3;

    /** Тангенс угла наклона к левой линии трапеции */
    private double t1 = y1 / x1;
    private double t2;
    private double t3;
    
    private double S1;
    private double S2;
    private double S3;
    private double S;
    private double ym;
    
    public Quadrangle(List<Vector> stemLine, List<Pair<Pair<Point, Point>, Double>> halfProfileLines) {
    	super(stemLine, halfProfileLines);

		/** Находим угол наклона к левой линии трапеции */
    	a1 = Math.atan(t1)*180/Math.PI;

        t2 = (y1-y2) / x2;
        a2 = Math.atan(t2)*180/Math.PI;

        t3 = y2 / x3;
        a3 = Math.atan(t3)*180/Math.PI;

        S1 = x1*y1/2;
        S2 = (x2*(y1 + y2))/2;
        S3 = x3*y2/2;
        S = S1 + S2 + S3;
        // For example, L=10, trapeze_x1=2, trapeze_x2=7, h1=4 and h2=3 give x=2,5,3, then
        // S=4+17.5+4.5=26 and ym=2.6.
        ym = S / L;
    }
    
    public double L() {
		return L;
	}

	public double x1() {
		return x1;
	}
    
    public double x2() {
		return x2;
	}

	public double x3() {
		return x3;
	}

	public double y1() {
		return y1;
	}

	public double y2() {
		return y2;
	}
	
	public double a1() {
		return a1;
	}
	
	public double a2() {
		return a2;
	}
	
	public double a3() {
		return a3;
	}
	
	public double S1() {
		return S1;
	}

	public double S2() {
		return S2;
	}

	public double S3() {
		return S3;
	}

	public double S() {
		return S;
	}

	public double ym() {
		return ym;
	}
	
	public double t1() {
		return t1;
	}

	public double t2() {
		return t2;
	}

	public double t3() {
		return t3;
	}
}
