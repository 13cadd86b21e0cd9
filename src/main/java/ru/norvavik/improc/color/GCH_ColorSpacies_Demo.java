/*
 * Empty entry point: main takes arguments and returns without doing anything.
 */
package ru.norvavik.improc.color;

public class GCH_ColorSpacies_Demo {
	
	public static void main(String[] args) {
	}

}
