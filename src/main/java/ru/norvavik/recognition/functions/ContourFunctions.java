/*
 * Static helpers for OpenCV contours. `cutOfStem` finds long, thin protrusions using
 * `getMinContourDistance` and cuts them off with `devideCountour`, which closes each piece with
 * points from `addMiddlePoints`. The shape measures compare a contour with its fitted ellipse,
 * convex hull or circles. `getMaxInscribedCircle` draws the contour into a mask, and
 * `getInscribedCircle` places the centre at the distance-transform maximum. `getSigments2`
 * recursively splits a `Sigment` into a list of leaves.
 */
package ru.norvavik.recognition.functions;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.obj.Circle;
import ru.norvavik.earrecognizer.obj.Sigment;

public class ContourFunctions {
    /**
     * Shortest path along the contour, in pixels, that a pair of points must enclose before
     * `cutOfStem` treats it as a stem.
     */
    private static final double minStemLength = 300;

    /**
     * Walks the contour in order and switches the target list at the first two points equal to
     * `point1` or `point2`. Later matches do not switch it again. Before each switching point is
     * stored, a straight bridge of interpolated points is added to the list being switched into,
     * so each piece is closed across the cut. Points before the first match go to the second
     * returned contour.
     */
    public static MatOfPoint[] devideCountour(MatOfPoint contour, Point point1, Point point2) {
        MatOfPoint contour1 = new MatOfPoint();
        MatOfPoint contour2 = new MatOfPoint();
        List<Point> pointsOrdered = contour.toList();
        List<Point> pointsOrdered1 = new LinkedList<>();
        List<Point> pointsOrdered2 = new LinkedList<>();
        boolean contourRelay = false;
        short relayCount = 0;
        for (Point p : pointsOrdered) {
            if (p.equals(point1) || p.equals(point2)) {
                if (relayCount < 2) {
                    contourRelay = !contourRelay;
                    relayCount++;

                    if (p.equals(point1)) addMiddlePoints((contourRelay) ? pointsOrdered1 : pointsOrdered2, point1, point2);
                    else addMiddlePoints((contourRelay) ? pointsOrdered1 : pointsOrdered2, point2, point1);
                }
            }
            if (contourRelay) pointsOrdered1.add(p);
            else pointsOrdered2.add(p);
        }
        contour1.fromList(pointsOrdered1);
        contour2.fromList(pointsOrdered2);
        return new MatOfPoint[]{contour1, contour2};
    }

    public static void addMiddlePoints(List<Point> pointsOrdered, Point point1, Point point2) {
        // The cast applies to the distance before doubling, giving points about half a pixel
        // apart. A distance of 5 gives 10 steps of 0.1; a distance below 1 gives no points.
        int steps = (int) GeometricFunctions.distance(point1, point2) * 2;
        double step = 1.0/steps;
        for (int i = 0; i < steps; i++) {
            double alfa = step * i;
            // At alfa 0 this is `point2`, and it moves toward `point1` as alfa grows, so points
            // run from `point2` to `point1`. Endpoints and points already in the list are skipped.
            Point midPoint = new Point((point1.x*alfa + point2.x*(1.0 - alfa)), (point1.y*alfa + point2.y*(1.0 - alfa)));
            if (!pointsOrdered.contains(midPoint) && !midPoint.equals(point1) && !midPoint.equals(point2))
                pointsOrdered.add(midPoint);
        }
    }

    public static MatOfPoint cutOfStem(MatOfPoint contour) {
        MatOfPoint[] stemAndContour = null;
        Point[] pointsOfContour = contour.toArray();
        double areaOfpart1, areaOfpart2;
        // Candidate pairs are sampled sparsely: starts every 50 points, ends every 30 points up to
        // a fifth of the contour ahead.
        for (int i = 0; i < pointsOfContour.length; i+=50) {
            for (int j = i + 1; j < pointsOfContour.length && j < i + pointsOfContour.length / 5; j+=30) {
                double minDistance = GeometricFunctions.distance(pointsOfContour[i], pointsOfContour[j]);
                double minLengthOfAllContouer = getMinContourDistance(pointsOfContour, i, j);
                // A pair counts as a neck when the straight gap is under 100 px, under a twelfth
                // of the shorter path along the contour, and that path exceeds `minStemLength`.
                // Example: gap 20 and path 400 gives 240 < 400, so it is cut.
                if (minDistance*12 < minLengthOfAllContouer &&
                    minLengthOfAllContouer > minStemLength && minDistance < 100) {
                    stemAndContour = devideCountour(new MatOfPoint(pointsOfContour), pointsOfContour[i], pointsOfContour[j]);
                    areaOfpart1 = Imgproc.contourArea(stemAndContour[0]);
                    areaOfpart2 = Imgproc.contourArea(stemAndContour[1]);
                    // Only the larger-area piece is kept and scanning continues on it. The loop
                    // bounds read the new array length, and `j` restarts near `i`.
                    if (areaOfpart1 > areaOfpart2) pointsOfContour = stemAndContour[0].toArray();
                    else pointsOfContour = stemAndContour[1].toArray();
                    j = i + 1;
                }
            }
        }

        MatOfPoint cuttedCounter = new MatOfPoint();
        cuttedCounter.fromArray(pointsOfContour);
        return cuttedCounter;
    }

    /**
     * Returns the shorter of the two arc lengths between indices `p1` and `p2`, summing
     * vertex-to-vertex distances forward and then backward with wrap-around. For a unit square
     * with vertices 0–3, indices 0 and 1 give forward 1 and backward 3, so the result is 1.
     */
    public static double getMinContourDistance(Point[] contour, int p1, int p2) {
        if (p1 == p2) return 0;
        double distance1 = 0;
        int previousPoint = p1;
        int currentPoint = p1 + 1;
        while (true) {
            if (currentPoint == contour.length) currentPoint = 0;
            distance1 += GeometricFunctions.distance(contour[previousPoint], contour[currentPoint]);
            previousPoint = currentPoint;
            if (currentPoint == p2) {
                // Нашли ветку дистанции 1, запустимся в другую сторону
                double distance2 = 0;
                previousPoint = p1;
                currentPoint = p1 - 1;
                while (true) {
                    if (currentPoint == -1) {
                        currentPoint = contour.length - 1;
                        previousPoint = 0;
                    }
                    distance2 += GeometricFunctions.distance(contour[previousPoint], contour[currentPoint]);
                    previousPoint = currentPoint;
                    if (currentPoint == p2)
                        return ((distance1 < distance2) ? distance1 : distance2);
                    currentPoint--;
                }
            }
            currentPoint++;
        }
    }

    /**
     * Ties keep the earliest contour, because only a strictly larger area replaces the current
     * best.
     */
    public static MatOfPoint getMaxAreaContour(List<MatOfPoint> contours) {
        // Нахождение площади контуров и запись её для наибольшего
        if (contours == null || contours.size() == 0) return null;
        double cArea, mha;
        mha = Imgproc.contourArea(contours.get(0));
        MatOfPoint maxArea = contours.get(0);
        for (MatOfPoint mop : contours) {
            cArea = Imgproc.contourArea(mop);
            if (cArea > mha) { mha = cArea; maxArea = mop; }
        }
        return maxArea;
    }

    /**
     * Largest angle, in degrees, a child's main axis may turn from its parent's before splitting
     * along the current axis stops.
     */
    private static short maxAdmissibleAngle = 25; // degree

    /**
     * Returns the leaf segments in depth-first order. A segment is returned unchanged when depth
     * reaches 0 or it splits into fewer than two parts. Only the first two parts are recursed
     * into, and if either turns more than `maxAdmissibleAngle`, both children recurse with
     * `divideByCurrentAxis` false.
     */
    public static List<Sigment> getSigments2(Sigment sigment, int maxDepth, boolean divideByCurrentAxis) {
        List<Sigment> pul = new LinkedList<>();
        if (maxDepth == 0) { pul.add(sigment); return pul; }
        Sigment[] divided = sigment.divideSigment(divideByCurrentAxis);
        // Если разделился на 1 или меньше сигментов
        if (divided.length < 2) { pul.add(sigment); return pul; }
        // Если ось дочернего сигмента слишком отклонилась, дальше по текущей оси не делим
        double angle = GeometricFunctions.absLineAngle(sigment.getMainAxis()[0], divided[0].getMainAxis()[0]);
        if (angle > maxAdmissibleAngle) {
            divideByCurrentAxis = false;
        }
        angle = GeometricFunctions.absLineAngle(sigment.getMainAxis()[0], divided[1].getMainAxis()[0]);
        if (angle > maxAdmissibleAngle) {
            divideByCurrentAxis = false;
        }
        List<Sigment> listOfChildren1 = getSigments2(divided[0], maxDepth - 1, divideByCurrentAxis);
        pul.addAll(listOfChildren1);
        List<Sigment> listOfChildren2 = getSigments2(divided[1], maxDepth - 1, divideByCurrentAxis);
        pul.addAll(listOfChildren2);
        return pul;
    }
    /**
     * @param contour input
     * @return an array with the two axes of the ellipse fitted to the contour, the larger first
     */
    public static double[] getLengthAndWidth(MatOfPoint contour) {
        MatOfPoint2f forFillEllipse = new MatOfPoint2f();
        contour.convertTo(forFillEllipse, CvType.CV_32FC2);
        // OpenCV's `fitEllipse` needs at least five points.
        RotatedRect enclEllipse = Imgproc.fitEllipse(forFillEllipse);
        Point[] verticesOfEllipse = new Point[4];
        enclEllipse.points(verticesOfEllipse);
        double length = 0, width = 0;
        // Vertices 0–1 and 1–2 of the rotated rectangle are adjacent sides, so these are the
        // ellipse's two full axis lengths.
        length = GeometricFunctions.distance(verticesOfEllipse[0], verticesOfEllipse[1]);
        width = GeometricFunctions.distance(verticesOfEllipse[1], verticesOfEllipse[2]);
        if (length < width) { // length всегда должна быть больше ширины
            double dd = length;
            length = width;
            width = dd;
        }
        return new double[]{length, width};
    }

    /**
     * @param contour
     * @return value (0.0f-1.0f)
     */
    public static double circularityIndex(MatOfPoint contour) {
        double area = Imgproc.contourArea(contour);
        MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
        double perimeter = Imgproc.arcLength(contour2f, true);
        // 4πA/P² is 1 for a circle and smaller for other shapes. A 10×10 square gives 400π/1600 ≈
        // 0.785.
        return 4*Math.PI*area / (perimeter*perimeter);
    }

    /**
     * Отношение площади контура к площади круга, диаметр которого равен большой оси
     * вписанного в контур эллипса
     */
    public static double roundness(MatOfPoint contour) {
        MatOfPoint2f forFillEllipse = new MatOfPoint2f();
        contour.convertTo(forFillEllipse, CvType.CV_32FC2);
        RotatedRect enclosingEllipse = Imgproc.fitEllipse(forFillEllipse);
        double majorAxis = Math.max(enclosingEllipse.size.height, enclosingEllipse.size.width);
        double area = Imgproc.contourArea(contour);
        // `fitEllipse` reports full axis lengths. An ellipse with axes 20 and 10 has area ≈157,
        // giving 4·157/(π·400) ≈ 0.5.
        return 4*area/(Math.PI*majorAxis*majorAxis);
    }


    public static double solidity(MatOfPoint contour) {
        // площадь
        double area = Imgproc.contourArea(contour);
        // выпуклая оболочка
        Point[] contourArr = contour.toArray();
        MatOfInt operatingSigmentOfHalli = new MatOfInt();
        // Without extra arguments `convexHull` returns indices into the contour, which the loop
        // below maps back to points.
        Imgproc.convexHull(contour, operatingSigmentOfHalli);
        int[] operatingSigmentOfHalliInt = operatingSigmentOfHalli.toArray();
         // восстановление точек оболочки по индексам
        Point[] operatingAccurateSigmentOfHalli = new Point[operatingSigmentOfHalliInt.length];
        for (int i = 0; i < operatingSigmentOfHalliInt.length; i++) {
            operatingAccurateSigmentOfHalli[i] = contourArr[operatingSigmentOfHalliInt[i]];
        }
        MatOfPoint2f wrapperForImgproc = new MatOfPoint2f(operatingAccurateSigmentOfHalli);
        MatOfPoint2f approxPoly = new MatOfPoint2f();
        // The very small epsilon keeps the hull essentially unchanged; the step mainly supplies a
        // contour for `contourArea`. The ratio is 1 for a convex shape and falls as concavities
        // grow.
        Imgproc.approxPolyDP(wrapperForImgproc, approxPoly, 0.001, true);
        double convexArea = Imgproc.contourArea(approxPoly);
        return area / convexArea;
    }

    public static double rugosity(MatOfPoint contour) {
        MatOfPoint2f convContour = new MatOfPoint2f(contour.toArray());
        double realCountourPerim = Imgproc.arcLength(convContour, true);
        MatOfInt convCont = new MatOfInt();
        Imgproc.convexHull(contour, convCont);
        double hullPerim = 0.0;
        int[] hullPointsArr = convCont.toArray();
        Point[] pointsOfContour = contour.toArray();
        // Sums the hull edges in hull order; the line after the loop adds the closing edge from
        // the last hull point back to the first. A convex contour gives a ratio of 1, and a ragged
        // edge makes it larger.
        for (int i = 0; i < hullPointsArr.length - 1; i++) {
            Point coincidentPart1 = pointsOfContour[hullPointsArr[i]];
            Point coincidentPart2 = pointsOfContour[hullPointsArr[i + 1]];
            hullPerim += GeometricFunctions.distance(coincidentPart1, coincidentPart2);
        }
        hullPerim += GeometricFunctions.distance(pointsOfContour[hullPointsArr[hullPointsArr.length - 1]], pointsOfContour[hullPointsArr[0]]);
        return realCountourPerim / hullPerim;
    }

    /**
     * Linear scan over every contour element, starting from the first. Ties keep the earlier
     * point, and the raw `[x, y]` array read from the Mat is returned.
     */
    public static double[] getClosestPoint(MatOfPoint contour, double[] point) {
        double possibleClosestDistance;
        double[] closestPoint = contour.get(0, 0);
        double minDistance = GeometricFunctions.euclideanDistance(closestPoint, point);

        for (int i = 0; i<contour.rows(); i++) {
            for (int j = 0; j< contour.cols(); j++) {
                double[] pointOfContour = contour.get(i, j);
                possibleClosestDistance = GeometricFunctions.euclideanDistance(pointOfContour, point);
                if (possibleClosestDistance < minDistance) {
                    closestPoint = pointOfContour;
                    minDistance = possibleClosestDistance;
                }
            }
        }
        return closestPoint;
    }

    /**
     * Same scan as the array version, but it takes and returns a `Point`.
     */
    public static Point getClosestPoint(MatOfPoint contour, Point point) {
        double possibleClosestDistance;
        double[] closestPoint = contour.get(0, 0);
        double minDistance = GeometricFunctions.distance(point, closestPoint);

        for (int i = 0; i<contour.rows(); i++) {
            for (int j = 0; j< contour.cols(); j++) {
                double[] pointOfContour = contour.get(i, j);
                possibleClosestDistance = GeometricFunctions.distance(point, pointOfContour);
                if (possibleClosestDistance < minDistance) {
                    closestPoint = pointOfContour;
                    minDistance = possibleClosestDistance;
                }
            }
        }
        return new Point(closestPoint[0], closestPoint[1]);
    }

    /**
     * Отношение радиуса минимальной описанной окружности к радиусу максимальной вписанной
     */
    public static double maxInscribedMinCircumscribedCirclesDiametersRatio(MatOfPoint contour) {
        Point center = new Point();
        float[] radius = new float[1];
        MatOfPoint2f contour2f = new MatOfPoint2f();
        contour.convertTo(contour2f, CvType.CV_32FC2);
        Imgproc.minEnclosingCircle(contour2f, center, radius);

        Circle cc = getMaxInscribedCircle(contour);
        double inscribedRadius = cc.radius();
        // A circle gives about 1. A 20×10 rectangle gives about 11.18 / 5 ≈ 2.24.
        return radius[0] / inscribedRadius;
    }

    public static Circle getMinCircumscribedCircle(MatOfPoint contour) {
        Point center = new Point();
        float[] R = new float[1];
        MatOfPoint2f contour2f = new MatOfPoint2f();
        contour.convertTo(contour2f, CvType.CV_32FC2);
        Imgproc.minEnclosingCircle(contour2f, center, R);
        return new Circle(center, R[0]);
    }

    public static Circle getMaxInscribedCircle(MatOfPoint contour) {
        Rect rect = Imgproc.boundingRect(contour);
        // контур рисуется в абсолютных координатах, поэтому маска должна их вмещать
        Mat imprint = Mat.zeros(rect.y + rect.height, rect.x + rect.width, CvType.CV_8UC1);
        Imgproc.drawContours(imprint, Arrays.asList(contour), -1, new Scalar(255), -1);
        Circle circle = getInscribedCircle(contour, imprint);
        imprint.release();
        return circle;
    }

    /**
     * imprint must be 8-bit, with the shape nonzero. The transform is the precise L2 one. Its
     * maximum marks the point farthest from the background.
     */
    public static Circle getInscribedCircle(MatOfPoint contour, Mat imprint) {
        Mat distanceToWhiteSegments = new Mat();
        // Each foreground pixel gets its L2 distance to the nearest zero pixel, so the maximum
        // sits at the point deepest inside the shape.
        Imgproc.distanceTransform(imprint, distanceToWhiteSegments, Imgproc.CV_DIST_L2, Imgproc.DIST_MASK_PRECISE);
        Core.MinMaxLocResult locAndrValues = Core.minMaxLoc(distanceToWhiteSegments);
        distanceToWhiteSegments.release();
        Point center = locAndrValues.maxLoc;
        // The radius is the distance to the nearest contour vertex, not the transform's maximum
        // value; the transform supplies only the centre.
        Point closestPoint = ContourFunctions.getClosestPoint(contour, center);
        double R = GeometricFunctions.distance(closestPoint, center);
        return new Circle(center, R);
    }
}
