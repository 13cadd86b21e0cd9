package ru.norvavik.recognition.functions;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

import ru.norvavik.earrecognizer.obj.Vector;
import ru.norvavik.util.Pair;

/**
 * Static 2D geometry helpers over OpenCV points and Vector segments. Several methods share the
 * line coefficients A = y1 - y2, B = x2 - x1, C = x1*y2 - x2*y1.
 */
public class GeometricFunctions {

    /**
     * Euclidean distance between two points with double[] coordinates.
     *
     * @param p1 point with ((x1, x2, ..., xn)) coordinates
     * @param p2 point with ((y1, y2, ..., yn)) coordinates
     * @return Euclidean distance between points
     */
    public static double euclideanDistance(double[] p1, double[] p2) {
        double sum = 0d;
        // Both arrays must have the same length. The bound follows the longer one, so a shorter
        // array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < p1.length || i < p2.length; i++) {
            sum += Math.pow(p1[i] - p2[i], 2);
        }
        return Math.sqrt(sum);
    }

    /**
     * Distance between two points.
     *
     * @param p1 point with (x1, y1) coordinates
     * @param p2 point with (x2, y2) coordinates
     * @return distance between points P1 and P2
     */
    public static double distance(Point p1, Point p2) {
        double dx = Math.abs(p1.x - p2.x);
        double dy = Math.abs(p1.y - p2.y);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance between two points.
     *
     * @param p1 point P1 with (x1, y1) coordinates
     * @param p2 point P2 with (x2, y2) coordinates
     * @return distance between points P1 and P2
     */
    public static double distance(Point p1, double[] p2) {
        double dx = Math.abs(p1.x - p2[0]);
        double dy = Math.abs(p1.y - p2[1]);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance between point and line.
     *
     * @param p point with (x, y) coordinates
     * @param line line, which have points A and B
     * @return distance between point P and line AB
     */
    public static double distance(Point p, Vector line) {
        // Point-to-line distance: the cross product of AB and AP divided by line.length(). For the
        // line (0,0)-(2,0) and the point (1,3) this gives |0*1 - 2*3 + 0 - 0| / 2 = 3. A
        // zero-length line divides by zero and gives NaN or infinity, which is why callers skip
        // non-finite distances.
        return Math.abs((line.y2() - line.y1()) * p.x - (line.x2() - line.x1())
                * p.y + line.x2() * line.y1() - line.y2() * line.x1()) / line.length();
    }

    /**
     * position of a point relative to the vector
     *
     * @return position of point relative to the vector. The sign of the result
     * shows on which side of the vector the point lies.
     */
    public static double position(Point point, Vector vector) {
        // Line equation A*x + B*y + C with A = y1 - y2, B = x2 - x1, C = x1*y2 - x2*y1. It is zero
        // on the line and takes opposite signs on each side. For the vector (0,0)->(1,0), the
        // point (0,1) gives 1 and (0,-1) gives -1. The value is not divided by the length, so its
        // size is not a distance.
        return (vector.y1() - vector.y2()) * point.x + (vector.x2()
                - vector.x1()) * point.y + (vector.x1() * vector.y2() - vector.x2() * vector.y1());
    }

    /**
     * Length of a given vector
     *
     * @return length of a vector
     */
    public static double length(Vector vector) {
        double dx = Math.abs(vector.x1() - vector.x2());
        double dy = Math.abs(vector.y1() - vector.y2());
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns middle point between two given points
     *
     * @param p1 point P1
     * @param p2 point P2
     * @return middle point between two given points P1 and P2
     */
    public static Point getMiddlePoint(Point p1, Point p2) {
        return new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    /**
     * @return coordinates of mass center of given contour object
     */
    public static double[] getMassCenter(MatOfPoint contour) {
        double[] massCenter = new double[2];
        massCenter[0] = 0;
        massCenter[1] = 0;
        int count = 0;
        for (int i = 0; i < contour.rows(); i++) {
            for (int j = 0; j < contour.cols(); j++) {
                double[] point = contour.get(i, j);
                massCenter[0] += point[0];
                massCenter[1] += point[1];
                count++;
            }
        }
        // An empty contour leaves count at 0, so both coordinates become 0.0/0 = NaN.
        massCenter[0] /= count;
        massCenter[1] /= count;
        return massCenter;
    }

    /**
     * @return main components of given contour
     */
    public static Vector[] getMainComponents(MatOfPoint contour) {
        double[] massCenter = getMassCenter(contour);

        //начальная ось: от центра масс к первой точке контура
        Vector minAxis = new Vector(massCenter[0], massCenter[1],
                contour.get(0, 0)[0], contour.get(0, 0)[1]),
                potentialAxis;
        double A, B, C;

        double inertionMoment[], minInertionMoment[] = new double[2];
        // Squaring MAX_VALUE overflows to infinity, so the first finite moment always replaces
        // this start value.
        minInertionMoment[0] = Double.MAX_VALUE;
        minInertionMoment[1] = Double.MAX_VALUE;

        double d, point[];
        //получаем очередную главную компоненту
        for (int i = 0; i < contour.rows(); i++) {
            for (int j = 0; j < contour.cols(); j++) {
                // Each candidate axis runs from the mass center through one contour point. The
                // moment is then summed over all points, O(n²) overall.
                potentialAxis = new Vector(massCenter[0], massCenter[1],
                        contour.get(i, j)[0], contour.get(i, j)[1]);
                //получаем коэффиценты прямой, на которой лежит очередная компонента
                A = potentialAxis.y1() - potentialAxis.y2();
                B = potentialAxis.x2() - potentialAxis.x1();
                C = potentialAxis.x1() * potentialAxis.y2() - potentialAxis.x2() * potentialAxis.y1();

                inertionMoment = new double[2];
                //суммируем момент инерции по всем точкам контура
                for (int ii = 0; ii < contour.rows(); ii++) {
                    for (int jj = 0; jj < contour.cols(); jj++) {
                        //получаем координаты очередной точки контура
                        point = contour.get(ii, jj);
                        //расстояние от каждой точки до этой оси
                        d = Math.abs(A * point[0] + B * point[1] + C)
                                / Math.sqrt(A * A + B * B);
                        // The moment of inertia about the axis is the sum of squared distances,
                        // which does not depend on where the contour lies. The second entry
                        // stays 0.
                        inertionMoment[0] += d * d;
                    }
                }
                // Candidates are compared by the magnitude of the moment vector. If a
                // contour point coincides with the mass center, A and B are both 0 and the moment
                // is NaN. The comparison is then false, so that axis is never chosen.
                if (Math.sqrt(inertionMoment[0] * inertionMoment[0]
                        + inertionMoment[1] * inertionMoment[1]) < Math.sqrt(minInertionMoment[0] * minInertionMoment[0]
                        + minInertionMoment[1] * minInertionMoment[1])) {
                    minAxis = potentialAxis;
                    minInertionMoment[0] = inertionMoment[0];
                    minInertionMoment[1] = inertionMoment[1];
                }
            }
        }

        // The second axis starts at the same origin and is offset by (y(), -x()), which is (x(),
        // y()) turned a quarter turn.
        return new Vector[]{minAxis, new Vector(minAxis.x1(), minAxis.y1(),
                    minAxis.x1() + minAxis.y(), minAxis.y1() - minAxis.x())};
    }

    /**
     * Searches for maximally distant points in an array of points
     *
     * @param pointArr array of "Point" objects
     * @return two points, that have maximal distance between them
     */
    public static Point[] findMaxDistantPoints(Point[] pointArr) {
        Point maxP1 = pointArr[0];
        Point maxP2 = pointArr[0];
        double maxDistance = 0d;
        // Every ordered pair is checked, O(n²). The strict > keeps the first pair found on ties. A
        // single point is returned twice, and an empty array throws.
        for (Point p1 : pointArr) {
            for (Point p2 : pointArr) {
                if (GeometricFunctions.distance(p1, p2) > maxDistance) {
                    maxP1 = p1;
                    maxP2 = p2;
                    maxDistance = GeometricFunctions.distance(p1, p2);
                }
            }
        }
        return new Point[]{maxP1, maxP2};
    }

    /**
     * For each side of normal, returns the point nearest to line. The result is {left, right}, and
     * a side with no usable point yields null.
     */
    public static Point[] getLeftAndRightPointsThatLayOnGivenLine(List<Point> listOfPoints, Vector line, Vector normal) {
        Pair<Point, Double> rightPoint = null, leftPoint = null;

        for (Point point : listOfPoints) {
            double fromPointToLineDistance = distance(point, line),
                    position = position(point, normal);

            // Non-finite distances, which come from a zero-length line, are skipped.
            if (Double.isNaN(fromPointToLineDistance) || !Double.isFinite(fromPointToLineDistance)) {
                continue;
            }

            // A position of 0 or less is the right side, the same rule as the section search.
            if (position <= 0) {
                if (rightPoint == null) {
                    rightPoint = new Pair<Point, Double>(point, fromPointToLineDistance);
                    continue;
                }
                if (fromPointToLineDistance < rightPoint.getRight()) {
                    rightPoint = new Pair<Point, Double>(point, fromPointToLineDistance);
                }
            } else {
                if (leftPoint == null) {
                    leftPoint = new Pair<Point, Double>(point, fromPointToLineDistance);
                    continue;
                }
                if (fromPointToLineDistance < leftPoint.getRight()) {
                    leftPoint = new Pair<Point, Double>(point, fromPointToLineDistance);
                }
            }
        }

        return new Point[]{leftPoint != null ? leftPoint.getLeft() : null,
            rightPoint != null ? rightPoint.getLeft() : null};
    }

    public static Point[] getLeftAndRightSectionPoint(List<Point> listOfPoints, Vector line, Vector normal) {
        // Only points closer than 1 unit to the line take part.
        double allowance = 1;
        Point[] points = getMostDistantLeftAndRightPointsThatLayOnGivenLine(listOfPoints, line, normal, allowance);

        if (points[0] == null && points[1] == null) {
            return points;
        } else if (points[0] == null) {
            points[0] = getMostDistantLeftAndRightPointsThatLayOnGivenLine(listOfPoints, line,
                    new Vector(points[1].x, points[1].y, points[1].x + normal.x(), points[1].y + normal.y()), allowance)[0];
        } else if (points[1] == null) {
            points[1] = getMostDistantLeftAndRightPointsThatLayOnGivenLine(listOfPoints, line,
                    new Vector(points[0].x, points[0].y, points[0].x + normal.x(), points[0].y + normal.y()), allowance)[1];
        }

        return points;
    }

    private static Point[] getMostDistantLeftAndRightPointsThatLayOnGivenLine(List<Point> listOfPoints, Vector line, Vector normal, double allowance) {
        Comparator<Pair<Point, Double>> comparator = new Comparator<Pair<Point, Double>>() {
            @Override
            public int compare(Pair<Point, Double> o1, Pair<Point, Double> o2) {
                if (o1.getRight() == o2.getRight()) {
                    return 0;
                }

                if (o1.getRight() > o2.getRight()) {
                    return 1;
                }

                return -1;
            }
        };

        // Both sets are ordered by ascending distance to the line, so the loops below visit the
        // nearest points first.
        TreeSet<Pair<Point, Double>> leftPoints = new TreeSet<>(comparator),
                rightPoints = new TreeSet<>(comparator);

        for (Point point : listOfPoints) {
            double closenessToLine = distance(point, line),
                    position = position(point, normal);

            if (Double.isNaN(closenessToLine) || !Double.isFinite(closenessToLine)) {
                continue;
            }

            // A position of 0 or less counts as right, so points lying on the normal go to the
            // right set. Only points strictly closer than allowance are kept.
            if (position <= 0) {
                if (closenessToLine < allowance) {
                    rightPoints.add(new Pair<Point, Double>(point, closenessToLine));
                }
            } else {
                if (closenessToLine < allowance) {
                    leftPoints.add(new Pair<Point, Double>(point, closenessToLine));
                }
            }
        }

        // рассматриваются только первые ближайшие к прямой точки с каждой стороны
        int firstOf = 10;

        // From up to firstOf points nearest the line, this keeps the one with the largest
        // |position| relative to normal. The same formula is used for the right side below.
        Point leftPoint = null;
        double leftDeflection = 0;
        int l = 0;
        for (Pair<Point, Double> pair : leftPoints) {
            double deflection = Math.abs((normal.y1() - normal.y2()) * pair.getLeft().x
                    + (normal.x2() - normal.x1()) * pair.getLeft().y
                    + (normal.x1() * normal.y2() - normal.x2() * normal.y1()));

            if (leftPoint == null) {
                leftDeflection = deflection;
                leftPoint = pair.getLeft();
            } else if (deflection > leftDeflection) {
                leftDeflection = deflection;
                leftPoint = pair.getLeft();
            }

            l++;
            if (l >= firstOf) {
                break;
            }
        }

        Point rightPoint = null;
        double rightDeflection = 0;
        int r = 0;
        for (Pair<Point, Double> pair : rightPoints) {
            double deflection = Math.abs((normal.y1() - normal.y2()) * pair.getLeft().x
                    + (normal.x2() - normal.x1()) * pair.getLeft().y
                    + (normal.x1() * normal.y2() - normal.x2() * normal.y1()));

            if (rightPoint == null) {
                rightDeflection = deflection;
                rightPoint = pair.getLeft();
            } else if (deflection > rightDeflection) {
                rightDeflection = deflection;
                rightPoint = pair.getLeft();
            }

            r++;
            if (r >= firstOf) {
                break;
            }
        }

        return new Point[]{leftPoint, rightPoint};
    }

    public static Point[] getTwoMostDistantPointThatLayOnGivenLine(List<Point> listOfPoints, Vector line) {
        // The score is the sum of both points' distances to the line plus 2500 / dist². A
        // separation of 50 adds 1 and a separation of 100 adds 0.25, so farther-apart pairs are
        // favoured. Coincident points give 2500 / 0.0 = infinity and are never chosen.
        final long DISTANCE_IMPACT = 50 * 50;

        // The first two list entries seed the best pair, so the list needs at least two points.
        Point bestFirst = listOfPoints.get(0),
                bestSecond = listOfPoints.get(1);

        double closenessToLine1 = distance(bestFirst, line),
                closenessToLine2 = distance(bestSecond, line),
                startDist = distance(bestFirst, bestSecond),
                minM = closenessToLine1 + closenessToLine2 + DISTANCE_IMPACT / (startDist * startDist);

        for (int i = 0; i < listOfPoints.size(); i++) {
            for (int j = i + 1; j < listOfPoints.size(); j++) {
                Point curFirst = listOfPoints.get(i),
                        curSecond = listOfPoints.get(j);
                double curDist = distance(curFirst, curSecond);

                closenessToLine1 = distance(curFirst, line);
                closenessToLine2 = distance(curSecond, line);

                if (Double.isNaN(closenessToLine1) || !Double.isFinite(closenessToLine1)) {
                    continue;
                } else if (Double.isNaN(closenessToLine2) || !Double.isFinite(closenessToLine2)) {
                    continue;
                }

                double m = closenessToLine1 + closenessToLine2 + DISTANCE_IMPACT / (curDist * curDist);

                if (m < minM) {
                    bestFirst = curFirst;
                    bestSecond = curSecond;

                    minM = m;
                }
            }
        }

        return new Point[]{bestFirst, bestSecond};
    }

    public static Vector normalize(Vector vector) {
        double length = length(vector),
                newX = vector.x() / length,
                newY = vector.y() / length;

        // Keeps the start point and places the end one unit along the direction. A zero-length
        // vector gives NaN coordinates.
        return new Vector(vector.x1(), vector.y1(), vector.x1() + newX, vector.y1() + newY);
    }

    public static double angle(Vector vect1, Vector vect2) {
        // The result is in degrees, 0..180. A rounding error that pushes the cosine past 1 makes
        // acos return NaN.
        return Math.acos((vect1.x() * vect2.x() + vect1.y() * vect2.y())
                / (vect1.length() * vect2.length()))
                * 180d / Math.PI;
    }

    public static double absLineAngle(Vector vect1, Vector vect2) {
        double val = Math.abs(Math.acos((vect1.x() * vect2.x() + vect1.y() * vect2.y())
                / (vect1.length() * vect2.length()))
                * 180d / Math.PI);

        // Folds the angle to 0..90 so that line direction does not matter; 120 becomes 60.
        return val < 90 ? val : 180 - val;
    }

    /**
     * Method to get an angle between two lines.
     *
     * @param line1 - coords of line1, stored in double[] - x1, y1, x2, y2
     * @param line2 - coords of line2, stored in double[] - x1, y1, x2, y2
     */
    public static double angle(double[] line1, double[] line2) {
        // A line has no direction, so the sign of the cosine is dropped and the result is within
        // 0..90: (0,0,1,1) and (0,0,-1,1) give 90.
        double vect1X = line1[0] - line1[2];
        double vect1Y = line1[1] - line1[3];
        double length1 = vectLenght(vect1X, vect1Y);

        double vect2X = line2[0] - line2[2];
        double vect2Y = line2[1] - line2[3];
        double length2 = vectLenght(vect2X, vect2Y);

        return Math.acos(Math.abs(vect1X * vect2X + vect1Y * vect2Y) / (length1 * length2)) * 180d / Math.PI;
    }

    /**
     * Method to get an angle between two vectors.
     *
     * @param vect1 - coords of vector1, stored in double[] - x1, y1, x2, y2
     * @param vect2 - coords of vector2, stored in double[] - x1, y1, x2, y2
     */
    public static double vectorAngle(double[] vect1, double[] vect2) {
        // Components keep their signs, so the result spans 0..180.
        double vect1X = vect1[2] - vect1[0];
        double vect1Y = vect1[3] - vect1[1];
        double length1 = vectLenght(vect1X, vect1Y);

        double vect2X = vect2[2] - vect2[0];
        double vect2Y = vect2[3] - vect2[1];
        double length2 = vectLenght(vect2X, vect2Y);

        return Math.acos((vect1X * vect2X + vect1Y * vect2Y) / (length1 * length2)) * 180d / Math.PI;
    }

    public static double vectLenght(double x, double y) {
        return (Math.sqrt(x * x + y * y));
    }

    public static Point[] getTopLeftAndBottomRight(List<Point> points) {
        // The maxima start at -1 and the minima at Integer.MAX_VALUE. An empty list returns
        // (2147483647, 2147483647) and (-1, -1).
        double minX = Integer.MAX_VALUE,
                minY = Integer.MAX_VALUE,
                maxX = -1,
                maxY = -1;

        for (Point point : points) {
            if (point.x < minX) {
                minX = point.x;
            }

            if (point.y < minY) {
                minY = point.y;
            }

            if (point.x > maxX) {
                maxX = point.x;
            }

            if (point.y > maxY) {
                maxY = point.y;
            }
        }

        return new Point[]{
            new Point(minX, minY),
            new Point(maxX, maxY)
        };
    }
}
