package ru.norvavik.earrecognizer.main;

/**
 * 
 * @ClassName: ExitStatus 
 * @Description: This class defines constants for exit codes. 
 *
 */
class ExitStatus {

	/**
	 * Exit code for a successful run.
	 */
	public static final int NORM = 0;

	/**
	 * Exit code when the run fails.
	 */
	public static final int ERROR = 1;
}
