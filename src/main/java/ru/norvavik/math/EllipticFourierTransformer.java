/*
 * Computes elliptic Fourier descriptors of a closed pixel contour and rebuilds an approximate
 * contour from them. getTransform turns consecutive points into an 8-direction chain code,
 * accumulates step lengths into tpArr and the perimeter T, then fills one a, b, c, d value per
 * harmonic. The result object keeps the start point, T and the coefficients, and getContour
 * integrates the series derivative from that start point to trace points that drawContour renders.
 */
package ru.norvavik.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class EllipticFourierTransformer {

    private EllipticFourierTransformer() {}

    /**Получаем эллиптические дескрипторы Фурье контура
     * @param contour
     * @param N Порядок (degree), количество гармоник
     */
    public static EllipticFourierFeatures getTransform(MatOfPoint contour, int N) {
        EllipticFourierFeatures ellipticFourierFeatures = new EllipticFourierFeatures();
        // get(0, 0) returns the first point's two channels, x then y; they are the fixed start of
        // the reconstruction, since the harmonics carry no constant term.
        double[] startPoint = contour.get(0, 0);
        ellipticFourierFeatures.x0 = startPoint[0];
        ellipticFourierFeatures.y0 = startPoint[1];
        int[] chain = getContourChain(contour);
        ellipticFourierFeatures.tpArr = getTpArray(chain);
        ellipticFourierFeatures.T = calculateT(chain);
        ellipticFourierFeatures.an = new double[N];
        ellipticFourierFeatures.bn = new double[N];
        ellipticFourierFeatures.cn = new double[N];
        ellipticFourierFeatures.dn = new double[N];
        // Harmonic numbers start at 1; a single-point contour gives an empty chain, T = 0, and
        // every coefficient 0 because head is 0.
        for (int i = 0; i < N; i++) {
            int n = i + 1;
            ellipticFourierFeatures.an[i] = calculateAn(n, chain, ellipticFourierFeatures.tpArr);
            ellipticFourierFeatures.bn[i] = calculateBn(n, chain, ellipticFourierFeatures.tpArr);
            ellipticFourierFeatures.cn[i] = calculateCn(n, chain, ellipticFourierFeatures.tpArr);
            ellipticFourierFeatures.dn[i] = calculateDn(n, chain, ellipticFourierFeatures.tpArr);
        }
        return ellipticFourierFeatures;
    }

    /** n starts from 1
     * For 0 doesn't work (div zero)*/
    public static double calculateAn(int n, int[] chain, double[] tpArr) {
        // The result is T / (2n²π²) times a sum over steps of the step's dx divided by its length,
        // times the change of cos(2nπt/T) between the arc length at the step's start and end, the
        // first step starting at 0; T is recomputed here, so each call walks the chain twice.
        double T = calculateT(chain), l = 2 * n * n * Math.PI * Math.PI, head = T / l;
        double body = 0;
        for (int j = 0; j < chain.length; j++) {
            int[] dxdy = getDxDy(chain[j]);
            // This dt is the step length, the same increment getTpArray adds, so tp − tp_1 equals
            // it.
            double dx = dxdy[0], dt = chain[j] % 2 == 0 ? 1 : Math.sqrt(2);// dt - dl
            double tp = tpArr[j], tp_1 = j != 0 ? tpArr[j-1] : 0;
            body += (dx / dt) * ( Math.cos(2 * n * Math.PI * tp / T) - Math.cos(2 * n * Math.PI * tp_1 / T));
        }
        return head * body;
    }

    /**
     * Same as calculateAn with sine instead of cosine; calculateCn and calculateDn repeat the pair
     * using each step's dy.
     */
    public static double calculateBn(int n, int[] chain, double[] tpArr) {
        double T = calculateT(chain), l = 2 * n * n * Math.PI * Math.PI, head = T / l;
        double body = 0;
        for (int j = 0; j < chain.length; j++) {
            int[] dxdy = getDxDy(chain[j]);
            double dx = dxdy[0], dt = chain[j] % 2 == 0 ? 1 : Math.sqrt(2);// dt - dl
            double tp = tpArr[j], tp_1 = j != 0 ? tpArr[j-1] : 0;
            body += (dx / dt) * ( Math.sin(2 * n * Math.PI * tp / T) - Math.sin(2 * n * Math.PI * tp_1 / T));
        }
        return head * body;
    }

    public static double calculateCn(int n, int[] chain, double[] tpArr) {
        double T = calculateT(chain), l = 2 * n * n * Math.PI * Math.PI, head = T / l;
        double body = 0;
        for (int j = 0; j < chain.length; j++) {
            int[] dxdy = getDxDy(chain[j]);
            double dy = dxdy[1], dt = chain[j] % 2 == 0 ? 1 : Math.sqrt(2);// dt - dl
            double tp = tpArr[j], tp_1 = j != 0 ? tpArr[j-1] : 0;
            body += (dy / dt) * ( Math.cos(2 * n * Math.PI * tp / T) - Math.cos(2 * n * Math.PI * tp_1 / T));
        }
        return head * body;
    }

    public static double calculateDn(int n, int[] chain, double[] tpArr) {
        double T = calculateT(chain), l = 2 * n * n * Math.PI * Math.PI, head = T / l;
        double body = 0;
        for (int j = 0; j < chain.length; j++) {
            int[] dxdy = getDxDy(chain[j]);
            double dy = dxdy[1], dt = chain[j] % 2 == 0 ? 1 : Math.sqrt(2);// dt - dl
            double tp = tpArr[j], tp_1 = j != 0 ? tpArr[j-1] : 0;
            body += (dy / dt) * ( Math.sin(2 * n * Math.PI * tp / T) - Math.sin(2 * n * Math.PI * tp_1 / T));
        }
        return head * body;
    }

    /** Length of the chain: 1 for even directions, square root 2 for odd */
    public static double calculateT(int[] chain) {
        double t = 0;
        for(int c : chain) {
            if (c % 2 == 0) t+= 1;
            else t += Math.sqrt(2);
        }
        return t;
    }

    public static int[] getContourChain(MatOfPoint contour) {
        Point[] points = contour.toArray();
        // A single point, such as an isolated pixel, has no steps, not even a closing one.
        if (points.length == 1) return new int[0];
        int[] chain = new int[points.length];
        int dx, dy;
        for (int i = 0; i < points.length - 1; i++) {
            dx = (int) (points[i + 1].x - points[i].x);
            // The y difference is taken in reverse order, so a step to a smaller row index gives
            // dy = +1.
            dy = (int) (points[i].y - points[i + 1].y);
            chain[i]= getDirection(dx, dy);
        }
        // closing segment: from the last point back to the first
        dx = (int) (points[0].x - points[points.length - 1].x);
        dy = (int) (points[points.length - 1].y - points[0].y);
        // If the contour already ends on its first point this step is (0, 0), coded
        // Integer.MAX_VALUE, for which getDxDy returns null and the coefficient methods then throw
        // NullPointerException.
        chain[points.length - 1] = getDirection(dx, dy);
        return chain;
    }

    public static double[] getTpArray(int[] chain) {
        // tp[i] is the arc length at the end of step i, so the last entry equals
        // calculateT(chain); for chain {0, 1, 2} it is 1, 1 + √2, 2 + √2.
        double[] tp = new double[chain.length];
        double sum = 0;
        for (int i = 0; i < chain.length; i++) {
            sum += chain[i] % 2 == 0 ? 1 : Math.sqrt(2);
            tp[i] = sum;
        }
        return tp;
    }

    /** Works only with 8-connectivity
     * 3 2 1
     * 4 - 0
     * 5 6 7
     * length is 1 for even else square root 2 */
    public static int getDirection(int dx, int dy) {
        int[] directions = {3,2,1,4,Integer.MAX_VALUE,0, 5, 6,7};
        // Offsets are expected in −1..1: dx = 1, dy = 0 gives index 5 and direction 0; other
        // offsets pick an unrelated entry or fall outside the nine-entry table.
        int directionI = (dy + 1) * 3 + (dx + 1);
        return directions[directionI];
    }

    public static int[] getDxDy(int direction) {
        // Codes outside 0..7, including Integer.MAX_VALUE, fall through to null.
        switch (direction) {
            case 1:
                return new int[]{1, 1};
            case 2:
                return new int[]{0, 1};
            case 3:
                return new int[]{-1, 1};
            case 4:
                return new int[]{-1, 0};
            case 5:
                return new int[]{-1, -1};
            case 6:
                return new int[]{0, -1};
            case 7:
                return new int[]{1, -1};
            case 0:
                return new int[]{1, 0};
        }
        return null;
    }

    /**
     * Fields are set only by getTransform, which reaches these private members from the outer
     * class.
     */
    public static class EllipticFourierFeatures
    {
        private EllipticFourierFeatures() {}
        private double T;
        private double x0, y0;
        private double[] tpArr;
        private double[] an, bn, cn, dn;

        public MatOfPoint getContour() {
            MatOfPoint contour = new MatOfPoint();
            List<Point> pointsList = new ArrayList<Point>();
            double curX = x0, curY = y0;
            // t advances by 0.8 from 0 while below T, and each step adds the derivative times 0.8
            // to the position; for T = 10 that is 13 steps, t = 0 to 9.6.
            double dt = 0.8;
            // The −1 sentinel makes the first step emit a point unless it truncates to −1;
            // afterwards a point is added only when the truncated pixel changes.
            int lastX = -1, lastY = -1;
            for (int i = 0; dt * i < T; i++) {
                double t = dt * i;
                double dx = dxFromT(an, bn, T, t), dy = dyFromT(cn, dn, T, t);
                curX += (dx * dt);
                curY += (dy * dt);
                if (lastX != (int) curX || lastY != (int) curY ) {
                    pointsList.add(new Point((int) curX, (int) curY));
                    lastX = (int) curX;
                    lastY = (int) curY;
                }
            }
            // Appending the start point makes the path end where it began.
            pointsList.add(new Point((int) x0, (int) y0));
            contour.fromList(pointsList);
            return contour;
        }

        public void drawContour(Mat img) {
            MatOfPoint contour = getContour();
            // Index −1 draws every contour in the list, here the single rebuilt one, in colour
            // (255, 255, 0) onto the caller's image.
            Imgproc.drawContours(img, Arrays.asList(contour), -1, new Scalar(255,255,0));
        }

        public double dxFromT(double[] an, double[] bn, double T, double t) {
            double x_ = 0;
            for (int i = 0; i < an.length; i++) {
                int n = i + 1;
                // Term of the derivative of Σ aₙ cos(2nπt/T) + bₙ sin(2nπt/T); the arrays and T
                // come from the parameters, not the fields.
                x_ += (-2*n*Math.PI/T) * an[i]*Math.sin(2*n*Math.PI*t/T)
                        + (2*n*Math.PI/T) * bn[i]*Math.cos(2*n*Math.PI*t/T);
            }
            return x_;
        }

        public double dyFromT(double[] cn, double[] dn, double T, double t) {
            double y_ = 0;
             for (int i = 0; i < cn.length; i++) {
                int n = i + 1;
                y_ += (-2*n*Math.PI/T) * cn[i]*Math.sin(2*n*Math.PI*t/T)
                        + (2*n*Math.PI/T) * dn[i]*Math.cos(2*n*Math.PI*t/T);
            }
            return y_;
        }
    }
}
