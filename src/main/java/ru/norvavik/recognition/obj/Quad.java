package ru.norvavik.recognition.obj;

import java.util.Arrays;
import java.util.Comparator;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.recognition.functions.GeometricFunctions;

/**
 * Quadrangle on an image, such as the outline of a ColorChecker. The corners may be given in any
 * order; they are kept clockwise from the top-left one, as seen on the image (y grows downward).
 */
public class Quad {

    private final Point tl, tr, br, bl;

    public Quad(Point p1, Point p2, Point p3, Point p4) {
        Point[] points = {p1, p2, p3, p4};
        final double cx = (p1.x + p2.x + p3.x + p4.x) / 4;
        final double cy = (p1.y + p2.y + p3.y + p4.y) / 4;
        // Ascending angle around the centre is clockwise on the image.
        Arrays.sort(points, Comparator.comparingDouble(p -> Math.atan2(p.y - cy, p.x - cx)));
        // The top-left corner is the one with the least x + y; the others follow it clockwise.
        int first = 0;
        for (int i = 1; i < 4; i++) {
            if (points[i].x + points[i].y < points[first].x + points[first].y) first = i;
        }
        tl = points[first];
        tr = points[(first + 1) % 4];
        br = points[(first + 2) % 4];
        bl = points[(first + 3) % 4];
    }

    public Point tl() {
        return tl;
    }

    public Point tr() {
        return tr;
    }

    public Point br() {
        return br;
    }

    public Point bl() {
        return bl;
    }

    /**
     * Warps the quad's region of img to an upright rectangle. Its width is the longer of the top
     * and bottom sides, its height the longer of the left and right sides.
     *
     * @param img image the quad lies on
     * @return new image of the region, tl at its top-left corner
     */
    public Mat getTransformedField(Mat img) {
        double width = Math.max(GeometricFunctions.distance(tl, tr), GeometricFunctions.distance(bl, br));
        double height = Math.max(GeometricFunctions.distance(tl, bl), GeometricFunctions.distance(tr, br));
        MatOfPoint2f src = new MatOfPoint2f(tl, tr, br, bl);
        MatOfPoint2f dst = new MatOfPoint2f(new Point(0, 0), new Point(width - 1, 0),
                new Point(width - 1, height - 1), new Point(0, height - 1));
        Mat transform = Imgproc.getPerspectiveTransform(src, dst);
        Mat field = new Mat();
        Imgproc.warpPerspective(img, field, transform, new Size(Math.round(width), Math.round(height)));
        transform.release();
        return field;
    }
}
