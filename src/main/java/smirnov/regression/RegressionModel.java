package smirnov.regression;

import java.nio.DoubleBuffer;
import java.util.List;

/**
 * Regression model
 */
public interface RegressionModel {
	/**
	 * Train model. <b>source</b> and <b>target</b> sets
	 * must be ordered and must have equal cardinality
	 * 
	 * @param source	source points list
	 * @param target	target points list
	 */
	void train(List<DoubleBuffer> source, List<DoubleBuffer> target);
	
	/**
	 * Computes deviation between original <b>source</b> elements
	 * and theirs transformation to <b>target</b> elements
	 * 
	 * @param source		source element
	 * @param target		result element of <b>source</b> transformation
	 * @return				deviation between elements
	 */
	double getTransformationDeviance(List<DoubleBuffer> source, List<DoubleBuffer> target);
	
	/**
	 * Calibrates model elements, so the average deviation would be droped down.
	 * For example, for affine transformation it meaned as a linear correction 
	 * of transformation vector computed by train, so its deviation become less.
	 * For nonlinear model this method usually useless due to nonuniform. 
	 * 
	 * @param coord		coordinate to calibrate
	 */
	void calibrate(DoubleBuffer coord);
	
	/**
	 * Gets model name
	 * 
	 * @return		model name
	 */
	String getName();
}
