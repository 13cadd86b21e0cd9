package ru.norvavik.earrecognizer.main;

import org.opencv.core.Scalar;

/**
 * 
 * @ClassName: MarkingColors 
 * @Description: This class defines colors for marking images.
 *
 */
public class MarkingColors {

	/**
	 * Public non-final statics: reassigning one changes marking colours everywhere. With BGR
	 * order, ColorChecker is blue and awns are red.
	 */
	public static Scalar backgroundColor = new Scalar(0, 0, 0);
	public static Scalar ColorCheckerColor = new Scalar(255, 0, 0);
	public static Scalar earColor = new Scalar(0, 255, 0);
	public static Scalar awnsColor = new Scalar(0, 0, 255);	
}
