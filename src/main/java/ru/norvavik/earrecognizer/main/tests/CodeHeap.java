/*
 * Gathers independent image and file experiments: colour-space conversion, contour drawing and
 * colour averaging, DFT round trips, padding and rotating an image, k-means on one point, and file
 * copying and renaming. The methods share no state. Most of them read or write OpenCV Mat objects
 * passed in by the caller, and several print to standard output or open a Display window. The only
 * chain of calls starts in cropAwn, which scans a binary image for white pixels. For each one it
 * asks areaParam, and through it the recursive areaPoints, for a bounded white neighbourhood, then
 * blacks those pixels out.
 */
package ru.norvavik.earrecognizer.main.tests;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.main.DefaultFilesAndDirs;
import ru.norvavik.earrecognizer.training.ClusterFunctions;
import ru.norvavik.earrecognizer.training.ColorContainer;
import ru.norvavik.recognition.utils.Display;

public class CodeHeap {
	
	/**
	 * Converts one fixed BGR pixel to HSV and prints the channels; for 8-bit images OpenCV stores
	 * hue halved, in 0 to 179, while S and V span 0 to 255.
	 */
	public void getHSVValueByBGR() {
		Mat rgbImg = new Mat(1, 1, CvType.CV_8UC3);
		Mat hsvImg = new Mat(1, 1, CvType.CV_8UC3);

		byte[] byteColor = new byte[3];

		// Values above 127 overflow a Java byte, but the cast keeps the same bit pattern, so the
		// CV_8UC3 Mat still reads them as 182, 155 and 105.
		byteColor[0] = (byte) 182;
		byteColor[1] = (byte) 155;
		byteColor[2] = (byte) 105;

		rgbImg.put(0, 0, byteColor);

		Imgproc.cvtColor(rgbImg, hsvImg, Imgproc.COLOR_BGR2HSV);

		double[] hsv = hsvImg.get(0, 0);

		System.out.println("H:" + hsv[0]);
		System.out.println("S:" + hsv[1]);
		System.out.println("V:" + hsv[2]);

		new Display().setImage(rgbImg);
	}

	/**
	 * Copies into the awnless folder every entry of the mixed folder that has no twin in the awned
	 * folder, where a twin has the same name and byte-for-byte equal content; files already at the
	 * target are overwritten.
	 */
	public void copyFilesWhichNotExistInFolder() throws IOException {
		File allFilesDir = new File(DefaultFilesAndDirs.dataDir, "src/second_batch/mixed");
		File awnedFilesDir = new File(DefaultFilesAndDirs.dataDir, "src/second_batch/separated/awned");
		File awnlessFilesDir = new File(DefaultFilesAndDirs.dataDir, "src/second_batch/separated/awnless");

		File[] allFiles = allFilesDir.listFiles();
		File[] awnedFiles = awnedFilesDir.listFiles();

		for (File curFile : allFiles) {
			boolean findEquals = false;
			if (curFile.isFile()) {
				// The name test comes before the byte comparison, so file contents are read only
				// for entries whose names already match.
				for (File curAwnedFile : awnedFiles) {
					if (curAwnedFile.isFile()
							&& curFile.getName().equals(curAwnedFile.getName())
							&& Arrays.equals(Files.readAllBytes(curFile.toPath()),
									Files.readAllBytes(curAwnedFile.toPath()))) {
						findEquals = true;
					}
				}
			}
			// Entries that are not regular files keep findEquals false, so they reach the copy
			// step as well.
			if (!findEquals) {
				Files.copy(curFile.toPath(),
						awnlessFilesDir.toPath().resolve(curFile.getName()),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static Mat[] toYIQ(Mat img) {
		Mat Y = new Mat(img.rows(), img.cols(), CvType.CV_8UC1);
		// I and Q take negative values, so they are stored as floats.
		Mat I = new Mat(img.rows(), img.cols(), CvType.CV_32FC1);
		Mat Q = new Mat(img.rows(), img.cols(), CvType.CV_32FC1);
		
		// BGR
		
		double yCh, iCh, qCh;
		
		for (int i = 0; i < img.rows(); i++) {
			for (int j = 0; j < img.cols(); j++) {
				// get returns channels in Mat order, so index 2 is red and index 0 is blue in the
				// formulas below.
				double[] bgr = img.get(i, j);
				
				// Prints the pixel at row 10, column 10 for inspection; images smaller than 11 by
				// 11 never reach this branch.
				if (i == 10 && j == 10) {
					System.out.println("B: " + bgr[0]);
					System.out.println("G: " + bgr[1]);
					System.out.println("R: " + bgr[2]);
				}
				
				yCh = 0.299 * bgr[2] + 0.587 * bgr[1] + 0.114 * bgr[0];
				iCh = 0.596 * bgr[2] - 0.274 * bgr[1] - 0.322 * bgr[0];
				qCh = 0.211 * bgr[2] - 0.522 * bgr[1] + 0.311 * bgr[0];
				
				Y.put(i, j, yCh);
				I.put(i, j, iCh);
				Q.put(i, j, qCh);
			}
		}
		
		return new Mat[]{Y, I, Q};
	}

	
	/**
	 * Runs k-means++ with k = 1 on a single one-dimensional point, so the result is one cluster
	 * holding that point, and prints its centre, radius and members.
	 */
	public static void clusterizationExample() {
		KMeansPlusPlusClusterer<ColorContainer> kmeansClusterer = 
				new KMeansPlusPlusClusterer<ColorContainer>(1);
		
		List<ColorContainer> points = new LinkedList<ColorContainer>();
		
		points.add(new ColorContainer(new double[] { 1.0 }));
		
		List<CentroidCluster<ColorContainer>> centroidClusters = kmeansClusterer.cluster(points);
		
		for (CentroidCluster<ColorContainer> cluster : centroidClusters) {			
			System.out.println("Center: " + cluster.getCenter());
			System.out.println("Cluster radius: " + ClusterFunctions.clusterRadius(cluster));
			
			for (ColorContainer point : cluster.getPoints()) {
				System.out.println("Point: " + point);
			}
			
			System.out.println();
		}
	}

	/**
	 * Renames 1.jpg in the input directory to 1_binarized.jpg; renameTo reports failure only
	 * through its boolean result, which is ignored here.
	 */
	public static void rename() {
		File test = new File(DefaultFilesAndDirs.inputDir, "1.jpg");
		
		String base = FilenameUtils.getBaseName(test.getName());
		String extension = FilenameUtils.getExtension(test.getName());
		test.renameTo(new File(DefaultFilesAndDirs.inputDir, base + "_binarized." + extension));
	} 

	public static void findAllContoursAndDrawIt(Mat img) {
		List<MatOfPoint> contours = new LinkedList<MatOfPoint>();
		// findContours gets a clone, so img is changed only by the drawing call below;
		// RETR_EXTERNAL keeps outer contours only, and CHAIN_APPROX_NONE keeps every boundary
		// pixel.
		Imgproc.findContours(img.clone(), contours, new Mat(), 
			Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		
		// Index -1 draws all found contours, with a stroke 4 pixels wide.
		Imgproc.drawContours(img, contours, -1, new Scalar(255, 255, 0), 4);
	}

	/**
	 * Averages the source colour along a contour: the contour is drawn 3 pixels thick into a
	 * zeroed mask, then every mask pixel equal to 255 inside the bounding rectangle adds its B, G
	 * and R to running sums.
	 */
	public static Scalar getMiddleColourOfContour(Mat srcImg, MatOfPoint contour) {		
		Mat blank = Mat.zeros(srcImg.rows(), srcImg.cols(), CvType.CV_8UC1);		
		Imgproc.drawContours(blank, Arrays.asList(contour), -1, new Scalar(255), 3);
		
		Rect rectangle = Imgproc.boundingRect(contour);
		
		double middleB = 0.0, middleG = 0.0, middleR = 0.0;
		float pixelCount = 0.f;
		
		// The outer loop walks x (columns) and the inner loop walks y (rows), so Mat.get is called
		// as (row, column) = (j, i); stroke pixels falling outside the bounding rectangle are not
		// counted.
		for (int i = rectangle.x; i < rectangle.x + rectangle.width; i++) {
			for (int j = rectangle.y; j < rectangle.y + rectangle.height; j++) {
				if (blank.get(j, i)[0] == 255.0) {
					pixelCount += 1.f;				
					
					double[] colours = srcImg.get(j, i);			
					double B = colours[0], G = colours[1], R = colours[2];
				
					middleB += B;
					middleG += G;
					middleR += R;
				}				
			}
		}
		
		// If no mask pixel was counted, pixelCount is 0 and each average becomes 0.0 / 0 = NaN.
		double averageB = middleB / pixelCount;
		double averageG = middleG / pixelCount;
		double averageR = middleR / pixelCount;
		
		return new Scalar(averageB, averageG, averageR);				
	}

	/**
	 * Runs a forward DFT on 20 fixed samples stored as a single column and prints the forward
	 * result divided by 20; the inverse result in resultMat2 is computed but not printed.
	 */
	public static void fourierTransformation() {
		Mat newMat = new Mat(20, 1, CvType.CV_32FC1);
		newMat.put(0, 0, 10.);
		newMat.put(1, 0, 11.);
		newMat.put(2, 0, 12.);
		newMat.put(3, 0, 13.);
		newMat.put(4, 0, 14.);
		newMat.put(5, 0, 15.);
		newMat.put(6, 0, 16.);
		newMat.put(7, 0, 17.);
		newMat.put(8, 0, 18.);
		newMat.put(9, 0, 20.);
		newMat.put(10, 0, 17.);
		newMat.put(11, 0, 15.);
		newMat.put(12, 0, 14.);
		newMat.put(13, 0, 13.);
		newMat.put(14, 0, 10.);
		newMat.put(15, 0, 9.);
		newMat.put(16, 0, 5.);
		newMat.put(17, 0, 4.);
		newMat.put(18, 0, 3.);
		newMat.put(19, 0, 2.);
		
		Mat resultMat = new Mat();
		Mat resultMat2 = new Mat();
		
		Core.dft(newMat, resultMat);
		Core.dft(resultMat, resultMat2, Core.DFT_INVERSE, 0);
		
		for (int j = 0; j < resultMat.cols(); j++) {
			for (int i = 0; i < resultMat.rows(); i++) {			
				// Dividing by the sample count makes the first value the mean of the input: the 20
				// samples sum to 238, so it prints 11.9.
				System.out.println(i + " : " + j + " Value: " + resultMat.get(i, j)[0] / 20.0);
			}
		}
	}
	
	/**
	 * Pads the image with a constant border into a square whose side is twice the half diagonal,
	 * then rotates it by angle degrees about the square's centre, so the corners of the original
	 * stay in frame.
	 */
	public static Mat getRotatedImage(Mat img, double angle) {
		// Half diagonal from halved sides using integer division; for 100 columns and 60 rows,
		// sqrt(50*50 + 30*30) = 58.3, which truncates to 58.
		int hypotenuse = (int) Math.sqrt(img.cols() / 2 * (img.cols() / 2) + img.rows() / 2 * (img.rows() / 2));				
		
		Mat borderedImg = new Mat();
		// With those numbers the border is 58 - 30 = 28 rows above and below and 58 - 50 = 8
		// columns left and right, giving a 116 by 116 image.
		Core.copyMakeBorder(img, borderedImg, hypotenuse - img.rows() / 2, hypotenuse - img.rows() / 2, hypotenuse - img.cols() / 2, hypotenuse - img.cols() / 2, Core.BORDER_CONSTANT);
		
		Mat rotated = new Mat(borderedImg.rows(), borderedImg.cols(), borderedImg.type());
		
		// Scale 1.0 keeps the size; OpenCV treats a positive angle as counter-clockwise.
		Mat transmtx = Imgproc.getRotationMatrix2D(
			new Point(borderedImg.cols() / 2, borderedImg.rows() / 2), angle, 1.0);
		
		Imgproc.warpAffine(borderedImg, rotated, transmtx, rotated.size());
		
		return rotated;
	}
	
	/**
	 * Draws onto img the outline of a 100 by 100 square centred at (500, 500) and turned by 30
	 * degrees, then shows it; the corners reach about 71 pixels from the centre, so img needs
	 * roughly 571 pixels in each direction to show the whole square.
	 */
	public static void createRotatedRect(Mat img) {
		RotatedRect rotatedRect = new RotatedRect(new Point(500., 500.), new Size(100., 100.), 30.0);
				
		Point points[] = new Point[4];
		rotatedRect.points(points);
		
		for (int i = 0; i < 4; i++) {
			// (i + 1) % 4 joins the last corner back to the first and closes the outline.
			Imgproc.line(img, points[i], points[(i + 1) % 4], new Scalar(255, 255, 0), 2);
		}		
		
		Display disp = new Display();
		disp.setImage(img);
	}
	
	/**
	 * Collects every pixel whose first channel is 255, then for each one sets to 0 the start pixel
	 * and the white pixels areaParam reaches from it; the Mat passed in is changed in place and
	 * also returned.
	 */
	public static Mat cropAwn(Mat input) {
		List<Point> ear = new LinkedList<Point>();
		
		for (int i = 0; i < input.rows(); i++) {
			for (int j = 0; j < input.cols(); j++) {
				double[] pix = input.get(i, j);
				
				if (pix[0] == 255) {
					// Point x holds the row and y holds the column here, the reverse of OpenCV's
					// usual x/y order; areaPoints and the put call below use the same convention.
					ear.add(new Point(i, j));
				}				
			}
		}

		// The list of start points is fixed before any pixel is cleared, so earlier passes can
		// already have zeroed later start points; those are still processed, and their start pixel
		// is set to 0 again.
		for (Point earPoints : ear) {
			List<Point> points = areaParam(input, (int)earPoints.x, (int)earPoints.y);			
			
			if (points != null) {
				for (Point point : points) {
					input.put((int)point.x, (int)point.y, 0);
				}
			}						
		}
		
		return input;
	}

	/**
	 * Starts areaPoints with direction code 0 and depth 0, which looks at all eight neighbours.
	 */
	public static List<Point> areaParam(Mat input, int i, int j) {
		return areaPoints(input, i, j, 0, 0);
	}
	
	/**
	 * Recursively gathers white pixels reachable from (i, j) and returns (i, j) itself plus all
	 * deeper results. n is the direction of the step that led here: 1 up-left, 2 up, 3 up-right, 4
	 * left, 5 right, 6 down-left, 7 down, 8 down-right, 0 start. Straight steps continue only in
	 * the same direction, while diagonal steps branch into that diagonal and its two adjacent
	 * straight directions. No visited set is kept, so one pixel can appear more than once.
	 */
	public static List<Point> areaPoints(Mat input, int i, int j, int n, int depth) {
    	int width = input.cols();
    	int height = input.rows();

    	int newI = 0;
    	int newJ = 0;
    	double[] pix;

    	List<Point> points = new LinkedList<Point>();
    	points.add(new Point(i, j));
    	
    	// Calls deeper than 20 return an empty list, without even the current pixel; a long
    	// straight white run to the right of a start pixel therefore yields the start plus 20
    	// pixels, 21 in all, however long the run is.
    	if (depth > 20){
    		return new LinkedList<Point>();
    	}

    	if (n == 0) {
    		newI = i - 1;
    		newJ = j - 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI,newJ);
    			if (pix[0] == 255.0) {
    				points.addAll(areaPoints(input, newI, newJ, 1, depth+1));
    			}
    		}

    		newI = i - 1;
    		newJ = j;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI,newJ);
    			if (pix[0] == 255.0)
    			{
    				points.addAll(areaPoints(input, newI, newJ, 2, depth+1));
    			}
    		}

    		newI = i - 1;
    		newJ = j + 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI,newJ);
    			if (pix[0] == 255.0)
    			{
    				points.addAll(areaPoints(input, newI, newJ, 3, depth+1));
    			}
    		}

    		newI = i;
    		newJ = j - 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width)
    		{
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0)
    			{
    				points.addAll(areaPoints(input, newI, newJ, 4, depth+1));
    			}
    		}

    		newI = i;
    		newJ = j + 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width)
    		{
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0)
    			{
    				points.addAll(areaPoints(input, newI, newJ, 5, depth+1));
    			}
    		}

    		newI = i + 1;
    		newJ = j - 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width)
    		{
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0)
    			{
    				points.addAll(areaPoints(input, newI, newJ, 6, depth+1));
    			}
    		}

    		newI = i + 1;
    		newJ = j;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width)
    		{
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0)
    			{
    				points.addAll(areaPoints(input, newI, newJ, 7, depth+1));
    			}
    		}

    		newI = i + 1;
    		newJ = j + 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width)
    		{
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0) {
    				points.addAll(areaPoints(input, newI, newJ, 8, depth+1));
    			}
    		}
    	}

    	if (1 == n) {
    		newI = i;
    		newJ = j - 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 4, depth+1));
    			}
    		}

    		newI = i - 1;
    		newJ = j - 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 1, depth+1));
    			}
    		}

    		newI = i - 1;
    		newJ = j;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 2, depth+1));
    			}
    		}
    	}

    	if (2 == n) {
    		newI = i - 1;
    		newJ = j;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 2, depth+1));
    			}
    		}
    	}

    	if (3 == n) {
    		newI = i - 1;
    		newJ = j;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 2, depth+1));
    			}
    		}

    		newI = i - 1;
    		newJ = j + 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 3, depth+1));
    			}
    		}

    		newI = i;
    		newJ = j + 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 5, depth+1));
    			}
    		}
    	}

    	if (4 == n) {
    		newI = i;
    		newJ = j - 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 4, depth+1));
    			}
    		}
    	}

    	if (5 == n) {
    		newI = i;
    		newJ = j + 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255){
    				points.addAll(areaPoints(input, newI, newJ, 5, depth+1));
    			}
    		}
    	}

    	if (6 == n) {
    		newI = i;
    		newJ = j - 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 4, depth+1));
    			}
    		}

    		newI = i + 1;
    		newJ = j - 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 6, depth+1));
    			}
    		}

    		newI = i + 1;
    		newJ = j;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 7, depth+1));
    			}
    		}
    	}

    	if (7 == n) {
    		newI = i + 1;
    		newJ = j;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints( input, newI, newJ, 7, depth+1));
    			}
    		}
    	}

    	if (8 == n) {
    		newI = i;
    		newJ = j + 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 5, depth+1));
    			}
    		}

    		newI = i + 1;
    		newJ = j;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints(input, newI, newJ, 7, depth+1));
    			}
    		}

    		newI = i + 1;
    		newJ = j + 1;
    		if (newI >= 0 && newJ >= 0 && newI < height && newJ < width) {
    			pix = input.get(newI, newJ);
    			if (pix[0] == 255.0){
    				points.addAll(areaPoints( input, newI, newJ, 8, depth+1));
    			}
    		}
    	}

    	return points;
    }

	/**
	 * Reads the file as UTF-8 lines and prints each name; if reading fails it prints the path and
	 * ends the JVM with status 1, so the loop below never sees a null list. getCanonicalPath can
	 * itself throw, which is why the method declares IOException.
	 */
	public static void getListOfFilesFromFile(File file) throws IOException {
		List<String> inputFiles = null;
		try {
			inputFiles = FileUtils.readLines(file, "utf-8");
		} catch (IOException e) {
			System.out.println("Can't read from file " + file.getCanonicalPath());
			System.exit(1);
		}

		for (String fileName : inputFiles) {
			System.out.println("Reading... : " + fileName);
		}
	}
}
