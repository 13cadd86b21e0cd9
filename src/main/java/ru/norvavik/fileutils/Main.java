/*
 * Holds an empty main method, so running this class does nothing.
 */
package ru.norvavik.fileutils;

import java.io.IOException;

public class Main {

	public static void main(String[] args) throws IOException {
	}

}
