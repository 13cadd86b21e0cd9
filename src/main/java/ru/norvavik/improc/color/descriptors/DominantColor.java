/*
 * Holds one dominant colour: its channel values, share and variance, kept in public fields.
 */
package ru.norvavik.improc.color.descriptors;

public class DominantColor {
	public double[] color;
	public double persent;
	public double variance;
	
	public DominantColor(double[] color, double persent, double variance) {
		this.color = color;
		this.persent = persent;
		this.variance = variance;
	}
	
	@Override
	public String toString() {
		// Reads color[0..2], so the array needs at least three entries.
		return color[0]+", "+color[1]+", "+color[2]+", "+persent+", "+variance;
	}
	
	public String toTsvCsvString(String sep) {
		return color[0]+sep+color[1]+sep+color[2]+sep+persent+sep+variance;
	}
	
}
