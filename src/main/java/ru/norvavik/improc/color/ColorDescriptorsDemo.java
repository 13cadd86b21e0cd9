package ru.norvavik.improc.color;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.PieChart;
import org.knowm.xchart.PieChartBuilder;
import org.knowm.xchart.SwingWrapper;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.Styler;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import ru.norvavik.improc.color.descriptors.ColorLayoutDescriptor;
import ru.norvavik.improc.color.descriptors.DominantColor;
import ru.norvavik.improc.color.descriptors.DominantColorDescriptor;
import ru.norvavik.improc.color.descriptors.GlobalColorHistogram;
import ru.norvavik.improc.color.descriptors.MeanColorDescriptor;
import ru.norvavik.improc.color.descriptors.SimpleHistograms;
import ru.norvavik.util.Pair;

public class ColorDescriptorsDemo {

	/**
	 * Expects the image path as the first argument and writes five PNG charts into an "output"
	 * folder beside the image.
	 */
	public static void main(String[] args) throws IOException {
		// 1) Load opencv library
		System.loadLibrary( Core.NATIVE_LIBRARY_NAME );
		
		// 2) Read argument
		if (args.length == 0) { printHelp(); System.exit(-1); }
		// Only args[0] is read; any further arguments are ignored.
		File imgFile = new File(args[0]);
		
		// 3) Read input image
		Mat img = Imgcodecs.imread(imgFile.getCanonicalPath());
		
		// 4) Create class with algorithms
		ColorDescriptorsDemo cd = new ColorDescriptorsDemo();
		
		// 5) Calculate some color descriptors with visualization
		Chart mcChart = cd.calculateMeanColorDescriptor(img, false);
		Chart gchChart = cd.calculateGCH(img, false);
		Chart histChart = cd.calculateHistogram(img, false);
		Chart dcdChart = cd.calculateDCD(img, false);
		Chart cldChart = cd.calculateCLD(img, false);
		
		// 6) Created dir for output data
		File outputDir = new File(imgFile.getParent(), "output");
		// A bare file name has no parent, so new File(null, "output") resolves against the working
		// directory.
		if (!outputDir.exists()) { outputDir.mkdirs(); }
		
		// 7) Write charts to files
		BitmapEncoder.saveBitmapWithDPI(
				mcChart, outputDir.getCanonicalPath()+"/mc", BitmapEncoder.BitmapFormat.PNG, 300);
		BitmapEncoder.saveBitmapWithDPI(
				gchChart, outputDir.getCanonicalPath()+"/gch", BitmapEncoder.BitmapFormat.PNG, 300);
		BitmapEncoder.saveBitmapWithDPI(
				histChart, outputDir.getCanonicalPath()+"/hist", BitmapEncoder.BitmapFormat.PNG, 300);
		BitmapEncoder.saveBitmapWithDPI(
				dcdChart, outputDir.getCanonicalPath()+"/dcd", BitmapEncoder.BitmapFormat.PNG, 300);
		BitmapEncoder.saveBitmapWithDPI(
				cldChart, outputDir.getCanonicalPath()+"/cld", BitmapEncoder.BitmapFormat.PNG, 300);
	}
	
	/**
	 * Calculate mean color
	 * @param img
	 * @param show
	 */
	public Chart calculateMeanColorDescriptor(Mat img, boolean show) {
		// Rejection sigma
		int rejectionSigma = 3;
		
		// Create descriptor
		MeanColorDescriptor meanColorDescriptor = 
				new MeanColorDescriptor(rejectionSigma).calculate(img);
		
		// Get result vector
		double[] meanColor = meanColorDescriptor.getMeanColorWithoutSigma();
		
		// Create colors for pie chart
		Color[] sliceColors = new Color[1]; // 1 color
		// imread yields BGR, so the indices are reversed for AWT's RGB order. Casts truncate
		// (127.9 becomes 127), and each value must lie in 0..255 or Color throws.
		sliceColors[0] = new Color( (int)meanColor[2], (int)meanColor[1], (int)meanColor[0]);
		
		// Create Chart
		PieChart chart = new PieChartBuilder().width(800).height(600).title("Mean color descriptor" ).build();
		
		// Customize Chart
	    chart.getStyler().setSeriesColors(sliceColors);
		
		// Series
	    chart.addSeries(Integer.toString(1), 100);
	    
	    // Show
	    if (show) new SwingWrapper<PieChart>(chart).displayChart();
		
		return chart;
	}
	
	/**
	 * Calculate global color histogram
	 * @param img
	 * @param show
	 */
	public Chart calculateGCH(Mat img, boolean show) {
		// Bins per color channel
		int dimension = 3; // total 27 bins in color space
		
		// Create descriptor
		GlobalColorHistogram gch = 
				new GlobalColorHistogram(dimension).calculate(img);
		
		// Get result vector
		double[] flattenGCH = gch.getFlattenGCH();
		
		// Create Chart
		CategoryChart chart = new CategoryChartBuilder().width(800).height(600).title("Global Color Histogram").xAxisTitle("Score").yAxisTitle("Number").build();
	    
		// Customize Chart
	    chart.getStyler().setLegendPosition(Styler.LegendPosition.InsideNW);
	    
		// Series
	    double[] labels = new double[dimension*dimension*dimension];
	    // For dimension 3 the labels run 0..26, so flattenGCH must hold exactly dimension³ = 27
	    // values to pair with them.
	    for (int i=0; i<dimension*dimension*dimension; i++) { labels[i] = i; }
		chart.addSeries("Values", labels, flattenGCH);
	    
	    // Show
	    if (show) new SwingWrapper<CategoryChart>(chart).displayChart();
		
		return chart;
	}
	
	/**
	 * Calculate color layaut descriptor
	 * @param img
	 * @param show
	 */
	public Chart calculateCLD(Mat img, boolean show) {
		// Must equal the number of hard-coded labels below (12). ColorLayoutDescriptor caps it at
		// 36.
		int descriptorLen = 12; // total amount of components in each  color channel
		
		// Create descriptor
		ColorLayoutDescriptor cld = 
				new ColorLayoutDescriptor(descriptorLen).calculate(img, null, null);
		
		// Get result vector
		double[] descriptorB = cld.getBlueDescriptor();
		double[] descriptorG = cld.getGreenDescriptor();
		double[] descriptorR = cld.getRedDescriptor();
		
		// Create Chart
		CategoryChart chart = new CategoryChartBuilder().width(800).height(600)
						.title("Color Layout Descriptor").xAxisTitle("Score").yAxisTitle("Number").build();
	    
		// Customize Chart
	    chart.getStyler().setLegendPosition(Styler.LegendPosition.InsideNW);
	    
		// Series
	    double[] labels = new double[] {1,2,3,4,5,6,7,8,9,10,11,12};
	    // All three series share the 12 labels, so each descriptor array must have length 12.
	    chart.addSeries("B", labels, descriptorB);
	    chart.addSeries("G", labels, descriptorG);
	    chart.addSeries("R", labels, descriptorR);
	    
	    // Show
	    if (show) new SwingWrapper<CategoryChart>(chart).displayChart();
		
		return chart;
	}
	
	/**
	 * Calculate dominant color descriptor
	 * @param img
	 * @param show
	 */
	public Chart calculateDCD(Mat img, boolean show) {
		// Amount of dominant colors
		int colorsAmount = 3;
		
		// Create descriptor
		DominantColorDescriptor dcd = 
				new DominantColorDescriptor(colorsAmount, 5, 5, DominantColorDescriptor.SORT_BY_BRIGHTNESS).calculate(img, null, null);
		
		// Get result vector
		List<DominantColor> dominantColors = dcd.getDominantColors();
		// Goes to stdout only and is not drawn in the chart.
		System.out.println(dcd.getSparialCoherency());
		
		// Create colors for pie chart
		Color[] sliceColors = new Color[colorsAmount]; // 3 colors
		// Assumes at least colorsAmount dominant colors come back; a shorter list throws
		// IndexOutOfBoundsException here.
		for (int i=0; i<colorsAmount; i++) {
			double[] color = dominantColors.get(i).color;
			sliceColors[i] = new Color( (int)color[2], (int)color[1], (int)color[0]);
		}
		
		// Create Chart
		PieChart chart = new PieChartBuilder().width(800).height(600).title("Dominant Colors Descriptor" ).build();
		
		// Customize Chart
	    chart.getStyler().setSeriesColors(sliceColors);
		
		// Series
	    for (int i=0; i<dominantColors.size(); i++) {
	    	// persent is multiplied by 100 for the slice size, and slices are named 1..n.
	    	chart.addSeries(Integer.toString(i+1), dominantColors.get(i).persent*100);
	    }
	    
	    // Show
	    if (show) new SwingWrapper<PieChart>(chart).displayChart();
		
		return chart;
	}
	
	/**
	 * Calculate simple color histogram
	 * @param img
	 * @param show
	 */
	public Chart calculateHistogram(Mat img, boolean show) {
		// Create histograms
		SimpleHistograms hists = new SimpleHistograms(new Pair<Integer,Integer>(0,256), 64, 
				SimpleHistograms.ImgType.COLOR).calculate(img, null, null);
		// Get result vector
		double[] dataB = hists.getBlueHistogram();
		double[] dataG = hists.getGreenHistogram();
		double[] dataR = hists.getRedHistogram();
		
		// Create X axis for chart
		double[] labels = new double[dataB.length];
	    // The labels follow dataB's length, so they match whatever bin count the histogram
	    // returns.
	    for (int i=0; i<dataB.length; i++) { labels[i] = i; }
		
		// Create Chart
		CategoryChart chart = new CategoryChartBuilder().width(800).height(600).title("Simple Histograms").xAxisTitle("Score").yAxisTitle("Number").build();
	    
		// Customize Chart
	    chart.getStyler().setLegendPosition(Styler.LegendPosition.InsideNW);
	    
		// Series
	    chart.addSeries("B", labels, dataB);
	    // G and R reuse B's labels, so all three histograms must have the same length.
	    chart.addSeries("G", labels, dataG);
	    chart.addSeries("R", labels, dataR);

	    // Show
	    if (show) new SwingWrapper<CategoryChart>(chart).displayChart();
		
		return chart;
	}
	
	
	public static void printHelp() {
		System.out.println("Usage: java -jar program.jar inputImage.png");
	}

}
