package ru.norvavik.earrecognizer.main;

/**
 * 
 * @ClassName: Messages 
 * @Description:  This class stores constants for messages.
 *
 */
public class Messages {

	/**
	 * Printed for bad arguments; --out and -o both set the output directory.
	 */
	public static final String usage = 
			"Usage: program " 
					+ "[[--out outputDir] || [-o outputDir]] inputImage [inputImage...]"; 

}
