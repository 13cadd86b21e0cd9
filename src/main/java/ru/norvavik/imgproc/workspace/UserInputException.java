/*
 * Checked exception for bad command-line input. The message is kept in its own field and returned
 * by the overridden getMessage.
 */
package ru.norvavik.imgproc.workspace;

public class UserInputException extends Exception {
    
	private static final long serialVersionUID = 1L;
	
    private String message;

    public UserInputException(String msg) {
        this.message = msg;
    }
    
    @Override public String getMessage() {
        return this.message;
    }
}
