/*
 * Computes a set of color descriptors for one rectangular region of an image and keeps them for
 * the getters to read. calculateCD crops the image and the mask to the region and converts the BGR
 * crop into RGB, HSV, Lab and YCrCb. For each of these spaces it computes a mean color, global
 * color histograms of size 4 and 8, a color layout descriptor and a three-color dominant color
 * descriptor. Each call replaces all twenty results, so the getters return the values from the
 * latest call, and null before the first call.
 */
package ru.norvavik.earrecognizer.main;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.improc.color.descriptors.ColorLayoutDescriptor;
import ru.norvavik.improc.color.descriptors.DominantColorDescriptor;
import ru.norvavik.improc.color.descriptors.GlobalColorHistogram;
import ru.norvavik.improc.color.descriptors.MeanColorDescriptor;

public class ColorDescriptorsAdapter {
	/**
	 * Mean color for each space, all computed with the same rejectionSigma of 3.
	 */
	private MeanColorDescriptor meanColorRGB;
	private MeanColorDescriptor meanColorHSV;
	private MeanColorDescriptor meanColorLab;
	private MeanColorDescriptor meanColorYCrCb;
	
	/**
	 * Global color histograms; the 4 or 8 in each name is the dimension passed to the constructor.
	 */
	private GlobalColorHistogram gch4RGB;
	private GlobalColorHistogram gch4HSV;
	private GlobalColorHistogram gch4Lab;
	private GlobalColorHistogram gch4YCrCb;
	private GlobalColorHistogram gch8RGB;
	private GlobalColorHistogram gch8HSV;
	private GlobalColorHistogram gch8Lab;
	private GlobalColorHistogram gch8YCrCb;
	
	/**
	 * Color layout descriptors, each built with the argument 12 and computed over the cropped
	 * region and its mask.
	 */
	private ColorLayoutDescriptor cldRGB;
	private ColorLayoutDescriptor cldHSV;
	private ColorLayoutDescriptor cldLab;
	private ColorLayoutDescriptor cldYCrCb;
	
	/**
	 * Dominant color descriptors with three colors each, ordered by SORT_BY_BRIGHTNESS.
	 */
	private DominantColorDescriptor dcdRGB;
	private DominantColorDescriptor dcdHSV;
	private DominantColorDescriptor dcdLab;
	private DominantColorDescriptor dcdYCrCb;
	
	/**
	 * img must be a 3- or 4-channel BGR image, because every conversion below starts from BGR, and
	 * roi must lie inside both img and mask. Neither input is released here, so the caller keeps
	 * ownership of both.
	 */
	public void calculateCD(Mat img, Mat mask, Rect roi) {
		// submat returns views that share pixel data with img and mask, so no pixels are copied,
		// and releasing the views later leaves the source matrices intact.
		Mat subMatBGR = img.submat(roi);
		Mat subMask = mask.submat(roi);
		
		Mat subMatRGB = new Mat();
		Imgproc.cvtColor(subMatBGR, subMatRGB, Imgproc.COLOR_BGR2RGB);
		Mat subMatHSV = new Mat();
		Imgproc.cvtColor(subMatBGR, subMatHSV, Imgproc.COLOR_BGR2HSV);
		Mat subMatLab = new Mat();
		Imgproc.cvtColor(subMatBGR, subMatLab, Imgproc.COLOR_BGR2Lab);
		Mat subMatYCrCb = new Mat();
		Imgproc.cvtColor(subMatBGR, subMatYCrCb, Imgproc.COLOR_BGR2YCrCb);
		
		//MeanColor
		int rejectionSigma = 3;
		meanColorRGB = new MeanColorDescriptor(rejectionSigma).calculate(subMatRGB, subMask);
		meanColorHSV = new MeanColorDescriptor(rejectionSigma).calculate(subMatHSV, subMask);
		meanColorLab = new MeanColorDescriptor(rejectionSigma).calculate(subMatLab, subMask);
		meanColorYCrCb = new MeanColorDescriptor(rejectionSigma).calculate(subMatYCrCb, subMask);

		//GlobalColorHistogram
		int GCH4Dimension = 4;
		gch4RGB = new GlobalColorHistogram(GCH4Dimension).calculate(subMatRGB, subMask);
		// Only the HSV histograms get the extra 180, 256, 256 arguments; OpenCV's 8-bit hue runs
		// from 0 to 179, while the other channels used here run from 0 to 255.
		gch4HSV = new GlobalColorHistogram(GCH4Dimension, 180, 256, 256).calculate(subMatHSV, subMask);
		gch4Lab = new GlobalColorHistogram(GCH4Dimension).calculate(subMatLab, subMask);
		gch4YCrCb = new GlobalColorHistogram(GCH4Dimension).calculate(subMatYCrCb, subMask);
		
		//GlobalColorHistogram
		int GCH8Dimension = 8;
		gch8RGB = new GlobalColorHistogram(GCH8Dimension).calculate(subMatRGB, subMask);
		gch8HSV = new GlobalColorHistogram(GCH8Dimension, 180, 256, 256).calculate(subMatHSV, subMask);
		gch8Lab = new GlobalColorHistogram(GCH8Dimension).calculate(subMatLab, subMask);
		gch8YCrCb = new GlobalColorHistogram(GCH8Dimension).calculate(subMatYCrCb, subMask);
		
		//ColorLayoutDescriptor
		cldRGB = new ColorLayoutDescriptor(12).calculate(subMatRGB, subMask, null);
		cldHSV = new ColorLayoutDescriptor(12).calculate(subMatHSV, subMask, null);
		cldLab = new ColorLayoutDescriptor(12).calculate(subMatLab, subMask, null);
		cldYCrCb = new ColorLayoutDescriptor(12).calculate(subMatYCrCb, subMask, null);
		
		//DominantColorDescriptor
		int colorsAmount = 3;
		dcdRGB = new DominantColorDescriptor(colorsAmount, 5, 5, DominantColorDescriptor.SORT_BY_BRIGHTNESS).calculate(subMatRGB, subMask, null);
		dcdHSV = new DominantColorDescriptor(colorsAmount, 5, 5, DominantColorDescriptor.SORT_BY_BRIGHTNESS).calculate(subMatHSV, subMask, null);
		dcdLab = new DominantColorDescriptor(colorsAmount, 5, 5, DominantColorDescriptor.SORT_BY_BRIGHTNESS).calculate(subMatLab, subMask, null);
		dcdYCrCb = new DominantColorDescriptor(colorsAmount, 5, 5, DominantColorDescriptor.SORT_BY_BRIGHTNESS).calculate(subMatYCrCb, subMask, null);
		
		// The temporaries are released only after every descriptor has read them.
		subMatBGR.release();
		subMatRGB.release();
		subMatHSV.release();
		subMatLab.release();
		subMatYCrCb.release();
		subMask.release();
	}

	public MeanColorDescriptor getMeanColorRGB() {
		return meanColorRGB;
	}

	public MeanColorDescriptor getMeanColorHSV() {
		return meanColorHSV;
	}

	public MeanColorDescriptor getMeanColorLab() {
		return meanColorLab;
	}

	public MeanColorDescriptor getMeanColorYCrCb() {
		return meanColorYCrCb;
	}

	public GlobalColorHistogram getGch4RGB() {
		return gch4RGB;
	}

	public GlobalColorHistogram getGch4HSV() {
		return gch4HSV;
	}

	public GlobalColorHistogram getGch4Lab() {
		return gch4Lab;
	}

	public GlobalColorHistogram getGch4YCrCb() {
		return gch4YCrCb;
	}

	public GlobalColorHistogram getGch8RGB() {
		return gch8RGB;
	}

	public GlobalColorHistogram getGch8HSV() {
		return gch8HSV;
	}

	public GlobalColorHistogram getGch8Lab() {
		return gch8Lab;
	}

	public GlobalColorHistogram getGch8YCrCb() {
		return gch8YCrCb;
	}

	public ColorLayoutDescriptor getCldRGB() {
		return cldRGB;
	}

	public ColorLayoutDescriptor getCldHSV() {
		return cldHSV;
	}

	public ColorLayoutDescriptor getCldLab() {
		return cldLab;
	}

	public ColorLayoutDescriptor getCldYCrCb() {
		return cldYCrCb;
	}

	public DominantColorDescriptor getDcdRGB() {
		return dcdRGB;
	}

	public DominantColorDescriptor getDcdHSV() {
		return dcdHSV;
	}

	public DominantColorDescriptor getDcdLab() {
		return dcdLab;
	}

	public DominantColorDescriptor getDcdYCrCb() {
		return dcdYCrCb;
	}

}
