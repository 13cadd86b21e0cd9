package ru.norvavik.improc.color.descriptors;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 * Computes per-channel DCT coefficients of an 8x8 grid of block mean colors and keeps the first
 * descriptorSize of them in zigzag order.
 */
public class ColorLayoutDescriptor {
	/*  Zigzag scanning order for cd
	 * 		0  1  5  6  14 15 27 28
	 * 		2  4  7  13 16 26 29 42
	 * 		3  8  12 17 25 30 41 43
	 * 		9  11 18 24 31 40 44 53
	 * 		10 19 23 32 39 45 52 54
	 * 		20 22 33 38 46 51 55 60
	 * 		21 34 37 47 50 56 59 61
	 * 		35 36 48 49 57 58 62 63
	 */ 
	private static final int[] zigzagScanInds = {
			0, 1, 8, 16, 9, 2,
			3, 10, 17, 24, 32, 25, 18, 11,
			4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6,
			7, 14, 21, 28, 35, 42, 49, 56
	};
	
	/**
	 * This is 36, so at most 36 coefficients per channel are kept (the first eight zigzag
	 * diagonals, 1+2+...+8).
	 */
	private static final int MAX_DESCRIPTOR_SIZE = zigzagScanInds.length;
	private static final int GRID_DIMENSION = 8; // 8x8 blocks
	
	// Descriptor
	private double[] descriptorR;
	private double[] descriptorG;
	private double[] descriptorB;
	private int descriptorSize;
	
	// Mat is 8x8 blocks only
	private Mat blocksColorsR = new Mat(new Size(GRID_DIMENSION,GRID_DIMENSION), CvType.CV_8UC1);
	private Mat blocksColorsG = new Mat(new Size(GRID_DIMENSION,GRID_DIMENSION), CvType.CV_8UC1);
	private Mat blocksColorsB = new Mat(new Size(GRID_DIMENSION,GRID_DIMENSION), CvType.CV_8UC1);
	
	// Control
	private boolean calculated = false;
	
	
	public ColorLayoutDescriptor(int descriptorSize) {
		// Larger sizes are capped at 36. A negative size makes the array allocation below throw.
		if (descriptorSize > MAX_DESCRIPTOR_SIZE) { descriptorSize = MAX_DESCRIPTOR_SIZE; }
		this.descriptorSize = descriptorSize;
		// The arrays are allocated once and the getters return these same arrays, so a later
		// calculate overwrites values callers still hold.
		descriptorR = new double[descriptorSize];
		descriptorG = new double[descriptorSize];
		descriptorB = new double[descriptorSize];
	}
	
	
	/**
	 * Calculate Color Layout Descriptor
	 * 
	 * @param img
	 * @param mask black (0) - for not use
	 * @param roi region to use, null for the whole image
	 * @return
	 */
	public ColorLayoutDescriptor calculate(Mat img, Mat mask, Rect roi) {
		if (roi == null) { // use whole image
			roi = new Rect(0, 0, img.cols(), img.rows());
		}
		
		// 0) Prepaire data
		int xBlockSize = roi.width/GRID_DIMENSION;
		// This uses integer division. A 100-pixel width gives 12-pixel blocks covering 96 columns,
		// and the remaining 4 are ignored. Below 8 pixels the block size is 0 and the block means
		// become NaN.
		int yBlockSize = roi.height/GRID_DIMENSION;
		
		// 1) Calculate middle color of image blocks
		for (int xBlock=0; xBlock<GRID_DIMENSION; xBlock++) // Get total middle colors for each block
		for (int yBlock=0; yBlock<GRID_DIMENSION; yBlock++) {
			// Block rect
			Rect rect = new Rect(roi.x + xBlock*xBlockSize, roi.y + yBlock*yBlockSize, xBlockSize, yBlockSize);
			
			// Calculate middle color for block
			double[] color = (mask == null) ? getMiddleColor(img, rect) : getMiddleColor(img, mask, rect); // BGR
			
			// Save color into matrix
			blocksColorsR.put(yBlock, xBlock, new double[] {color[2]});
			// Values are stored in 8-bit cells, so the fractional part of each mean is lost.
			blocksColorsG.put(yBlock, xBlock, new double[] {color[1]});
			blocksColorsB.put(yBlock, xBlock, new double[] {color[0]});
		}
		
		// 2) Convert Mats to float
		Mat convertedR = new Mat(); Mat convertedG = new Mat(); Mat convertedB = new Mat();
		// Each Mat stays a single-channel 8x8 float, as dct needs.
		blocksColorsR.convertTo(convertedR, CvType.CV_32F);
		blocksColorsG.convertTo(convertedG, CvType.CV_32F);
		blocksColorsB.convertTo(convertedB, CvType.CV_32F);
		
		// 3) Apply DCT-2D
		Mat transformedR = new Mat(convertedR.size(), convertedR.type());
		Mat transformedG = new Mat(convertedG.size(), convertedG.type());
		Mat transformedB = new Mat(convertedB.size(), convertedB.type());

		// Coefficient (0,0) is the DC term, which is proportional to the mean of the grid.
		Core.dct(convertedR, transformedR);
		Core.dct(convertedG, transformedG);
		Core.dct(convertedB, transformedB);
		
		// 4) Fill descriptor vector
		// Get coeffs using zig-zag scanning and put it into the descriptor vectors
		for (int i=0; i<descriptorSize; i++) {
			// The index is row-major over 8 columns; for example, 17 maps to row 2, column 1.
			int x = zigzagScanInds[i] % GRID_DIMENSION; // cols
			int y = zigzagScanInds[i] / GRID_DIMENSION; // rows
			descriptorR[i] = transformedR.get(y, x)[0];
			descriptorG[i] = transformedG.get(y, x)[0];
			descriptorB[i] = transformedB.get(y, x)[0];
		}
		
		calculated = true;
		return this;
	}
	
	public double[] getBlueDescriptor() {
		// The getters throw until calculate has run at least once.
		if (!calculated) { throw new RuntimeException("Descriptor was not calculated"); }
		return descriptorB;
	}
	
	public double[] getGreenDescriptor() {
		if (!calculated) { throw new RuntimeException("Descriptor was not calculated"); }
		return descriptorG;
	}
	
	public double[] getRedDescriptor() {
		if (!calculated) { throw new RuntimeException("Descriptor was not calculated"); }
		return descriptorR;
	}
	

	/**
	 * Get middle color by pixels in rect which are white (255) in mask
	 * @param img
	 * @param mask
	 * @param rect
	 * @return mean color in the image's channel order
	 */
	private double[] getMiddleColor(Mat img, Mat mask, Rect rect) {
		double[] middleColor = new double[3]; // BGR in most cases
		int count = 0;
		
		for (int i=rect.y; i<(rect.y+rect.height); i++)
		for (int j=rect.x; j<(rect.x+rect.width); j++) {
			// Only a mask value of exactly 255 counts. The mask is read at the same row and column
			// as img, so it must cover the ROI.
			if (mask.get(i, j)[0] == 255) {
				double[] color = img.get(i, j);
				middleColor[0] += color[0]; // B
				middleColor[1] += color[1]; // G
				middleColor[2] += color[2]; // R
				count++;
			}
		}
		
		// If no pixel was selected, count is 0 and every channel becomes NaN (0.0/0).
		middleColor[0] /= count;
		middleColor[1] /= count;
		middleColor[2] /= count;
		
		return middleColor;
	}
	
	/**
	 * Get middle color by pixels in rect
	 * @param img
	 * @param rect
	 * @return mean color in the image's channel order
	 */
	private double[] getMiddleColor(Mat img, Rect rect) {
		double[] middleColor = new double[3]; // BGR in most cases
		int count = 0;
		
		for (int i=rect.y; i<(rect.y+rect.height); i++)
		for (int j=rect.x; j<(rect.x+rect.width); j++) {
			double[] color = img.get(i, j);
			middleColor[0] += color[0]; // B
			middleColor[1] += color[1]; // G
			middleColor[2] += color[2]; // R
			count++;
		}
		
		middleColor[0] /= count;
		middleColor[1] /= count;
		middleColor[2] /= count;
		
		return middleColor;
	}
	
	
	@Override
	public String toString() {
		String result = "";
		for (int i=0; i<descriptorSize; i++) {
			result += "["+descriptorR[i]+",\t"+descriptorG[i]+",\t"+descriptorB[i]+"]";
		}
		return result;
	}
	
	public String toTsvCsvString(String sep) {
		String result = "";
		for (int i=0; i<descriptorSize; i++) {
			// Each triple follows the image's channel order, e.g. "b0;g0;r0;b1;g1;r1" for BGR, and
			// a separator follows every triple except the last.
			if (i < descriptorR.length-1) {
				result += descriptorB[i]+sep+descriptorG[i]+sep+descriptorR[i]+sep;
			} else {
				result += descriptorB[i]+sep+descriptorG[i]+sep+descriptorR[i];
			}
		}
		return result;
	}
	
	
}
