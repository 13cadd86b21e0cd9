/*
 * Evaluates a Bézier curve over the given control points: the constructor precomputes the binomial
 * coefficients C(n, i) for n = points − 1, and B(t) sums each point weighted by its Bernstein
 * polynomial b(k, n, t).
 */
package ru.norvavik.math;

import java.util.List;

import org.apache.commons.math3.util.CombinatoricsUtils;
import org.opencv.core.Point;

public class BezierCurve {
    private List<Point> pivotPoints;
    private long[] binomialCoefficient;

    public BezierCurve(List<Point> pivotPoints) {
        this.pivotPoints = pivotPoints;
        /* Рассчитываем биномиальные коэфициенты
        * Коэфициент рассчитывается по формуле n! / (k!(n - k)!)
        * */
        binomialCoefficient = new long[pivotPoints.size()];
        for (int i = 0; i < pivotPoints.size(); i++) {
            // For four points n is 3, giving the coefficients 1, 3, 3, 1.
            binomialCoefficient[i] = CombinatoricsUtils.binomialCoefficient(pivotPoints.size() - 1, i);
        }
    }

    public double[] B(double t) {
        double x = 0, y = 0;
        int n = pivotPoints.size() - 1;// Количество ребер ломанной
        for (int k = 0; k < pivotPoints.size(); k++) {
            double bkn = b(k, n, t);
            x += bkn * pivotPoints.get(k).x;
            y += bkn * pivotPoints.get(k).y;
        }
        return new double[]{x,y};
    }

    private double b(int k, int n, double t) {
        // At t = 0 only k = 0 is nonzero because Math.pow(0, 0) is 1, so B(0) returns the first
        // point; likewise B(1) returns the last.
        return binomialCoefficient[k] * Math.pow(t, k) * Math.pow(1 - t, n - k);
    }

}
