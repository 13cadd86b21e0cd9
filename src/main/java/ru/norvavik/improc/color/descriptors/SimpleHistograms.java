/*
 * Computes one-dimensional value histograms of an OpenCV image: one histogram for a gray image, or
 * one per channel for a color one. The constructor fixes the value range, bin count and image
 * kind. calculate fills the histogram Mats and sets a flag. Every getter throws unless that flag
 * is set and the kind matches.
 */
package ru.norvavik.improc.color.descriptors;

import java.util.Arrays;

import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.util.Pair;

public class SimpleHistograms{
	
	public static enum ImgType {
		GRAY,
		COLOR
	};
	
	/**
	 * Bounds passed to calcHist as left then right; OpenCV treats the upper bound as exclusive.
	 */
	private Pair<Integer, Integer> range;
	/**
	 * With range (0, 256) and 32 bins, each bin spans 8 values, so a pixel of 17 falls into bin 2.
	 */
	private int histogramSize;
	private Mat histGray = new Mat();
	/**
	 * Channels 0, 1 and 2 go to histB, histG and histR, following OpenCV's usual blue-green-red
	 * order.
	 */
	private Mat histB = new Mat();
	private Mat histG = new Mat();
	private Mat histR = new Mat();
	private ImgType imgType;
	/**
	 * Never cleared, so after the first call the getters return results of the latest call.
	 */
	private boolean calculated = false;
	
	public SimpleHistograms(Pair<Integer, Integer> range, int histSize, ImgType imgType){
		this.range = range;
		this.histogramSize = histSize;
		this.imgType = imgType;
	}

	public SimpleHistograms calculate(Mat img, Mat mask, Rect roi){
		// An empty Mat tells calcHist to count every pixel.
		if (mask == null) {
			mask = new Mat();
		}
		if (roi != null) {
			// submat views the same pixel data, so the crop copies nothing.
			img = img.submat(roi);
			// пустая маска означает отсутствие маски, её не обрезаем
			if (!mask.empty()) {
				mask = mask.submat(roi);
			}
		}
		
		/** Устанавливаем диапазон яркостей пикселей изображения */
	    MatOfFloat ranges = new MatOfFloat(range.getLeft(), range.getRight());

	    /** Устанавливаем количество столбцов для гистограммы */
	    MatOfInt histSize = new MatOfInt(histogramSize);
		
	    // A separate call per channel keeps three independent histograms rather than one joint 3-D
	    // histogram.
	    if(imgType == ImgType.COLOR){
	    	Imgproc.calcHist(Arrays.asList(img),
				new MatOfInt(0), mask, histB, histSize, ranges);

	    	Imgproc.calcHist(Arrays.asList(img),
				new MatOfInt(1), mask, histG, histSize, ranges);	    	
	    		    	
	    	Imgproc.calcHist(Arrays.asList(img),
				new MatOfInt(2), mask, histR, histSize, ranges);
	    }
	    else{
	    	Imgproc.calcHist(Arrays.asList(img),
				new MatOfInt(), mask, histGray, histSize, ranges);
	    }
	    
	    // The same output Mats are reused by every call, so a Mat handed out earlier shows later
	    // results.
	    calculated = true;
	    return this;
	}
	
	public Mat getGrayHistogramMat(){
		if(imgType == ImgType.GRAY && calculated)
			return histGray;
		else
			throw new RuntimeException("Gray histogram mat isn't calculated");
	}
	
	public Mat getBlueColorHistogramMat(){
		if(imgType == ImgType.COLOR && calculated)
			return histB;
		else
			throw new RuntimeException("Color histogram mats isn't calculated");
	}
	
	public Mat getGreenColorHistogramMat(){
		if(imgType == ImgType.COLOR && calculated)
			return histG;
		else
			throw new RuntimeException("Color histogram mats isn't calculated");
	}
	
	public Mat getRedColorHistogramMat(){
		if(imgType == ImgType.COLOR && calculated)
			return histR;
		else
			throw new RuntimeException("Color histogram mats isn't calculated");
	}
	
	public double[] getGrayHistogram(){
		if(imgType == ImgType.GRAY && calculated){
			// calcHist yields a histSize-by-1 float Mat, so this row-major walk gives one entry
			// per bin, in bin order.
			double[] dataGray = new double[histGray.cols() * histGray.rows()];
			int k = 0;
			for (int i = 0; i < histGray.rows(); i++) {
				for (int j = 0; j < histGray.cols(); j++) {
					dataGray[k] = histGray.get(i, j)[0];
					k++;
				}
			}
			return dataGray;
		}
		else
			throw new RuntimeException("Gray histogram mat isn't calculated");
	}
	
	public double[] getBlueHistogram(){
		if(imgType == ImgType.COLOR && calculated){
			double[] dataB = new double[histB.cols() * histB.rows()];
			int k = 0;
			for (int i = 0; i < histB.rows(); i++) {
				for (int j = 0; j < histB.cols(); j++) {
					dataB[k] = histB.get(i, j)[0];
					k++;
				}
			}
			return dataB;
		}
		else
			throw new RuntimeException("Color histogram mats isn't calculated");
	}
	
	public double[] getGreenHistogram(){
		if(imgType == ImgType.COLOR && calculated){
			double[] dataG = new double[histG.cols() * histG.rows()];
			int k = 0;
			for (int i = 0; i < histG.rows(); i++) {
				for (int j = 0; j < histG.cols(); j++) {
					dataG[k] = histG.get(i, j)[0];
					k++;
				}
			}
			return dataG;
		}
		else
			throw new RuntimeException("Color histogram mats isn't calculated");
	}
	
	public double[] getRedHistogram(){
		if(imgType == ImgType.COLOR && calculated){
			double[] dataR = new double[histR.cols() * histR.rows()];
			int k = 0;
			for (int i = 0; i < histR.rows(); i++) {
				for (int j = 0; j < histR.cols(); j++) {
					dataR[k] = histR.get(i, j)[0];
					k++;
				}
			}
			return dataR;
		}
		else
			throw new RuntimeException("Color histogram mats isn't calculated");
	}
}
