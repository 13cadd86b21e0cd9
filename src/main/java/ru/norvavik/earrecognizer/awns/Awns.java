/*
 * Holds the awn mask, the summed area of its contours, and that area as a fraction of the ear
 * area.
 */
package ru.norvavik.earrecognizer.awns;

import org.opencv.core.Mat;

public class Awns {
	
	private Mat mask;
	private double awnsValume;
	private double awnsPercent;
	
	public Awns(Mat mask, double awnsValume, double awnsPercent) {
		super();
		this.mask = mask;
		this.awnsValume = awnsValume;
		this.awnsPercent = awnsPercent;
	}

	public Mat getMask() {
		return mask;
	}
	
	public double getAwnsValume() {
		return awnsValume;
	}

	public double getAwnsPercent() {
		return awnsPercent;
	}

}
