/*
 * Models one contour segment with its axis vectors, its mass center and a stem line that runs from
 * its lower end (point1, larger y) to its upper end (point2, smaller y). The constructors derive
 * the axes and the stem line from the contour through GeometricFunctions. divideSigment cuts the
 * contour along a cross line and returns two halves whose stem lines meet at the cut's midpoint,
 * while the halves keep the parent's outer bounds. setUpNeighbor and setDownNeighbor later join
 * adjacent segments by moving the touching stem-line ends to a shared midpoint, so getLength
 * reflects these moves.
 */
package ru.norvavik.earrecognizer.obj;

import java.util.Arrays;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.recognition.functions.ContourFunctions;
import ru.norvavik.recognition.functions.GeometricFunctions;

public class Sigment {
	private MatOfPoint contour;
	private Vector[] mainAxis;
	private Point massCenter;
	/**
	 * Null until a cut in divideSigment assigns them; when set, the matching stem-line end is
	 * moved onto them.
	 */
	private Point upperBound = null;
	private Point downBound = null;
	private Vector stemLine;
	private Sigment upNeighbor;
	private Sigment downNeighbor;
	/**
	 * Set only by the two-argument constructor, so divideSigment(false) needs a segment built that
	 * way.
	 */
	private Vector[] parentAxis;

	public Sigment(MatOfPoint contour) {
		this.contour = contour;
		this.mainAxis = GeometricFunctions.getMainComponents(contour);
		double[] mc = GeometricFunctions.getMassCenter(contour);
		this.massCenter = new Point(mc[0], mc[1]);
		Point[] points = GeometricFunctions.getLeftAndRightPointsThatLayOnGivenLine(contour.toList(),
				mainAxis[0],
				mainAxis[1]);
		// The stem line is oriented so its first point has the larger y; if no two points are
		// found, the first main axis is used as is.
		if (points[0] != null && points[1] != null) {
			if (points[0].y > points[1].y) {
				this.stemLine = new Vector(points[0].x, points[0].y,
						points[1].x, points[1].y);
			} else {
				this.stemLine = new Vector(points[1].x, points[1].y,
						points[0].x, points[0].y);    
			}
		} else {
			stemLine = mainAxis[0];
		}
	}

	public Sigment(MatOfPoint contour, Vector[] parentAxis) {
		this.contour = contour;
		this.mainAxis = GeometricFunctions.getMainComponents(contour);
		this.parentAxis = parentAxis;
		double[] mc = GeometricFunctions.getMassCenter(contour);
		this.massCenter = new Point(mc[0], mc[1]);
		// Ends are searched along the parent's first axis rather than this contour's own, so
		// halves keep the parent's direction.
		Point[] points = GeometricFunctions.getTwoMostDistantPointThatLayOnGivenLine(contour.toList(),
				parentAxis[0]);
		if (points[0] != null && points[1] != null) {
			if (points[0].y > points[1].y) {
				this.stemLine = new Vector(points[0].x, points[0].y,
						points[1].x, points[1].y);
			} else {
				this.stemLine = new Vector(points[1].x, points[1].y,
						points[0].x, points[0].y);    
			}
		} else {
			// A copy, since divideSigment moves the ends of the halves' stem lines.
			stemLine = new Vector(mainAxis[0].x1(), mainAxis[0].y1(), mainAxis[0].x2(), mainAxis[0].y2());
		}
	}

	public MatOfPoint getContour() {
		return contour;
	}

	public Vector[] getMainAxis() {
		return mainAxis;
	}

	public Vector[] getParentAxis() {
		return parentAxis;
	}

	public Point getMassCenter() {
		return massCenter;
	}

	public Vector getStemLine() {
		return stemLine;
	}

	public Sigment getUpNeighbor() {
		return upNeighbor;
	}

	public Sigment getDownNeighbor() {
		return downNeighbor;
	}

	/**
	 * Measured between the stem line's current ends, so it changes after cuts or neighbors move
	 * them.
	 */
	public double getLength() {		
		return GeometricFunctions.distance(new Point(stemLine.x1(), stemLine.y1()),
				new Point(stemLine.x2(), stemLine.y2()));
	}

	/**
	 * Links the upper neighbor and makes the two stem lines meet: this line's point2 and the
	 * neighbor's point1 both move to their midpoint, e.g. (10,20) and (14,16) become (12,18); the
	 * neighbor is not linked back.
	 */
	public void setUpNeighbor(Sigment sigment) {
		this.upNeighbor = sigment;

		double newUpStemLinePointX = (this.stemLine.x2() + sigment.stemLine.x1()) / 2;
		double newUpStemLinePointY = (this.stemLine.y2() + sigment.stemLine.y1()) / 2;

		this.stemLine = new Vector(this.stemLine.x1(), this.stemLine.y1(),
				newUpStemLinePointX, newUpStemLinePointY);
		sigment.stemLine = new Vector(newUpStemLinePointX, newUpStemLinePointY,
				sigment.stemLine.x2(), sigment.stemLine.y2());
	}

	/**
	 * Mirror of setUpNeighbor: this line's point1 and the neighbor's point2 move to their
	 * midpoint.
	 */
	public void setDownNeighbor(Sigment sigment) {

		this.downNeighbor = sigment;

		double newDownStemLinePointX = (this.stemLine.x1() + sigment.stemLine.x2()) / 2;
		double newDownStemLinePointY = (this.stemLine.y1() + sigment.stemLine.y2()) / 2;

		this.stemLine = new Vector(newDownStemLinePointX, newDownStemLinePointY,
				this.stemLine.x2(), this.stemLine.y2());
		sigment.stemLine = new Vector(sigment.stemLine.x1(), sigment.stemLine.y1(),
				newDownStemLinePointX, newDownStemLinePointY);
	}

	/**
	 * Cuts along mainAxis[1] when byCurrentAxis is true, otherwise along a line through
	 * mainAxis[1]'s start in the direction of parentAxis[1]; returns a one-element array holding
	 * this segment when no two cut points are found.
	 */
	public Sigment[] divideSigment(boolean byCurrentAxis) {
		Vector line;
		if (byCurrentAxis) {
			line = this.mainAxis[1];
		} else {
			line = new Vector(
					mainAxis[1].x1(), 
					mainAxis[1].y1(),
					mainAxis[1].x1() + parentAxis[1].x(), 
					mainAxis[1].y1() + parentAxis[1].y());
		}

		List<Point> listOfPoints = this.contour.toList();
		Point[] points = GeometricFunctions.getTwoMostDistantPointThatLayOnGivenLine(listOfPoints, line);
		if (points[0] != null && points[1] != null) {
			MatOfPoint[] devided = ContourFunctions.devideCountour(this.contour, points[0], points[1]);

			// Midpoint of the cut, which becomes the shared stem-line end of both halves.
			Point center = new Point((points[0].x+points[1].x)/2, (points[0].y+points[1].y)/2);

			Sigment sigment1 = null;
			if (byCurrentAxis) {
				sigment1 = new Sigment(devided[0],
						new Vector[] {mainAxis[0], mainAxis[1] });
			} else {
				sigment1 = new Sigment(devided[0],
						new Vector[] {parentAxis[0], parentAxis[1]});
			}

			Sigment sigment2 = null;
			if (byCurrentAxis) {
				sigment2 = new Sigment(devided[1],
						new Vector[] {mainAxis[0], mainAxis[1] });
			} else {
				sigment2 = new Sigment(devided[1],
						new Vector[] {parentAxis[0], parentAxis[1]});
			}

			// The half whose mass center has the smaller y is taken as the upper one: it inherits
			// upperBound and gets the cut midpoint as its lower end, and the other half gets the
			// reverse.
			if (sigment1.getMassCenter().y < sigment2.getMassCenter().y) {
				if (this.upperBound != null) {
					sigment1.upperBound = upperBound;
					sigment1.stemLine.setPoint2(upperBound);
				}
				sigment1.downBound = center;
				sigment1.stemLine.setPoint1(center);

				if (this.downBound != null) {
					sigment2.downBound = downBound;
					sigment2.stemLine.setPoint1(downBound);
				}
				sigment2.upperBound = center;
				sigment2.stemLine.setPoint2(center);

			} else {
				if (this.upperBound != null) {
					sigment2.upperBound = upperBound;
					sigment2.stemLine.setPoint2(upperBound);
				}
				sigment2.downBound = center;
				sigment2.stemLine.setPoint1(center);

				if (this.downBound != null) {
					sigment1.downBound = downBound;
					sigment1.stemLine.setPoint1(downBound);
				}
				sigment1.upperBound = center;
				sigment1.stemLine.setPoint2(center);
			}

			return new Sigment[] { sigment1, sigment2 };
		} else {
			return new Sigment[] { this };
		}
	}

	/**
	 * Fits an ellipse to the contour and returns the half-axis from its center to the farther side
	 * midpoint of the fitted box, plus a perpendicular of half that length from the same center;
	 * OpenCV's fitEllipse needs at least five points.
	 */
	public Vector[] getEllipticalMainAxis() {
		MatOfPoint2f forFillEllipse = new MatOfPoint2f();

		this.contour.convertTo(forFillEllipse, CvType.CV_32FC2);

		RotatedRect rotatedRect = Imgproc.fitEllipse(forFillEllipse);

		Point[] points = new Point[4];
		rotatedRect.points(points);

		Point center = rotatedRect.center;

		Point[] middles = new Point[2];
		middles[0] = new Point((points[0].x+points[1].x)/2,(points[0].y+points[1].y)/2);
		middles[1] = new Point((points[1].x+points[2].x)/2,(points[1].y+points[2].y)/2);

		Vector[] newMainAxis = new Vector[2];

		// Corners 0-1 and 1-2 form adjacent sides, so the midpoint farther from the center marks
		// the major half-axis.
		if (GeometricFunctions.distance(center, middles[0]) > GeometricFunctions.distance(center, middles[1])) {
			newMainAxis[0] = new Vector(center.x, center.y, middles[0].x, middles[0].y);
		} else {
			newMainAxis[0] = new Vector(center.x, center.y, middles[1].x, middles[1].y);
		}

		// Uses direction (y/2, -x/2): a major axis (0,0)->(10,0) gives (0,0)->(0,-5).
		newMainAxis[1] = new Vector(newMainAxis[0].x1(), newMainAxis[0].y1(),
				newMainAxis[0].x1() + newMainAxis[0].y() / 2,
				newMainAxis[0].y1() - newMainAxis[0].x() / 2);

		return newMainAxis;
	}

	public void draw(Mat img, Scalar[] colors) {

		// Only colors[0] is used; -1 draws every contour in the one-element list.
		Imgproc.drawContours(img, Arrays.asList(contour), -1, colors[0], 2);
	}


}
