/*
 * Mutable pixel position: i is the row, j the column.
 */
package ru.norvavik.earrecognizer.awns;

class IntPoint {
	public int i;
	public int j;
	
	IntPoint(int i, int j) {
		this.i = i;
		this.j = j;
	}
}
