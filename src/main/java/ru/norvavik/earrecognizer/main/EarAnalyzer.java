/*
 * Measures ears in photographs, one work unit at a time. run loads each source image and
 * optionally crops it. It then asks recognizeObjs for a Bundle holding the colour-calibrated
 * image, the ColorChecker, the ear region, the ear model and mmPerPix. From that it derives
 * profile, quadrangle, radial and colour measures and hands them to the shared DataWriter.
 * recognizeObjs chains the static steps in a fixed order: edge repair, blur, ColorChecker search,
 * calibration, painting over the checker and pin, rough ear region, then ear building. A subclass
 * can replace recognizeObjs and still reuse everything run does with the Bundle.
 */
package ru.norvavik.earrecognizer.main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.features2d.BRISK;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.models.Quadrangle;
import ru.norvavik.earrecognizer.models.RadialModel;
import ru.norvavik.earrecognizer.obj.EarCarcass;
import ru.norvavik.earrecognizer.obj.EarRecognizerException;
import ru.norvavik.earrecognizer.obj.Vector;
import ru.norvavik.imgproc.workspace.AppParam;
import ru.norvavik.imgproc.workspace.OpUnit;
import ru.norvavik.imgproc.workspace.Workspace;
import ru.norvavik.recognition.functions.ContourFunctions;
import ru.norvavik.recognition.functions.GeometricFunctions;
import ru.norvavik.recognition.functions.MatFunctions;
import ru.norvavik.recognition.obj.Quad;
import ru.norvavik.util.Pair;

import smirnov.colorchecker.ColorChecker;
import smirnov.colorchecker.FindColorChecker;
import smirnov.colorchecker.MatchingModel;
import smirnov.regression.ColorSpace;
import smirnov.regression.RegressionFactory;
import smirnov.regression.RegressionModel;

public class EarAnalyzer implements Runnable {

	/**
	 * Upper bound on image diagonal divided by detected checker diagonal. A larger ratio means the
	 * detected checker is too small, and the image is rejected.
	 */
	private static final int MAX_IMAGE_DIAG_TO_COLOR_CHECKER_DIAG_RELATION = 6;
	/**
	 * Minimum Euclidean distance between the two k-means colour centres in checkSpoiledEdge before
	 * a lone border strip counts as different.
	 */
	private static final double EDGE_COLOR_DISTANCE_THRESHOLD = 70;
	/**
	 * Single fill colour used to paint over a differing border strip, the ColorChecker and the
	 * matched pin, so all three end up the same colour.
	 */
	private static final Scalar darkBlueColor = new Scalar(100, 72, 0);
	private Workspace workspace;
	private DataWriter dataWriter;
	private AppParam appParam;

	EarAnalyzer(DataWriter dataWriter, Workspace workspace,
			AppParam appParam) {
		this.dataWriter = dataWriter;
		this.workspace = workspace;
		this.appParam = appParam;
	}

	@Override
	public void run() {
		// Each unit is handled on its own. An EarRecognizerException or IOException only skips
		// that unit, but a CvException returns from run and leaves the remaining units
		// unprocessed.
		for (OpUnit operationUnit : workspace.inputsAndOutputs) {
			File inputFile = operationUnit.srcFile();
			// Printing under the System.out lock keeps this line from interleaving with other
			// threads that print under the same lock.
			synchronized (System.out) {
				System.out.println(inputFile.getName() + "...");
			}
			try {
				Mat inputImg = Imgcodecs.imread(inputFile.getAbsolutePath());
				// crop is a percentage removed from each side, so 0 leaves the image as read.
				if (appParam.crop != 0)
					inputImg = this.crop(inputImg);
				// --> Recognize ColorChecker, pin and ear and colour-calibrate the image.
				// UnetEarAnalyzer overrides this step, and everything below depends only on the
				// Bundle it returns.
				Bundle bundle = this.recognizeObjs(inputImg, operationUnit);
				// Get ear element from bundle.
				MatOfPoint rectifiedContour = bundle.ear.getRectifiedContour();
				List<Pair<Pair<Point, Point>, Double>> leftProfileLines = bundle.ear.getLeftProfileLines();
				List<Pair<Pair<Point, Point>, Double>> rightProfileLines = bundle.ear.getRightProfileLines();
				List<Vector> stemLine = bundle.ear.getStemLine();
				// Both quadrangles share the same stem line and differ only in using the left or
				// the right per-pixel lines.
				Quadrangle leftQuadrangle = new Quadrangle(stemLine, bundle.ear.getLeftPerPixLines());
				Quadrangle rightQuadrangle = new Quadrangle(stemLine, bundle.ear.getRightPerPixLines());
				RadialModel radialModel = new RadialModel(rectifiedContour);
				//--> Calculate ear colour descriptors:
				Mat bodyMask = bundle.ear.getBody().getMask();
				ColorDescriptorsAdapter cdBodyAdapter = new ColorDescriptorsAdapter();
				// Descriptors are computed on the calibrated image, limited to the body mask and
				// to the ROI found during recognition.
				cdBodyAdapter.calculateCD(bundle.calibrated, bodyMask, bundle.roi);

				// Write ear common data, ear profile data, ear quadrangle data, ear radial data and body color descriptors.
				dataWriter.writeCommonData(inputFile.getName(), bundle.ear, bundle.mmPerPix, rectifiedContour);
				dataWriter.writeProfileData(inputFile.getName(), leftProfileLines, rightProfileLines, bundle.mmPerPix);
				dataWriter.writeQuadrangleData(inputFile.getName(), leftQuadrangle, rightQuadrangle, bundle.mmPerPix);
				dataWriter.writeRadialData(inputFile.getName(), radialModel, bundle.mmPerPix);
				dataWriter.writeColorDescriptors(inputFile.getName(), cdBodyAdapter, null);
				// Visualization.
				if (appParam.drawImage) {
					Visualization.drawImages(
							bundle.calibrated,
							operationUnit,
							bundle.colorChecker, 
							bundle.ear,
							leftQuadrangle,
							rightQuadrangle,
							radialModel,
							bundle.mmPerPix);
				}
				if (appParam.drawCMark) {
					Visualization.drawCMark(
							bundle.calibrated,
							operationUnit,
							bundle.colorChecker,
							bundle.ear);
				}
				if (appParam.drawBmasks) {
					Visualization.drawBMasks(
							bundle.calibrated,
  							operationUnit, 
  							bundle.colorChecker, 
  							bundle.ear);
				}
				if (appParam.markSpikelets) {
					Visualization.markSpikeletsWithROI(
							bundle.calibrated,
  							operationUnit, 
  							this.appParam,
  							bundle.colorChecker,
  							bundle.ear,
  							true);
  					Visualization.markSpikeletsWithROI(
					bundle.calibrated,
					operationUnit, 
					this.appParam, 
					bundle.colorChecker,
					bundle.ear, 
					false);
				}
				
				// Released only after every writer and drawing call, since the drawing calls above
				// take bundle.calibrated.
				inputImg.release();
				bundle.calibrated.release();
				
			} catch (EarRecognizerException e) {
				System.err.println("Image: " + inputFile.getName() + "."
						+ "\tIncorrect ear state: " + e.getMessage() 
						+ "\tSkipping image.");
			} catch (IOException e) {
				System.err.println("Image: " + inputFile.getName() + "\t" + e.getMessage() + "\tSkipping image.");
			} catch (CvException e) {
				System.err.println("Error: template files not found.");
				return;
			}
		}
	}

	/**
	 * The steps change inputImg in place: the spoiled-edge fill and the Gaussian blur both write
	 * into it. As a result, the ColorChecker is found and calibration is fitted on the repaired,
	 * blurred pixels. The checker and pin are then painted over on the calibrated image before
	 * preRecognizeEar binarizes it and keeps its largest contour. The ear builder then works on
	 * the calibrated image within that region.
	 */
	protected Bundle recognizeObjs(
			Mat inputImg,
			OpUnit opUnit) 
					throws EarRecognizerException, IOException
	{
		Bundle bundle = new Bundle();

		//--> Check spoiled edge		
		this.checkSpoiledEdge(inputImg, 0.03);

		//--> Blur image
		Imgproc.GaussianBlur(inputImg, inputImg, new Size(3, 3), -1.0);
		
		//--> Recognize ColorChecker
		bundle.colorChecker = recognizeColorChecker(inputImg);
		// mmPerPix is the square root of the checker's reported pixelArea. run passes it to every
		// writer and to the drawing calls.
		bundle.mmPerPix = Math.sqrt(bundle.colorChecker.pixelArea());

		//--> Color correct image		
		RegressionModel model =  RegressionFactory.createModel(RegressionFactory.Order.FIRST);
		// First-order regression fitted from the extracted checker, mapping RGB to XYZ. Later
		// fills and the ear search work on the returned image, not on inputImg.
		bundle.calibrated = bundle.colorChecker.calibrate(
				inputImg, model, ColorSpace.RGB, ColorSpace.XYZ);

		//--> Fill ColorChecker 
		bundle.colorChecker.fill(bundle.calibrated, darkBlueColor);

		//--> Recognize pin
		recognizeAndFillPin(bundle.calibrated);

		//--> Pre-recognize ear
		bundle.roi = preRecognizeEar(bundle.calibrated);

		//--> Recognize ear
		EarCarcass.EarCarcassBuilder earBuilder = 
				new EarCarcass.EarCarcassBuilder(bundle.calibrated, bundle.roi, bundle.mmPerPix.doubleValue());
		bundle.ear = earBuilder.build();

		return bundle;
	}

	/**
	 * Finds the checker by BRISK keypoint matching against the reference template, then extracts
	 * it through the quad's transform. Resolving the template path can throw IOException, and the
	 * size check can throw EarRecognizerException.
	 */
	public static ColorChecker recognizeColorChecker(Mat inputImg)
			throws EarRecognizerException, IOException
	{
		MatchingModel matchingModel = 
				new MatchingModel(BRISK.create(), BRISK.create(), DescriptorMatcher.BRUTEFORCE_HAMMING, 0.9f);

		// Matcher for the ColorChecker reference template.
		FindColorChecker findColorChecker = 
				new FindColorChecker(
						DefaultFilesAndDirs.colorCheckerTemplate.getCanonicalPath(),
						matchingModel);
		// Find colorChecker
		Quad ccQuad = findColorChecker.findBestFitColorChecker(inputImg);

		// Check whether detected colourChecker is real and its size is plausible relative to the image size. 
		if (Math.sqrt(inputImg.cols() * inputImg.cols() + inputImg.rows() * inputImg.rows())
				/ GeometricFunctions.distance(ccQuad.tl(), ccQuad.br()) > MAX_IMAGE_DIAG_TO_COLOR_CHECKER_DIAG_RELATION) {
			// Example: a 4000 by 3000 image has a diagonal of 5000. A detected checker whose
			// top-left to bottom-right distance is under about 833 pixels gives a ratio above 6
			// and is rejected here.
			throw new EarRecognizerException("Weird ColorChecker size: Image diagonal / ColorChecker diagonal > " 
					+ MAX_IMAGE_DIAG_TO_COLOR_CHECKER_DIAG_RELATION);
		}

		Mat extractedColorChecker = ccQuad.getTransformedField(inputImg);

		return new ColorChecker(extractedColorChecker, ccQuad);
	}

	/**
	 * Tries every pin template with unnormalized TM_CCOEFF correlation and keeps the single
	 * highest peak that also exceeds matchingThres. Because the score is not normalized, the
	 * threshold is an absolute value that shifts with template size and image intensities. If no
	 * template passes, the image is left unchanged.
	 */
	public static void recognizeAndFillPin(Mat img) throws IOException {
		final int machMethod = Imgproc.TM_CCOEFF;
		final double matchingThres = 5.2e8;

		Mat matchingMatFront;
		double bestMatch = Double.MIN_VALUE;
		Point bestLoc = null;
		Mat bestTeplate = null;
		int bestTeplateCols = 0;
		int bestTeplateRows = 0;
		for (int i = 0; i < DefaultFilesAndDirs.pinTemplates.length; ++i) {
			File template = DefaultFilesAndDirs.pinTemplates[i];

			// --> Load pin template and match it against the image.
			Mat teplateImgFront = Imgcodecs.imread(template.getCanonicalPath());
			matchingMatFront = new Mat();
			Imgproc.matchTemplate(img, teplateImgFront, matchingMatFront, machMethod);
			Core.MinMaxLocResult mmr = Core.minMaxLoc(matchingMatFront);
			matchingMatFront.release();
			if (mmr.maxVal > matchingThres && mmr.maxVal > bestMatch) {
				bestMatch = mmr.maxVal;
				bestTeplate = teplateImgFront;
				bestLoc = mmr.maxLoc;
				// Width and height are copied out here because the template Mat is released at the
				// end of each iteration, before the rectangle is drawn.
				bestTeplateCols = bestTeplate.cols();
				bestTeplateRows = bestTeplate.rows();
			}
			teplateImgFront.release();
		}

		if (bestLoc != null) {
			// Thickness -1 fills a template-sized rectangle whose top-left corner is the peak
			// location.
			Imgproc.rectangle(img, bestLoc, new Point(bestLoc.x + bestTeplateCols, bestLoc.y + bestTeplateRows), darkBlueColor, -1);
		}
	}

	/**
	 * Finds a rough region of interest around the ear.
	 * 
	 * @param inputImg image to search in
	 * @return ear bounding rect widened by a border, clipped to the image
	 */
	public static Rect preRecognizeEar(Mat inputImg) {
		// --> Binarize image for segmentation
		Mat binarized = new BackgroundFilterBinarization().apply(inputImg);

		//--> Find contours
		List<MatOfPoint> preContours = new LinkedList<>();
		// RETR_EXTERNAL keeps only outer contours, so holes inside the object do not become
		// separate candidates.
		Imgproc.findContours(binarized, preContours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		binarized.release();

		// The largest-area contour is taken as the ear.
		MatOfPoint preContour = ContourFunctions.getMaxAreaContour(preContours);

		// Rect describing ear.
		Rect earRect = Imgproc.boundingRect(preContour);

		// border size
		int xBorderSize = earRect.width / 4;
		// Example: a 400 by 300 bounding box at (200, 100) gets borders of 100 and 100. That gives
		// corners (100, 0) and (700, 500) when the image is large enough; the top edge goes to 0
		// because 100 - 100 is not above 0.
		int yBorderSize = earRect.height / 3;

		// calculate roi.
		int x1 = (earRect.x - xBorderSize > 0) ? (earRect.x - xBorderSize) : 0;
		int y1 = (earRect.y - yBorderSize > 0) ? (earRect.y - yBorderSize) : 0;
		// Far edges clamp to the last column or row index.
		int x2 = (earRect.x + earRect.width + xBorderSize < inputImg.cols()) ? (earRect.x + earRect.width + xBorderSize)
				: (inputImg.cols() - 1);
		int y2 = (earRect.y + earRect.height + yBorderSize < inputImg.rows()) ? (earRect.y + earRect.height + yBorderSize)
				: (inputImg.rows() - 1);

		// Built from two corners, so the width is x2 - x1 and the height is y2 - y1.
		return new Rect(new Point(x1, y1), new Point(x2, y2));
	}

	/**
	 * Takes a colour from each of the four border strips and splits the four colours into two
	 * k-means clusters. A strip is painted over only when the cluster centres are more than
	 * EDGE_COLOR_DISTANCE_THRESHOLD apart and that strip is alone in its cluster.
	 */
	private void checkSpoiledEdge(Mat img, double edgeSizePersent) {
		// Get edge roi
		List<Pair<Rect, double[]>> list = new ArrayList<>();

		// Example at 0.03 on a 1000 by 800 image: the top strip is 1000 by 24 and the left strip
		// 30 by 800. The right strip starts at column 970 and the bottom strip at row 776.
		Rect top = new Rect(
				new Point(0, 0),
				new Point(img.cols(), (int)(img.rows()* edgeSizePersent)));
		list.add(new Pair<Rect, double[]>(top, 
				MatFunctions.getRectMiddleColour(img, top)));

		Rect left = new Rect(
				new Point(0, 0),
				new Point((int)(img.cols() * edgeSizePersent), img.rows()));
		list.add(new Pair<Rect, double[]>(left, 
				MatFunctions.getRectMiddleColour(img, left)));

		Rect right = new Rect(
				new Point((int)(img.cols() * (1.0 - edgeSizePersent)), 0),
				new Point(img.cols(), img.rows()));
		list.add(new Pair<Rect, double[]>(right, 
				MatFunctions.getRectMiddleColour(img, right)));

		Rect bottom = new Rect(
				new Point(0, (int)(img.rows() * (1.0 - edgeSizePersent))),
				new Point(img.cols(), img.rows()));
		list.add(new Pair<Rect, double[]>(bottom, 
				MatFunctions.getRectMiddleColour(img, bottom)));

		// Use kMeans
		KMeansPlusPlusClusterer<ColorContainer> kmeansClusterer = new KMeansPlusPlusClusterer<>(2);
		List<ColorContainer> points = new ArrayList<>();
		for (Pair<Rect, double[]> pair : list) {
			Rect rect = pair.getLeft();
			double[] middleColor = pair.getRight();
			points.add(new ColorContainer(rect, middleColor));
		}

		List<CentroidCluster<ColorContainer>> centroidClusters = kmeansClusterer.cluster(points);
		List<ColorContainer> cluster1Points = centroidClusters.get(0).getPoints();
		double[] center1 = centroidClusters.get(0).getCenter().getPoint();
		List<ColorContainer> cluster2Points = centroidClusters.get(1).getPoints();
		double[] center2 = centroidClusters.get(1).getCenter().getPoint();

		Rect spoiledEdge = null;
		if (GeometricFunctions.euclideanDistance(center1, center2) > EDGE_COLOR_DISTANCE_THRESHOLD) {
			if (cluster1Points.size() == 1) {
				spoiledEdge = cluster1Points.get(0).getRect();
			}
			if (cluster2Points.size() == 1) {
				spoiledEdge = cluster2Points.get(0).getRect();
			}
		}


		if (spoiledEdge != null) {
			MatOfPoint spoiledEdgePoly = 
					new MatOfPoint(spoiledEdge.tl(), 
							new Point(spoiledEdge.br().x, spoiledEdge.tl().y),
							spoiledEdge.br(), 
							new Point(spoiledEdge.tl().x, spoiledEdge.br().y));
			// Paints the whole strip in place on img, which is the same image recognizeObjs goes
			// on to blur.
			Imgproc.fillConvexPoly(img, spoiledEdgePoly, darkBlueColor);
		}
	}

	private Mat crop(Mat inputImg) {
		// Example: crop 10 on 1000 rows keeps rows 100 to 899. submat shares pixel data with the
		// image it was taken from, which keeps that data after the image itself is released.
		Mat cropped = inputImg.submat(
				(int)(inputImg.rows() * (appParam.crop / 100.0)), 
				(int)(inputImg.rows() 
						- inputImg.rows() * (appParam.crop / 100.0)),
				(int)(inputImg.cols() * (appParam.crop / 100.0)), 
				(int)(inputImg.cols() 
						- inputImg.cols() * (appParam.crop / 100.0)));
		inputImg.release();
		return cropped;
	}

	/**
	 * run reads all five fields, and both recognizeObjs implementations set each of them.
	 */
	class Bundle {
		EarCarcass ear;
		ColorChecker colorChecker;
		Rect roi;
		Double mmPerPix;
		Mat calibrated;
	}
}
