/*
 * Writes a reference table and swatch images for the colour bins of a GlobalColorHistogram with 4
 * bins per channel, 64 in all. For each bin it writes one tab-separated line (label, the three
 * channel values, hex code) to gch8.tsv and draws a labelled filled rectangle on a black image.
 * After the loop it saves that image through four colour conversions as PNG files. The output
 * directory must already exist, since PrintWriter throws when it cannot create the file.
 */
package ru.norvavik.improc.color;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.improc.color.descriptors.GlobalColorHistogram;

/**
 * Demo of GCH descriptor
 *
 */
public class GCH_Demo {

	// For image
	private static final int rectHeight = 50;
	private static final int rectWidth = 250;
	private static final int gap = 20;
	private static final int startX0 = 160;
	private static final int startY0 = 30;
	
	
	
	public static void main(String[] args) throws IOException {
		// Load opencv library
		System.loadLibrary( Core.NATIVE_LIBRARY_NAME );

		
		// Output dir
		File outputDir = new File("../data/berners_seeds");
		
		
		// Create GCH and output file
		int dimension = 4; // 64 color in each color space
		GlobalColorHistogram gch = new GlobalColorHistogram(dimension);
		PrintWriter writer = new PrintWriter(new File(outputDir, "gch8.tsv"), "UTF-8");
		
		// Each bin gets a 50-pixel swatch row plus a 20-pixel gap, with a 60-pixel margin; with
		// dimension 4 the height is 60 + 70*64 = 4540 pixels, and the width is fixed at 500.
		int imgHeight = 60+(rectHeight+gap)*dimension*dimension*dimension;
		Mat gchImg = Mat.zeros(new Size(500,imgHeight), CvType.CV_8UC3);
		
		// Calculate and write results
		for (int i=0; i<dimension*dimension*dimension; i++) {
			// 1) Get color
			double[] currentColor = gch.getBinColor(i);
			
			// 2) Format color to "#xxxxxx"
			String hex = String.format("#%02x%02x%02x", (int)currentColor[2], (int)currentColor[1], (int)currentColor[0]);
			
			// 3) Make string
			String str = new StringBuilder()
				.append("GCH8_").append(i+1).append("\t")
		        .append( currentColor[0] ).append("\t")
		        .append( currentColor[1] ).append("\t")
		        .append( currentColor[2] ).append("\t")
		        .append( hex )
				.toString();
			
			// 4) Write into file
			writer.print(str);
			writer.println();
			
			// Draw image
			int startY1 = startY0+rectHeight;
			int startX1 = startX0+rectWidth;
			Imgproc.putText(gchImg, "GCH8_"+(i+1), new Point(startX0-100, 55+(rectHeight+gap)*i), Imgproc.FONT_HERSHEY_PLAIN, 1, new Scalar(255,255,255));
			// Row i is offset by 70*i: for i=0 the swatch spans x 160..410 and y 30..80, and its
			// label sits to the left at x 60 with baseline y 55; a thickness of -1 fills the
			// rectangle.
			Imgproc.rectangle(gchImg, new Point(startX0,startY0+(rectHeight+gap)*i), new Point(startX1, startY1+(rectHeight+gap)*i),
					new Scalar(currentColor[0], currentColor[1], currentColor[2]), -1);
		}
		
		// Closing flushes the buffered table to disk.
		writer.close();
		
		Mat bgr = new Mat(); Imgproc.cvtColor(gchImg, bgr, Imgproc.COLOR_BGR2RGB);
		Imgcodecs.imwrite(new File(outputDir, "RGB_gch"+dimension+".png").getCanonicalPath(), bgr);
		
		Mat hsv = new Mat(); Imgproc.cvtColor(gchImg, hsv, Imgproc.COLOR_HSV2BGR);
		Imgcodecs.imwrite(new File(outputDir, "HSV_gch"+dimension+".png").getCanonicalPath(), hsv);
		
		Mat Lab = new Mat(); Imgproc.cvtColor(gchImg, Lab, Imgproc.COLOR_Lab2BGR);
		Imgcodecs.imwrite(new File(outputDir, "Lab_gch"+dimension+".png").getCanonicalPath(), Lab);
		
		Mat YCbCr = new Mat(); Imgproc.cvtColor(gchImg, YCbCr, Imgproc.COLOR_YCrCb2BGR);
		Imgcodecs.imwrite(new File(outputDir, "YCbCr_gch"+dimension+".png").getCanonicalPath(), YCbCr);
		
	}
	
}
