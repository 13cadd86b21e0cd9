/*
 * Checked exception that keeps its message in its own field, returned by the overridden
 * getMessage.
 */
package ru.norvavik.earrecognizer.obj;

public class EarRecognizerException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private String message;
	public EarRecognizerException(String message) {
		this.message = message;
	}
	@Override public String getMessage() {
		return message;
	}
	
}
