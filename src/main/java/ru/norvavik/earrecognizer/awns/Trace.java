/*
 * Per-marker state for one peeling trace: its start pixel, a unit-step inward direction, and
 * active and closed flags that the recognizer sets and reads each pass.
 */
package ru.norvavik.earrecognizer.awns;

import ru.norvavik.earrecognizer.obj.Vector;
import ru.norvavik.util.Pair;

class Trace {
	private IntPoint startPoint;
	private Vector traceDirection;
	private boolean active = false;
	private boolean closed = false;
	Pair<IntPoint, Integer>[] neiborsOfStartPoint;
	
	/**
	 * Each non-background neighbour, in allNeighbors order, adds its (column, row) offset, and
	 * each sum is reduced to its sign. With E, SE, S, SW and W filled, x = 0 and y = 3, giving
	 * (0,1).
	 */
	Trace(IntPoint startPoint, Pair<IntPoint, Integer>[] neibors) {
		this.startPoint = startPoint;
		this.neiborsOfStartPoint = neibors;
		
		float x = 0;
		float y = 0;
		if(neibors[0].getRight() != 0) { x += -1; y += -1; }
		if(neibors[1].getRight() != 0) { y += -1; }
		if(neibors[2].getRight() != 0) { x += 1; y += -1; }
		if(neibors[3].getRight() != 0) { x += 1; }
		if(neibors[4].getRight() != 0) { x += 1; y += 1; }
		if(neibors[5].getRight() != 0) { y += 1; }
		if(neibors[6].getRight() != 0) { x += -1; y += 1; }
		if(neibors[7].getRight() != 0) { x += -1; }
		
		traceDirection = new Vector(x!=0 ? x/Math.abs(x) : 0, y!=0 ? y/Math.abs(y) : y);
	}
	
	/**
	 * @return {@code IntPoint}
	 */
	public IntPoint getStartPoint() {
		return this.startPoint;
	}
	
	public Vector getTraceDirection() {
		return this.traceDirection;
	}
	
	public void setActive() {
		this.active = true;
	}
	
	public boolean isActive() {
		return this.active;
	}
	
	public void flushActive() {
		this.active = false;
	}
	
	public boolean isClosed() {
		return this.closed;
	}

	public void setClosed() {
		this.closed = true;
	}
}
