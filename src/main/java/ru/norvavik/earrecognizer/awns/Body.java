/*
 * Holds the body mask, its largest contour, that contour's area, and the area as a fraction of the
 * ear area.
 */
package ru.norvavik.earrecognizer.awns;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

public class Body {
	
	private Mat mask;
	private MatOfPoint contour;
	/**
	 * -1 marks the area as not yet computed; getArea computes it once from the contour,
	 * independently of bodyValume.
	 */
	private double area = -1;
	private double bodyValume;
	private double bodyPercent;
	
	public Body(Mat mask, MatOfPoint contour, double bodyValume, double bodyPercent) {
		super();
		this.mask = mask;
		this.contour = contour;
		this.bodyValume = bodyValume;
		this.bodyPercent = bodyPercent;
	}

	public Mat getMask() {
		return mask;
	}
	
	public MatOfPoint getContour() {
		return contour;
	}
	
	public double getBodyValume() {
		return bodyValume;
	}

	public double getBodyPercent() {
		return bodyPercent;
	}
	
	public double getArea() {
		if(-1 == area) {
			area = Imgproc.contourArea(contour);
		}
		return area;
	}
}
