package smirnov.colorchecker;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.recognition.obj.Quad;

/**
 * Finds a ColorChecker on an image by matching the keypoints of its reference image
 */
public class FindColorChecker {
	/** Largest distance in pixels of a RANSAC inlier from its projection */
	private static final double RANSAC_REPROJECTION_THRESHOLD = 3;
	/** Path of the reference image of the chart */
	private final String referenceImagePath;
	/** Keypoint detector, extractor and matcher settings */
	private final MatchingModel matchingModel;

	/**
	 * Creates a finder
	 * 
	 * @param referenceImagePath	path of the reference image, the whole chart and nothing else
	 * @param matchingModel			settings of keypoint matching
	 */
	public FindColorChecker(String referenceImagePath, MatchingModel matchingModel) {
		this.referenceImagePath = referenceImagePath;
		this.matchingModel = matchingModel;
	}

	/**
	 * Finds the chart: the reference image's corners projected onto <b>img</b>
	 * 
	 * @param img	image with the chart
	 * @return		quad of the chart
	 * @throws CvException if the reference image can't be read or the chart isn't found
	 */
	public Quad findColorChecker(Mat img) {
		Point[] corners = projectReferenceCorners(img);
		return new Quad(corners[0], corners[1], corners[2], corners[3]);
	}

	/**
	 * Finds the chart as the rectangle that best fits the reference image's corners projected
	 * onto <b>img</b>: centred on them, with the mean direction and lengths of their sides
	 * 
	 * @param img	image with the chart
	 * @return		quad of the chart, a rectangle
	 * @throws CvException if the reference image can't be read or the chart isn't found
	 */
	public Quad findBestFitColorChecker(Mat img) {
		// Projected corners in the reference image's order: top-left, top-right, bottom-right, bottom-left.
		Point[] c = projectReferenceCorners(img);
		// Direction of the chart's width, summed over its four sides, the left and right ones turned by 90 degrees.
		double ux = (c[1].x - c[0].x) + (c[2].x - c[3].x) + (c[3].y - c[0].y) + (c[2].y - c[1].y);
		double uy = (c[1].y - c[0].y) + (c[2].y - c[3].y) - (c[3].x - c[0].x) - (c[2].x - c[1].x);
		double norm = Math.hypot(ux, uy);
		ux /= norm;
		uy /= norm;
		// Mean lengths of the opposite sides along the width direction and across it.
		double width = ((c[1].x - c[0].x + c[2].x - c[3].x) * ux + (c[1].y - c[0].y + c[2].y - c[3].y) * uy) / 2;
		double height = ((c[3].y - c[0].y + c[2].y - c[1].y) * ux - (c[3].x - c[0].x + c[2].x - c[1].x) * uy) / 2;
		Point centre = new Point((c[0].x + c[1].x + c[2].x + c[3].x) / 4, (c[0].y + c[1].y + c[2].y + c[3].y) / 4);
		Point[] corners = new Point[4];
		new RotatedRect(centre, new Size(width, height), Math.toDegrees(Math.atan2(uy, ux))).points(corners);
		return new Quad(corners[0], corners[1], corners[2], corners[3]);
	}

	/**
	 * Matches the keypoints of <b>img</b> to those of the reference image, keeps the matches that
	 * pass the ratio test and projects the reference image's corners through the homography
	 * that RANSAC finds from them.
	 */
	private Point[] projectReferenceCorners(Mat img) {
		Mat reference = Imgcodecs.imread(referenceImagePath, Imgcodecs.IMREAD_GRAYSCALE);
		if (reference.empty()) {
			throw new CvException("Can't read the ColorChecker reference image " + referenceImagePath);
		}
		Mat gray = new Mat();
		Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGR2GRAY);

		MatOfKeyPoint referenceKeypoints = new MatOfKeyPoint();
		MatOfKeyPoint imgKeypoints = new MatOfKeyPoint();
		Mat referenceDescriptors = new Mat();
		Mat imgDescriptors = new Mat();
		matchingModel.getDetector().detect(reference, referenceKeypoints);
		matchingModel.getExtractor().compute(reference, referenceKeypoints, referenceDescriptors);
		matchingModel.getDetector().detect(gray, imgKeypoints);
		matchingModel.getExtractor().compute(gray, imgKeypoints, imgDescriptors);

		List<Point> referencePoints = new ArrayList<>();
		List<Point> imgPoints = new ArrayList<>();
		if (!referenceDescriptors.empty() && !imgDescriptors.empty()) {
			List<MatOfDMatch> knnMatches = new ArrayList<>();
			DescriptorMatcher.create(matchingModel.getMatcherType())
					.knnMatch(imgDescriptors, referenceDescriptors, knnMatches, 2);
			KeyPoint[] referenceArray = referenceKeypoints.toArray();
			KeyPoint[] imgArray = imgKeypoints.toArray();
			for (MatOfDMatch knnMatch : knnMatches) {
				DMatch[] best = knnMatch.toArray();
				if (best.length == 2 && best[0].distance < matchingModel.getRatio() * best[1].distance) {
					referencePoints.add(referenceArray[best[0].trainIdx].pt);
					imgPoints.add(imgArray[best[0].queryIdx].pt);
				}
			}
		}
		if (referencePoints.size() < 4) {
			throw new CvException("ColorChecker not found: " + referencePoints.size() + " matches");
		}

		Mat homography = Calib3d.findHomography(
				new MatOfPoint2f(referencePoints.toArray(new Point[0])),
				new MatOfPoint2f(imgPoints.toArray(new Point[0])),
				Calib3d.RANSAC, RANSAC_REPROJECTION_THRESHOLD);
		if (homography.empty()) {
			throw new CvException("ColorChecker not found: no homography");
		}
		MatOfPoint2f corners = new MatOfPoint2f(
				new Point(0, 0),
				new Point(reference.cols(), 0),
				new Point(reference.cols(), reference.rows()),
				new Point(0, reference.rows()));
		MatOfPoint2f projected = new MatOfPoint2f();
		Core.perspectiveTransform(corners, projected, homography);
		return projected.toArray();
	}
}
