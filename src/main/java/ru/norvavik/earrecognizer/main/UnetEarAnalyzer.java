package ru.norvavik.earrecognizer.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.awns.Awns;
import ru.norvavik.earrecognizer.awns.Body;
import ru.norvavik.earrecognizer.obj.EarCarcass;
import ru.norvavik.earrecognizer.obj.EarRecognizerException;
import ru.norvavik.imgproc.workspace.AppParam;
import ru.norvavik.imgproc.workspace.OpUnit;
import ru.norvavik.imgproc.workspace.UnetOpUnit;
import ru.norvavik.imgproc.workspace.UnetWorkspace;
import ru.norvavik.recognition.functions.ContourFunctions;
import ru.norvavik.recognition.obj.Quad;

import smirnov.colorchecker.ColorChecker;
import smirnov.regression.ColorSpace;
import smirnov.regression.RegressionFactory;
import smirnov.regression.RegressionModel;

/**
 * 
 * @ClassName: UnetEarAnalyzer 
 * @Description: Ear analyzer that takes ColorChecker, body and awns masks from a U-Net mask image.
 *
 */
public class UnetEarAnalyzer extends EarAnalyzer {

	/**
	 * Needs a UnetWorkspace because recognizeObjs casts every OpUnit to UnetOpUnit.
	 */
	UnetEarAnalyzer(DataWriter dataWriter, 
			UnetWorkspace workspace,
			AppParam appParam) {

		super(dataWriter, workspace, appParam);
	}

	@Override
	protected Bundle recognizeObjs(
			Mat inputImg, OpUnit opUnit) 
					throws EarRecognizerException, IOException 
	{
		Bundle bundle = new Bundle();

		// Op unit carrying the unet mask file.
		UnetOpUnit unetOpUnit = (UnetOpUnit)opUnit;

		Mat unetMask = Imgcodecs.imread(unetOpUnit.unetMask().getCanonicalPath());

		ArrayList<Mat> dst = new ArrayList<>(3);
		// Mask channels in imread order: 0 ColorChecker, 1 ear body, 2 awns.
		Core.split(unetMask, dst);
		Mat ccMat = dst.get(0);
		Mat bodyMat = dst.get(1);
		Mat awnsMat = dst.get(2);

		// Combine awns and body mask into one.
		Mat earImprint = new Mat();
		// The ear imprint is the union of the awns and body masks.
		Core.bitwise_or(awnsMat, bodyMat, earImprint);

		//--> Recognise ColorChecker ------------------------------------------------------------------------------------------------
		List<MatOfPoint> ccContours = new ArrayList<>();
		// findContours is given a clone so the mask planes stay unchanged for later use.
		Imgproc.findContours(ccMat.clone(), ccContours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		// Get max area contour assuming that it is colorChecker.
		MatOfPoint ccContour = ContourFunctions.getMaxAreaContour(ccContours);
		MatOfPoint2f ccContour2f = new MatOfPoint2f(ccContour.toArray());

		// Fit rectangle around contour.
		RotatedRect ccRect = Imgproc.minAreaRect(ccContour2f);
		Point[] pts = new Point[4]; 
		ccRect.points(pts);
		Quad ccQuad = new Quad(pts[0], pts[1], pts[2], pts[3]);
		Mat extractedColorChecker = ccQuad.getTransformedField(inputImg);
		bundle.colorChecker = new ColorChecker(extractedColorChecker, ccQuad);
		bundle.mmPerPix = Math.sqrt(bundle.colorChecker.pixelArea());

		//--> Color correct image --------------------------------------------------------------------------------------------------------------
		RegressionModel model =  RegressionFactory.createModel(RegressionFactory.Order.FIRST);
		// Unlike the base class, there is no spoiled-edge check, blur, or ColorChecker and pin
		// fill here.
		bundle.calibrated = bundle.colorChecker.calibrate(
				inputImg, model, ColorSpace.RGB, ColorSpace.XYZ);


		// -- Detect ear --------------------------------------------------------------------------------------------------------------------
		//--> Find ear contour.
		List<MatOfPoint> contours = new ArrayList<>();
		Imgproc.findContours(earImprint.clone(), contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		MatOfPoint earContour = ContourFunctions.getMaxAreaContour(contours);				

		// Detect roi
		bundle.roi = Imgproc.boundingRect(earContour);
		// Get ear contour area.
		double earArea = Imgproc.contourArea(earContour);

		//--> Find awns contour.
		List<MatOfPoint> awnContours = new ArrayList<>();
		Imgproc.findContours(awnsMat.clone(), awnContours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);

		// Calculate awns area.
		double awnsArea = 0.0;
		// The awns area sums every outer awn contour, while the body uses only the largest one.
		for (MatOfPoint awns : awnContours)
			awnsArea += Imgproc.contourArea(awns);

		// Ratio to ear area.
		Awns awns = new Awns(awnsMat, awnsArea, awnsArea / earArea);

		//--> Find ear body contour.
		List<MatOfPoint> bodyAndOtherContours = new ArrayList<>();
		Imgproc.findContours(bodyMat.clone(), bodyAndOtherContours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		// Get contour with max area assuming that it is body contour.
		MatOfPoint bodyContour = ContourFunctions.getMaxAreaContour(bodyAndOtherContours);

		// Get body contour area. 
		double bodyArea = Imgproc.contourArea(bodyContour);
		// Ratio to ear area.
		Body body = new Body(bodyMat, bodyContour, bodyArea, bodyArea / earArea);

		// The builder gets the mask, not the calibrated image.
		EarCarcass.EarCarcassBuilder earBuilder = 
				new EarCarcass.EarCarcassBuilder(earImprint, awns, body, bundle.mmPerPix.doubleValue());
		bundle.ear = earBuilder.build();

		return bundle;

	}
}
