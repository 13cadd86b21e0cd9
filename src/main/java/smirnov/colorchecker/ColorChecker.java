package smirnov.colorchecker;

import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.recognition.functions.GeometricFunctions;
import ru.norvavik.recognition.obj.Quad;

import smirnov.regression.ColorSpace;
import smirnov.regression.RegressionModel;

/**
 * 24-patch ColorChecker found on an image. The chart is divided into
 * COLUMNS x ROWS equal cells, a patch at the centre of each.
 */
public class ColorChecker {
	/** Width of the chart in millimetres, along its rows of 6 patches */
	public static final double WIDTH_MM = 82.55;
	/** Height of the chart in millimetres, along its columns of 4 patches */
	public static final double HEIGHT_MM = 57.15;
	/** Number of patch columns */
	public static final int COLUMNS = 6;
	/** Number of patch rows */
	public static final int ROWS = 4;
	/** Part of a cell's width and height, centred on it, from which a patch's colour is read */
	private static final double SAMPLED_PART = 0.5;
	/**
	 * Reference colours of the patches, 8-bit sRGB (R, G, B), row by row from the
	 * top-left patch (dark skin) to the bottom-right one (black)
	 */
	public static final int[][] REFERENCE_SRGB = {
			{115, 82, 68}, {194, 150, 130}, {98, 122, 157}, {87, 108, 67}, {133, 128, 177}, {103, 189, 170},
			{214, 126, 44}, {80, 91, 166}, {193, 90, 99}, {94, 60, 108}, {157, 188, 64}, {224, 163, 46},
			{56, 61, 150}, {70, 148, 73}, {175, 54, 60}, {231, 199, 31}, {187, 86, 149}, {8, 133, 161},
			{243, 243, 242}, {200, 200, 200}, {160, 160, 160}, {122, 122, 121}, {85, 85, 85}, {52, 52, 52}};

	/** The chart warped to an upright rectangle */
	private final Mat extractedField;
	/** The chart's outline on the image */
	private final Quad quad;

	/**
	 * Creates a ColorChecker
	 * 
	 * @param extractedField	the chart warped to an upright rectangle, 8-bit BGR
	 * @param quad				the chart's outline on the image
	 */
	public ColorChecker(Mat extractedField, Quad quad) {
		this.extractedField = extractedField;
		this.quad = quad;
	}

	/**
	 * Gets the image's area per pixel: the chart's area over the area of its quad
	 * 
	 * @return		square millimetres per pixel
	 */
	public double pixelArea() {
		return WIDTH_MM * HEIGHT_MM / Imgproc.contourArea(outline());
	}

	/**
	 * Colour-corrects an image. The model is trained on the patches' colours measured
	 * on the chart (in <b>sourceSpace</b>) and their reference colours (in <b>targetSpace</b>);
	 * every pixel of <b>img</b> goes through the model and back to BGR.
	 * 
	 * @param img			8-bit BGR image to correct
	 * @param model			untrained regression model
	 * @param sourceSpace	space of the measured colours
	 * @param targetSpace	space of the reference colours
	 * @return				new corrected 8-bit BGR image
	 */
	public Mat calibrate(Mat img, RegressionModel model, ColorSpace sourceSpace, ColorSpace targetSpace) {
		List<DoubleBuffer> source = new ArrayList<>(COLUMNS * ROWS);
		List<DoubleBuffer> target = new ArrayList<>(COLUMNS * ROWS);
		double cellWidth = (double) extractedField.cols() / COLUMNS;
		double cellHeight = (double) extractedField.rows() / ROWS;
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				Rect sampled = new Rect(
						(int) Math.round((column + (1 - SAMPLED_PART) / 2) * cellWidth),
						(int) Math.round((row + (1 - SAMPLED_PART) / 2) * cellHeight),
						Math.max(1, (int) (SAMPLED_PART * cellWidth)),
						Math.max(1, (int) (SAMPLED_PART * cellHeight)));
				Scalar bgr = Core.mean(extractedField.submat(sampled));
				source.add(DoubleBuffer.wrap(sourceSpace.fromSRGB(
						new double[] {bgr.val[2] / 255, bgr.val[1] / 255, bgr.val[0] / 255})));
				int[] reference = REFERENCE_SRGB[row * COLUMNS + column];
				target.add(DoubleBuffer.wrap(targetSpace.fromSRGB(
						new double[] {reference[0] / 255.0, reference[1] / 255.0, reference[2] / 255.0})));
			}
		}
		model.train(source, target);

		Mat bgrImg = img.isContinuous() ? img : img.clone();
		byte[] pixels = new byte[(int) bgrImg.total() * 3];
		bgrImg.get(0, 0, pixels);
		for (int i = 0; i < pixels.length; i += 3) {
			DoubleBuffer coord = DoubleBuffer.wrap(sourceSpace.fromSRGB(new double[] {
					(pixels[i + 2] & 0xFF) / 255.0, (pixels[i + 1] & 0xFF) / 255.0, (pixels[i] & 0xFF) / 255.0}));
			model.calibrate(coord);
			double[] rgb = targetSpace.toSRGB(coord.array());
			pixels[i] = toByte(rgb[2]);
			pixels[i + 1] = toByte(rgb[1]);
			pixels[i + 2] = toByte(rgb[0]);
		}
		Mat calibrated = new Mat(img.size(), CvType.CV_8UC3);
		calibrated.put(0, 0, pixels);
		return calibrated;
	}

	/**
	 * Fills the chart's quad on an image
	 * 
	 * @param img		image to fill on
	 * @param colour	fill colour
	 */
	public void fill(Mat img, Scalar colour) {
		Imgproc.fillConvexPoly(img, outline(), colour);
	}

	/**
	 * Draws the chart's outline and, at each patch's centre, the patch's reference colour
	 * 
	 * @param img		8-bit BGR image to draw on
	 */
	public void colorPrint(Mat img) {
		Imgproc.polylines(img, List.of(outline()), true, new Scalar(0, 255, 255), 2);
		// Patch centres on the upright chart, mapped onto the image through the quad.
		MatOfPoint2f upright = new MatOfPoint2f(new Point(0, 0), new Point(COLUMNS, 0),
				new Point(COLUMNS, ROWS), new Point(0, ROWS));
		Mat transform = Imgproc.getPerspectiveTransform(upright,
				new MatOfPoint2f(quad.tl(), quad.tr(), quad.br(), quad.bl()));
		Point[] centres = new Point[COLUMNS * ROWS];
		for (int i = 0; i < centres.length; i++) {
			centres[i] = new Point(i % COLUMNS + 0.5, i / COLUMNS + 0.5);
		}
		MatOfPoint2f projected = new MatOfPoint2f();
		Core.perspectiveTransform(new MatOfPoint2f(centres), projected, transform);
		int radius = (int) Math.max(2, GeometricFunctions.distance(quad.tl(), quad.tr()) / COLUMNS / 4);
		Point[] imgCentres = projected.toArray();
		for (int i = 0; i < imgCentres.length; i++) {
			int[] reference = REFERENCE_SRGB[i];
			Imgproc.circle(img, imgCentres[i], radius, new Scalar(reference[2], reference[1], reference[0]), -1);
			Imgproc.circle(img, imgCentres[i], radius, new Scalar(0, 255, 255), 1);
		}
	}

	private MatOfPoint outline() {
		return new MatOfPoint(quad.tl(), quad.tr(), quad.br(), quad.bl());
	}

	private static byte toByte(double component) {
		return (byte) Math.round(Math.min(1, Math.max(0, component)) * 255);
	}
}
