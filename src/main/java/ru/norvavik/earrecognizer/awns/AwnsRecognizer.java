/*
 * Splits a binarized ear image into an awn mask and a body mask by peeling the largest blob
 * inwards from its border. recognizeAwns copies the blob's bounding rectangle into an int matrix
 * of pixel labels, and skeletonizeAndSaveTracies relabels that matrix in place. The awn and
 * skeleton labels then become an 8-bit awn mask, which is subtracted from the input to give the
 * body. During peeling, each removable border pixel starts a Trace with its own marker, and later
 * layers join the neighbouring trace whose inward direction fits best. Pixels that
 * isTearsUpAreaOrReduceMarkedSkeleton keeps become skeleton, and traces that stop growing, or
 * touch the skeleton at the end, are flood-filled to the awn label.
 */
package ru.norvavik.earrecognizer.awns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.obj.Vector;
import ru.norvavik.recognition.functions.ContourFunctions;
import ru.norvavik.recognition.functions.GeometricFunctions;
import ru.norvavik.util.Pair;

//NOTICE in this class when its talk about {@code row} or {@code i} context - it means vertical axis and/or vertical direction

/**
 * Class to perform binarized image of ear awns and body allocation.
 *
 * @see ru.norvavik.earrecognizer.awns.Awns
 * @see ru.norvavik.earrecognizer.awns.Body
 */
public class AwnsRecognizer {
	
	/**
	 * Sets the number of peeling passes. It is divided by twice mmPerPix because each pass removes
	 * one layer from both sides of a strip.
	 */
	private double maxAwnWidth = 0.8; //in mm!
	
	/**
	 * Pixel size in millimetres; together with maxAwnWidth it fixes the pass count.
	 */
	private double mmPerPix;
	
	/**
	 * Labels in the int matrix: 0 is background and 1 is ear not yet removed. The two largest ints
	 * are kept skeleton pixels and awn pixels, and every value in between is a trace marker.
	 */
	private static final int SKELETON_PIXEL = Integer.MAX_VALUE;
	private static final int AWNS_PIXEL = Integer.MAX_VALUE - 1;
	private static final int EAR_PIXEL = 1;
	private static final int BACKGROUND_PIXEL = 0;
	
	/**
	 * Starts at 2 because 0 and 1 already mean background and ear, and is set back to 2 for every
	 * skeletonization. It must stay below AWNS_PIXEL.
	 */
	private int marker = 2;
	
	public AwnsRecognizer(double mmPerPix) {
		this.mmPerPix = mmPerPix;
	}
	
	/**
	 * Splits the binarized ear image into awns and body.
	 * 
	 * @param binarized binarized ear image
	 * @return pair of recognized awns and body
	 */
	public Pair<Awns, Body> recognizeAwns(Mat binarized) {
		
		// A 32-bit int matrix, so trace markers can run up to just below AWNS_PIXEL; it starts as
		// all background.
		Mat skeletonized = Mat.zeros(binarized.size(), CvType.CV_32SC1);
		
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		// A copy is passed so the later reads of binarized do not depend on whether findContours
		// alters its input.
		Imgproc.findContours(binarized.clone(), contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		// Only the largest-area contour is treated as the ear, and its area is the denominator of
		// both fractions returned below.
		MatOfPoint earContour = ContourFunctions.getMaxAreaContour(contours);
		Rect contourRect = Imgproc.boundingRect(earContour);
		double earArea = Imgproc.contourArea(earContour);
		
		
		// Only the ear's bounding rectangle is copied. Every non-zero pixel in it becomes
		// EAR_PIXEL, including pixels of other blobs that overlap the rectangle, and all later
		// scans use the same rectangle.
		for(int i = contourRect.y; i < (contourRect.y + contourRect.height); i++) {
			for(int j = contourRect.x; j < (contourRect.x + contourRect.width); j++) {
				double[] pix = binarized.get(i, j);
				if(BACKGROUND_PIXEL!=pix[0]) {
					skeletonized.put(i, j, new double[] {EAR_PIXEL});
				}
			}
		}
	
		// After this call, AWNS_PIXEL and SKELETON_PIXEL mark what goes into the awn mask.
		skeletonizeAndSaveTracies(skeletonized, contourRect);
		
		
		// Skeleton pixels count as awns too, so both labels are written as 255.
		Mat awnsImprint = Mat.zeros(binarized.size(), CvType.CV_8UC1);
		
		for(int i = contourRect.y; i < (contourRect.y + contourRect.height); i++) {
			for(int j = contourRect.x; j < (contourRect.x + contourRect.width); j++) {
				double[] pix = skeletonized.get(i, j);
				if(AWNS_PIXEL==pix[0] || SKELETON_PIXEL==pix[0]) {
					awnsImprint.put(i, j, new byte[] {(byte)255});
				}
			}
		}
		
		Mat bodyImprint = binarized.clone();
		// For 8-bit images the subtraction saturates at 0, so each awn or skeleton pixel becomes
		// background in the body mask.
		Core.subtract(bodyImprint, awnsImprint, bodyImprint);
		
		// Frees the label matrix's native memory; it is not read after this point.
		skeletonized.release();
		
		List<MatOfPoint> awnContours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(awnsImprint.clone(), awnContours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		
		// Awn area is summed over all separate awn contours. The body, by contrast, is only its
		// largest contour, so small fragments left after subtraction are not counted.
		double awnsArea = 0;
		for(MatOfPoint awns : awnContours) {
			awnsArea += Imgproc.contourArea(awns);
		}
		
		List<MatOfPoint> bodyAndOtherContours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(bodyImprint.clone(), bodyAndOtherContours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		MatOfPoint bodyContour = ContourFunctions.getMaxAreaContour(bodyAndOtherContours);
		
		double bodyArea = Imgproc.contourArea(bodyContour);
		
		// The fractions are not scaled by 100: an awnsArea of 150 over an earArea of 1000 gives
		// 0.15.
		return new Pair<Awns, Body>(new Awns(awnsImprint, awnsArea, awnsArea/earArea), new Body(bodyImprint, bodyContour, bodyArea, bodyArea/earArea));
	}
	
	//{@code skeleton} is matrix with sizeX = col and sizeY = row. Example skeleton.get(row, col)[0];
	public void skeletonizeAndSaveTracies(Mat skeleton, Rect contourRect) {
		
		// Maps each marker to its Trace. Markers run from 2 to marker-1 without gaps, which the
		// closing loop in each pass relies on.
		Map<Integer, Trace> tracies = new HashMap<Integer, Trace>();
		marker = 2;
		
		//mark border pixels as trace start points or skeleton pixels
		for(int i = contourRect.y; i < (contourRect.y + contourRect.height); i++) { //row, y
			for(int j = contourRect.x; j < (contourRect.x + contourRect.width); j++) { //col, x
				int px = (int) skeleton.get(i, j)[0];
				if(EAR_PIXEL==px) {
					boolean containsBackgroundPix = false;
					for(Pair<IntPoint, Integer> neiborPair : fourNeighbors(i, j, skeleton)) {
						if(neiborPair.getRight()==BACKGROUND_PIXEL) {
							containsBackgroundPix = true;
							break;
						}
					}
					
					if(containsBackgroundPix) {
						if(!isTearsUpAreaOrReduceMarkedSkeleton(skeleton, i, j)) {
							skeleton.put(i, j, new int[] {marker});
							// The trace stores the 8 neighbour labels as they are now, and every
							// non-background label counts toward its inward direction.
							tracies.put(marker, new Trace(new IntPoint(i,j), allNeighbors(i, j, skeleton)));
							marker++;
						} else {
							skeleton.put(i, j, new int[] {SKELETON_PIXEL});
						}
					}
				}
			}
		}
	
		// Each pass removes one layer. With mmPerPix 0.125 this gives (int)(0.8/0.25) = 3 passes,
		// while any mmPerPix above 0.4 gives 0 passes, leaving only the border marking and the
		// final fill.
		int maxIterAmount = (int)(maxAwnWidth/(2 * mmPerPix));
		
		for(int iii = 0; iii < maxIterAmount; iii++) {
			// Outer points are collected before any is relabelled, so one pass peels only the
			// current layer; pixels exposed during the pass wait for the next pass.
			List<IntPoint> outerPoints = new ArrayList<IntPoint>();
			for(int i = contourRect.y; i < (contourRect.y + contourRect.height); i++) {
				for(int j = contourRect.x; j < (contourRect.x + contourRect.width); j++) {
					int px = (int) skeleton.get(i, j)[0];
					if(EAR_PIXEL==px) {
						boolean containsOutterPix = false;
						for(Pair<IntPoint, Integer> neiborPair : fourNeighbors(i, j, skeleton)) {
							// Outer means a 4-neighbour is already removed: background, a trace
							// marker, or AWNS_PIXEL.
							if(EAR_PIXEL!=neiborPair.getRight() && SKELETON_PIXEL!=neiborPair.getRight()) {
								containsOutterPix = true;
								break;
							}
						}
					
						if(containsOutterPix) {
							outerPoints.add(new IntPoint(i, j));
						}
					}
				}
			}
			
			for(IntPoint outerPoint : outerPoints) {
				// This check sees labels changed earlier in the same pass, so the order of
				// outerPoints can change which pixels stay.
				if(!isTearsUpAreaOrReduceMarkedSkeleton(skeleton, outerPoint.i, outerPoint.j)) {
				
					Pair<IntPoint, Integer> bestNeiborPair = null;
					double bestDirection = Double.NEGATIVE_INFINITY;
					// Only trace-marker neighbours compete. The winner is the one whose trace
					// direction best matches the step from that neighbour to this pixel; on ties
					// the first in clockwise order from NW is kept, because the comparison is
					// strict.
					for(Pair<IntPoint, Integer> neiborPair : allNeighbors(outerPoint.i, outerPoint.j, skeleton)) {
						int neiborValue = neiborPair.getRight();
						if(!(EAR_PIXEL==neiborValue || BACKGROUND_PIXEL==neiborValue || SKELETON_PIXEL==neiborValue || AWNS_PIXEL==neiborValue)) {
						
							IntPoint neiborPoint = neiborPair.getLeft();
							double direction = compareDirection(tracies.get(neiborValue), neiborPoint, outerPoint);
							if(direction > bestDirection) {
								bestDirection = direction;
								bestNeiborPair = neiborPair;
							}
						}
					}
					// With no trace next to it, the pixel stays EAR_PIXEL and is found again as an
					// outer point in a later pass.
					if(bestNeiborPair != null) {
						skeleton.put(outerPoint.i, outerPoint.j, new int[] {bestNeiborPair.getRight()});
						// Active records that the trace grew in this pass; the loop below reads
						// the flag and clears it.
						tracies.get(bestNeiborPair.getRight()).setActive();
					}
				} else {
					// A kept pixel becomes skeleton and closes every trace touching it, so the
					// loop below neither merges those traces nor turns them into awns.
					skeleton.put(outerPoint.i, outerPoint.j, new int[] {SKELETON_PIXEL});
					
					for(Pair<IntPoint, Integer> neigbor : allNeighbors(outerPoint.i, outerPoint.j, skeleton)) {
						if(neigbor.getRight() >= 2 && neigbor.getRight() < AWNS_PIXEL) { //they are tracies indexses
							tracies.get(neigbor.getRight()).setClosed();
						}
					}
				}
			}
			
			// Markers 2 to marker-1 are exactly the keys put into tracies, so get never returns
			// null here.
			for(int trr = 2; trr < marker; trr++) {
				Trace trace = tracies.get(trr);
				
				IntPoint startPoint = trace.getStartPoint();
				// A trace that did not grow in this pass and is not closed has stopped. Its whole
				// region is relabelled, either merged into a different trace touching its start
				// point or turned into AWNS_PIXEL, and the trace is then closed.
				if(!trace.isActive() && !trace.isClosed()) {
					boolean preventedClossing = false;
					for(Pair<IntPoint, Integer> neigbor : allNeighbors(startPoint.i, startPoint.j, skeleton)) {
						if(neigbor.getRight() != BACKGROUND_PIXEL && neigbor.getRight() != trr) {
							if(EAR_PIXEL!=neigbor.getRight() && SKELETON_PIXEL!=neigbor.getRight() && AWNS_PIXEL!=neigbor.getRight()) {
								// The old label is read from the start point rather than taken as
								// trr, so the fill follows whatever label the start point holds
								// now.
								refill(startPoint, neigbor.getRight(), (int)skeleton.get(startPoint.i, startPoint.j)[0], skeleton);
								trace.setClosed();
								preventedClossing = true;
								break;
							}
						}
					}
					
					if(!preventedClossing) {
						refill(startPoint, AWNS_PIXEL, (int)skeleton.get(startPoint.i, startPoint.j)[0], skeleton);
						trace.setClosed();
					}
				} else {
					// Traces that grew or are closed only have their active flag cleared for the
					// next pass.
					trace.flushActive();
				}
			}
			
			outerPoints.clear();
		}
		
		// Every trace region touching a skeleton pixel is flood-filled to AWNS_PIXEL. Traces that
		// never touch the skeleton keep their markers and so stay in the body mask.
		for(int i = contourRect.y; i < (contourRect.y + contourRect.height); i++) { //row, y
			for(int j = contourRect.x; j < (contourRect.x + contourRect.width); j++) { //col, x
				int px = (int) skeleton.get(i, j)[0];
				if(SKELETON_PIXEL==px) {
					for(Pair<IntPoint, Integer> neiborPair : allNeighbors(i, j, skeleton)) {
						int neiborValue = neiborPair.getRight();
						if(!(BACKGROUND_PIXEL==neiborValue || EAR_PIXEL==neiborValue || SKELETON_PIXEL==neiborValue || AWNS_PIXEL==neiborValue)) {
							fill(neiborPair.getLeft(), neiborPair.getRight(), skeleton);
						}
					}
				}
			}
		}
	}
	
	/**
	 * <p>Refill all neighbors  which mark is equals to {@code oldPointMarker} with {@code newPointMarker} mark.</p>
	 * 
	 * @param point start point
	 * @param newPointMarker This value will be put to skeleton
	 * @param oldPointMarker This value will be searched and replaced by {@code newPointMarker}
	 * @param skeletonized skeleton of filled image
	 */
	private void refill(IntPoint point, int newPointMarker, int oldPointMarker, Mat skeletonized) {
		// Breadth-first 8-connected flood fill, one wave at a time. Each pixel is relabelled as
		// soon as it is queued, so it is not queued again, and the fill ends when a wave finds no
		// pixel still holding oldPointMarker. The start point is relabelled whatever its current
		// value.
		List<Pair<IntPoint, Integer>> goodNeigbors = new LinkedList<Pair<IntPoint, Integer>>();
		
		goodNeigbors.add(new Pair<IntPoint, Integer>(point, oldPointMarker));
		skeletonized.put(point.i, point.j, new double[] {newPointMarker});
		while(goodNeigbors.size() != 0) {
			List<Pair<IntPoint, Integer>> newGoodNeigbors = new ArrayList<Pair<IntPoint,Integer>>();
			for(Pair<IntPoint, Integer> neiborPair : goodNeigbors) {
				for(Pair<IntPoint, Integer> neibor2Pair : allNeighbors(neiborPair.getLeft().i, neiborPair.getLeft().j, skeletonized)) {
					if(neibor2Pair.getRight()==oldPointMarker) {
						skeletonized.put(neibor2Pair.getLeft().i, neibor2Pair.getLeft().j, new double[] {newPointMarker});
						newGoodNeigbors.add(neibor2Pair);
					}
				}
			}
			goodNeigbors = newGoodNeigbors;
		}
	}
	
	/**
	 * <p>Fill all neighbors  which mark is equals to {@code pointMarker} with {@code AWNS_PIXEL} mark - means awns background.</p>
	 * 
	 * @param point start point
	 * @param pointMarker This value will be searched and replaced by {@code AWNS_PIXEL}
	 * @param skeletonized skeleton of filled image
	 */
	private void fill(IntPoint point, int pointMarker, Mat skeletonized) {
		// The same wave-by-wave fill as refill, with the target fixed to AWNS_PIXEL. Started from
		// a marker next to a skeleton pixel, it turns that marker's whole connected region into
		// awns.
		List<Pair<IntPoint, Integer>> goodNeigbors = new LinkedList<Pair<IntPoint, Integer>>();
		
		goodNeigbors.add(new Pair<IntPoint, Integer>(point, pointMarker));
		skeletonized.put(point.i, point.j, new double[] {AWNS_PIXEL});
		while(goodNeigbors.size() != 0) {
			List<Pair<IntPoint, Integer>> newGoodNeigbors = new ArrayList<Pair<IntPoint,Integer>>();
			for(Pair<IntPoint, Integer> neiborPair : goodNeigbors) {
				for(Pair<IntPoint, Integer> neibor2Pair : allNeighbors(neiborPair.getLeft().i, neiborPair.getLeft().j, skeletonized)) {
					if(neibor2Pair.getRight()==pointMarker) {
						skeletonized.put(neibor2Pair.getLeft().i, neibor2Pair.getLeft().j, new double[] {AWNS_PIXEL});
						newGoodNeigbors.add(neibor2Pair);
					}
				}
			}
			goodNeigbors = newGoodNeigbors;
		}
	}
	
	/*
	 * Returns 360 minus the angle between the trace direction and the direction
	 * from {@code from} to {@code to}: the closer the directions, the higher the value.
	 */
	private double compareDirection(Trace trace, IntPoint from, IntPoint to) {
		Vector traceDirection = trace.getTraceDirection();
		// The vector is (column step, row step), matching the x,y order of Trace directions; from
		// (5,4) to (5,5) it is (1,0).
		Vector fromTo = new Vector(to.j - from.j, to.i - from.i); //from and to are neighbours, so this vector is never zero
		return 360 - GeometricFunctions.angle(traceDirection, fromTo);
	}
	
	private Pair<IntPoint, Integer>[] fourNeighbors(int i, int j, Mat skeleton) {
		
		// The order is N, E, S, W. Positions outside the image keep their coordinates but read as
		// BACKGROUND_PIXEL, so callers treat the image edge as background.
		Pair<IntPoint, Integer>[] fourNeighbors = new Pair[4];
		
		fourNeighbors[0] = new Pair<IntPoint, Integer>(new IntPoint(i-1, j), (i-1>= 0) ? ((int)skeleton.get(i-1, j)[0]) : BACKGROUND_PIXEL);//N
		fourNeighbors[1] = new Pair<IntPoint, Integer>(new IntPoint(i, j+1), (j+1 < skeleton.cols()) ? ((int)skeleton.get(i, j+1)[0]) : BACKGROUND_PIXEL);//E
		fourNeighbors[2] = new Pair<IntPoint, Integer>(new IntPoint(i+1, j), (i+1 < skeleton.rows()) ? ((int)skeleton.get(i+1, j)[0]) : BACKGROUND_PIXEL);//S
		fourNeighbors[3] = new Pair<IntPoint, Integer>(new IntPoint(i, j-1), (j-1>= 0) ? ((int)skeleton.get(i, j-1)[0]) : BACKGROUND_PIXEL);//W
		
		return fourNeighbors;
	}
	
	private Pair<IntPoint, Integer>[] allNeighbors(int i, int j, Mat skeleton) {
		
		// Clockwise from NW: NW, N, NE, E, SE, S, SW, W. Trace's constructor relies on this index
		// order for its offsets, and out-of-image positions read as BACKGROUND_PIXEL.
		Pair<IntPoint, Integer>[] allNeighbors = new Pair[8];
		
		allNeighbors[0] = new Pair<IntPoint, Integer>(new IntPoint(i-1, j-1), (i-1>= 0 && j-1 >= 0) ? ((int)skeleton.get(i-1, j-1)[0]) : BACKGROUND_PIXEL);//NW
		allNeighbors[1] = new Pair<IntPoint, Integer>(new IntPoint(i-1, j), (i-1>= 0) ? ((int)skeleton.get(i-1, j)[0]) : BACKGROUND_PIXEL);//N
		allNeighbors[2] = new Pair<IntPoint, Integer>(new IntPoint(i-1, j+1), (i-1>= 0 && j+1 < skeleton.cols()) ? ((int)skeleton.get(i-1, j+1)[0]) : BACKGROUND_PIXEL);//NE
		allNeighbors[3] = new Pair<IntPoint, Integer>(new IntPoint(i, j+1), (j+1 < skeleton.cols()) ? ((int)skeleton.get(i, j+1)[0]) : BACKGROUND_PIXEL);//E
		allNeighbors[4] = new Pair<IntPoint, Integer>(new IntPoint(i+1, j+1), (i+1 < skeleton.rows() && j+1 < skeleton.cols()) ? ((int)skeleton.get(i+1, j+1)[0]) : BACKGROUND_PIXEL);//SE
		allNeighbors[5] = new Pair<IntPoint, Integer>(new IntPoint(i+1, j), (i+1 < skeleton.rows()) ? ((int)skeleton.get(i+1, j)[0]) : BACKGROUND_PIXEL);//S
		allNeighbors[6] = new Pair<IntPoint, Integer>(new IntPoint(i+1, j-1), (i+1 < skeleton.rows() && j-1 >= 0) ? ((int)skeleton.get(i+1, j-1)[0]) : BACKGROUND_PIXEL);//SW
		allNeighbors[7] = new Pair<IntPoint, Integer>(new IntPoint(i, j-1), (j-1>= 0) ? ((int)skeleton.get(i, j-1)[0]) : BACKGROUND_PIXEL);//W
		
		return allNeighbors;
	}
	
	/**
	 * 
	 * This method checks the eight neighbours of the point and returns true if removing
	 * the point would tear up the field or the point is the only-neighbour end of a line.
	 * Neighbours marked as {@code EAR_PIXEL} or {@code SKELETON_PIXEL} count as filled.
	 * 
	 * @param img marked skeleton matrix
	 * @param pointRow row of the point
	 * @param pointCol column of the point
	 * @return true if the point must stay in the skeleton
	 */
	public static boolean isTearsUpAreaOrReduceMarkedSkeleton(Mat img, int pointRow, int pointCol) {
		// Indices here differ from allNeighbors: 0 NW, 1 N, 2 NE, 3 W, 4 E, 5 SW, 6 S, 7 SE. Trace
		// markers, awn pixels, background and out-of-image positions all count as empty.
		boolean[] neighbors = new boolean[9];
		int pointRow_minus_1 = pointRow-1;
		int pointCol_minus_1 = pointCol-1;
		int pointRow_plus_1 = pointRow+1;
		int pointCol_plus_1 = pointCol+1;
		
		if(pointRow_minus_1>=0 && pointCol_minus_1>=0) {
			int val = (int)img.get(pointRow_minus_1, pointCol_minus_1)[0];
			neighbors[0] = (EAR_PIXEL==val) || (SKELETON_PIXEL==val);
		} else {
			neighbors[0] = false;
		}
		if(pointRow_minus_1>=0) {
			int val = (int)img.get(pointRow_minus_1, pointCol)[0];
			neighbors[1] = (EAR_PIXEL==val) || (SKELETON_PIXEL==val);
		} else {
			neighbors[1] = false;
		}
		if(pointRow_minus_1>=0 && pointCol_plus_1<img.cols()) {
			int val = (int)img.get(pointRow_minus_1, pointCol_plus_1)[0];
			neighbors[2] = (EAR_PIXEL==val) || (SKELETON_PIXEL==val);
		} else {
			neighbors[2] = false;
		}
		if(pointCol_minus_1>=0) {
			int val = (int)img.get(pointRow, pointCol_minus_1)[0];
			neighbors[3] = (EAR_PIXEL==val) || (SKELETON_PIXEL==val);
		} else {
			neighbors[3] = false;
		}
		if(pointCol_plus_1<img.cols()) {
			int val = (int)img.get(pointRow, pointCol_plus_1)[0];
			neighbors[4] = (EAR_PIXEL==val) || (SKELETON_PIXEL==val);
		} else {
			neighbors[4] = false;
		}
		if(pointRow_plus_1<img.rows() && pointCol_minus_1>=0) {
			int val = (int)img.get(pointRow_plus_1, pointCol_minus_1)[0];
			neighbors[5] = (EAR_PIXEL==val) || (SKELETON_PIXEL==val);
		} else {
			neighbors[5] = false;
		}
		if(pointRow_plus_1<img.rows()) {
			int val = (int)img.get(pointRow_plus_1, pointCol)[0];
			neighbors[6] = (EAR_PIXEL==val) || (SKELETON_PIXEL==val);
		} else {
			neighbors[6] = false;
		}
		if(pointRow_plus_1<img.rows() && pointCol_plus_1<img.cols()) {
			int val = (int)img.get(pointRow_plus_1, pointCol_plus_1)[0];
			neighbors[7] = (EAR_PIXEL==val) || (SKELETON_PIXEL==val);
		} else {
			neighbors[7] = false;
		}
		
		
		//field tears up
		if(!neighbors[1] && !neighbors[6]
			&& (neighbors[0] || neighbors[3] || neighbors[5]) && (neighbors[2] || neighbors[4] || neighbors[7])) return true;
		
		// W and E are empty while a pixel above and a pixel below are filled, so removing the
		// point would part the top row from the bottom row.
		if(!neighbors[3] && !neighbors[4]
			&& (neighbors[0] || neighbors[1] || neighbors[2]) && (neighbors[5] || neighbors[6] || neighbors[7])) return true;
		
		// W and N are empty with NW filled and some other neighbour filled, so NW touches the rest
		// only through the point; the next three checks repeat this for SE, SW and NE.
		if(!neighbors[3] && !neighbors[1] && (neighbors[5] || neighbors[6] || neighbors[7] || neighbors[4] || neighbors[2]) && neighbors[0]) return true;
		
		if(!neighbors[6] && !neighbors[4] && (neighbors[5] || neighbors[3] || neighbors[0] || neighbors[1] || neighbors[2]) && neighbors[7]) return true;
		
		if(!neighbors[3] && !neighbors[6] && (neighbors[0] || neighbors[1] || neighbors[2] || neighbors[4] || neighbors[7]) && neighbors[5]) return true;
		
		if(!neighbors[1] && !neighbors[4] && (neighbors[0] || neighbors[3] || neighbors[5] || neighbors[6] || neighbors[7]) && neighbors[2]) return true;
		
		//single neighbour: end of a line
		if(!neighbors[0] && !neighbors[1] && !neighbors[2] && !neighbors[3] && !neighbors[4] && !neighbors[5] && !neighbors[6]
			&& neighbors[7]) return true;
		
		// This and the following checks each fire when exactly one neighbour is filled, keeping
		// the tip of a one-pixel line; a point with only E filled returns true below.
		if(!neighbors[0] && !neighbors[1] && !neighbors[2] && !neighbors[3] && !neighbors[4] && !neighbors[5] && !neighbors[7]
			&& neighbors[6]) return true;
		
		if(!neighbors[0] && !neighbors[1] && !neighbors[2] && !neighbors[3] && !neighbors[4] && !neighbors[7] && !neighbors[6]
			&& neighbors[5]) return true;
		
		if(!neighbors[0] && !neighbors[1] && !neighbors[2] && !neighbors[3] && !neighbors[7] && !neighbors[5] && !neighbors[6]
			&& neighbors[4]) return true;
		
		if(!neighbors[0] && !neighbors[1] && !neighbors[2] && !neighbors[7] && !neighbors[4] && !neighbors[5] && !neighbors[6]
			&& neighbors[3]) return true;
		
		if(!neighbors[0] && !neighbors[1] && !neighbors[7] && !neighbors[3] && !neighbors[4] && !neighbors[5] && !neighbors[6]
			&& neighbors[2]) return true;
		
		if(!neighbors[0] && !neighbors[7] && !neighbors[2] && !neighbors[3] && !neighbors[4] && !neighbors[5] && !neighbors[6]
			&& neighbors[1]) return true;
		
		if(!neighbors[7] && !neighbors[1] && !neighbors[2] && !neighbors[3] && !neighbors[4] && !neighbors[5] && !neighbors[6]
			&& neighbors[0]) return true;
		
		// Reached, for example, with N, NE and E filled and the rest empty: no check matches, so
		// the point may be removed.
		return false;
	}	
}
