/*
 * Holds a 2-D vector as components x, y and, optionally, the start and end points it was built
 * from. Endpoint getters, and draw, which relies on them, need those points.
 */
package ru.norvavik.improc.geometry;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Vector {
	private Double x;
	private Double y;
	
	private Double x1;
	private Double y1;
	
	private Double x2;
	private Double y2;
	
	/**
	 * False when built from components alone; endpoint getters then throw instead of returning
	 * null.
	 */
	boolean coordinateAssigned = false;
	
	public Vector(double x, double y){
		this.x = x;
		this.y = y;
		
		coordinateAssigned = false;
	}
	
	public Vector(double x1, double y1, double x2, double y2){
		this.x1 = x1;
		this.y1 = y1;
		
		this.x2 = x2;
		this.y2 = y2;
		
		// Components are end minus start, so (1,1)-(4,5) gives (3,4) and a length of 5.
		x = x2 - x1;
		y = y2 - y1;
		
		coordinateAssigned = true;
	}

	public Double x(){
		return x;
	}
	
	public Double y(){
		return y;
	}
	
	public Double x1(){
		if(!coordinateAssigned) throw new RuntimeException("Coordinate not assigned");
		
		return x1;
	}
	
	public Double y1(){
		if(!coordinateAssigned) throw new RuntimeException("Coordinate not assigned");
		
		return y1;
	}
	
	public Double x2(){
		if(!coordinateAssigned) throw new RuntimeException("Coordinate not assigned");
		
		return x2;
	}		
	
	public Double y2(){
		if(!coordinateAssigned) throw new RuntimeException("Coordinate not assigned");
		
		return y2;
	}
	
	public void setPoint1(Point p1){
		this.coordinateAssigned = true;
		
		this.x1 = p1.x;
		this.y1 = p1.y;
		
		// Recomputed so x and y track the new endpoint.
		x = x2 - x1;
		y = y2 - y1;
	}
	
	public void setPoint2(Point p2){
		this.coordinateAssigned = true;
		
		this.x2 = p2.x;
		this.y2 = p2.y;
		
		x = x2 - x1;
		y = y2 - y1;
	}	
	
	public Double length(){
		return Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Draws a one-pixel-thick segment from start to end.
	 */
	public void draw(Mat img, Scalar color){
		Imgproc.line(img, 
				new Point(x1(), y1()), 
				new Point(x2(), y2()), color, 1);
	}
}
