package smirnov.colormetric;

import java.awt.Color;

/**
 * Interface for color metrical system.
 */
public interface ColorMetric {
	/**
	 * Get distance between colors <b>left</b>
	 * and <b>right</b> in terms of this metric
	 * 
	 * @param left		left color
	 * @param right		right color
	 * @return			distance between colors
	 */
	double calculate(Color left, Color right);
}
