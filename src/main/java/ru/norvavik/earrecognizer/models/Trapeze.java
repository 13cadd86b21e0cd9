package ru.norvavik.earrecognizer.models;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.fitting.leastsquares.ParameterValidator;
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.obj.Vector;
import ru.norvavik.recognition.functions.GeometricFunctions;
import ru.norvavik.util.Pair;

/**
 * This is a class, that calculate parameters of trapeze model of lobe rotation vs stem of its rotation.
 *
 */
public class Trapeze {

	/**
	 * Segments of the stem line
	 */
	private List<Vector> stemLine;

	/**
	 * Array of observed points for optimization algorithm
	 */
	private final Vector2D[] observedPoints;

	/**
	 * The lengths of the longest and the shortest half-profile lines
	 */
	private double maxProfileLineLength = 0, minProfileLineLength = Double.MAX_VALUE;
	
	/**
	 * Stem length
	 */
	protected double L = 0;

	/**
	 * Values of trapeze model parameters x1, x2, h1, h2 are set in the constructor.
	 */
	protected double trapeze_x1, trapeze_x2, trapeze_h1, trapeze_h2;

	/**
	 * Root mean square error.
	 */
	protected double rms = Double.POSITIVE_INFINITY;

	/**
	 * Well-known optimization algorithm
	 */
	private LevenbergMarquardtOptimizer optimazer = new LevenbergMarquardtOptimizer();

	/**
	 * Object that validates parameters x1, x2, h1, h2 depending of observed points
	 */
	private ParameterValidator validator;

	/**
	 * Object that contains a function that is calculating distances
	 */
	private MultivariateJacobianFunction distances;

	/**
	 * If RMS is more than RMS_MAX_ERR_PER_OBSERVED_POINT * observedPoints.length,
	 * then the algorithm is considered as fallen into a local minimum.
	 */
	private final double RMS_MAX_ERR_PER_OBSERVED_POINT = 40;

	/**
	 * Object that contains an array of zeros.
	 * Goal - to find such set of parameters, that will result in 0 values in array after calculation
	 */
	private double[] zeros;

	/**
	 * Default constructor
	 * @param stemLine - segments of the stem line
	 * @param halfProfileLines - half-profile lines paired with their positions along the stem
	 */
	public Trapeze(List<Vector> stemLine, List<Pair<Pair<Point, Point>, Double>> halfProfileLines) {
		// L must be summed before the Jacobian function is built, because that object receives L
		// by value. getObservedPoints must run before the search loop, because it sets
		// maxProfileLineLength, which the start heights and the brute-force height range use.
		this.stemLine = stemLine;
		// ----- Get stem length -----
		for (Vector sigmentLine : stemLine)
			L += GeometricFunctions.length(sigmentLine);

		// ----- Get set of critical (observed) points for optimization algorithms -----
		observedPoints = getObservedPoints(halfProfileLines);

		// The validator reads the first and last observed points as the minimum and maximum
		// positions, so halfProfileLines must be ordered by stem position.
		validator = new TrapezeParameterValidator(observedPoints);
		distances = new TrapezeMultivariateJacobianFunction(this, observedPoints, L);
		// The target length must equal the number of residuals, one per observed point.
		zeros = new double[observedPoints.length];
		Arrays.fill(zeros, 0);

		// Optimisation:
		// One minimum search algorithm can be fallen into a local minimum
		// so we need to execute it more then one time with different begin point of search
		// I used the initial conditions as follows:
		for (int i = 0; i < observedPoints.length / 2; i++)
		{
			// Start i pairs the i-th point's position with its mirror from the end, so the starts
			// move inward. With 7 points there are 3 starts: (p0,p6), (p1,p5), (p2,p4). With fewer
			// than 2 points there are none. Both heights start at the longest half-profile line.
			double startX1 = observedPoints[i].getX();
			double startX2 = observedPoints[observedPoints.length - i - 1].getX();

			// Each residual is a squared distance, so getRMS is the root of the mean of squared
			// squared distances. Passing the 5000-evaluation cap throws an exception.
			LeastSquaresProblem problem = new LeastSquaresBuilder()
					.start(new double[] { startX1, startX2, maxProfileLineLength, maxProfileLineLength }).model(distances)
					.target(zeros).lazyEvaluation(false).maxEvaluations(5000).maxIterations(5000)
					.parameterValidator(validator).build();

			try {
				// A start that throws leaves the best result unchanged. If every start throws, rms
				// stays +infinity.
				LeastSquaresOptimizer.Optimum optimum = optimazer.optimize(problem);

				// save the best result
				if (optimum.getRMS() < rms) {
					rms = optimum.getRMS();
					trapeze_x1 = optimum.getPoint().getEntry(0);
					trapeze_x2 = optimum.getPoint().getEntry(1);
					trapeze_h1 = optimum.getPoint().getEntry(2);
					trapeze_h2 = optimum.getPoint().getEntry(3);
				}
			} catch (Exception e) {
			}
		}


		// With 10 observed points the fallback runs when the best RMS exceeds 400. With no points
		// the threshold is 0, so it always runs.
		if (rms > this.RMS_MAX_ERR_PER_OBSERVED_POINT * this.observedPoints.length)
		// So if for some reason none of the optimization algorithms
		// have managed to find the right parameter values
		// it is necessary to calculate them by brute force
		{
			System.out.println("Trapeze parameters will be calculating using brute-force method.");
			double[] bruteForceResult = gridBruteForceAlgorithm();

			// save the best result
			if (bruteForceResult[4] < rms) {
				trapeze_x1 = bruteForceResult[0];
				trapeze_x2 = bruteForceResult[1];
				trapeze_h1 = bruteForceResult[2];
				trapeze_h2 = bruteForceResult[3];
				rms = bruteForceResult[4];
			}
		}
	}

	/**
	 * Returning array that contains found minimum of function by brute-force algorithm
	 * Returning array consists 5 values:
	 * x1, x2, h1, h2 and RMS
	 * @return - array that contains x1, x2, h1, h2 and RMS
	 */
	private double[] gridBruteForceAlgorithm() {
		double best_x1 = 0, best_x2 = 0, best_h1 = 0, best_h2 = 0;
		// This local rms hides the field. Starting at MAX_VALUE means NaN scores (no points, 0/0)
		// never win.
		double rms = Double.MAX_VALUE;
		final short meshSize = 50;

		// Indices 0 and 50 are excluded, so x1 is never 0 or L. That gives 49^4 = 5,764,801
		// combinations, each costing one pass over the observed points.
		for (int i = 1; i < meshSize; i++)
			for (int j = 1; j < meshSize; j++)
				for (int k = 1; k < meshSize; k++)
					for (int l = 1; l < meshSize; l++)
					{
						// With L=100, i=10 and j=25: x1=20 and x2=20+80/50*25=60. x2 always lies
						// strictly between x1 and L. With a longest line of 30, heights run from 3
						// to 147 in steps of 3.
						double x1 = L / meshSize * i;
						double x2 = x1 + ((L - x1) / meshSize * j);
						double h1 = 5 * maxProfileLineLength / meshSize * k;
						double h2 = 5 * maxProfileLineLength / meshSize * l;

						double val = leastSquareDistance(x1, x2, h1, h2, L, observedPoints);
						// This score is the root of the summed squared distances divided by n. For
						// example, a sum of 16 over 4 points gives 1.
						val = Math.sqrt(val) / observedPoints.length;

						if (val < rms)
						{
							best_x1 = x1;
							best_x2 = x2;
							best_h1 = h1;
							best_h2 = h2;
							rms = val;
						}
					}

		return new double[] { best_x1, best_x2, best_h1, best_h2, rms };
	}

	/**
	 * Get observed points: for each half-profile line its position along the stem (x)
	 * and its length (y). Also updates the max and min half-profile line lengths.
	 * @param halfProfileLines half-profile lines paired with their positions along the stem
	 * @return the array of observed points
	 */
	private Vector2D[] getObservedPoints(List<Pair<Pair<Point, Point>, Double>> halfProfileLines)
	{
		Vector2D[] observedPoints = new Vector2D[halfProfileLines.size()];
		int ind = 0;
		Iterator<Pair<Pair<Point, Point>, Double>> it = halfProfileLines.iterator();
		while (it.hasNext())
		{
			Pair<Pair<Point, Point>, Double> halfProfileLinePair = it.next();
			Pair<Point, Point> halfProfileLine = halfProfileLinePair.getLeft();

			Point p1 = halfProfileLine.getLeft();
			Point p2 = halfProfileLine.getRight();
			double profileLineLength = GeometricFunctions.distance(p1, p2);
			// x is the position along the stem taken from the pair's right value, and y is the
			// half-profile line length. List order is kept.
			observedPoints[ind++] = new Vector2D(halfProfileLinePair.getRight(), profileLineLength);

			if (profileLineLength > maxProfileLineLength)
				maxProfileLineLength = profileLineLength;
			if (profileLineLength < minProfileLineLength)
				minProfileLineLength = profileLineLength;
		}

		return observedPoints;
	}

	/**
	 * Calculating sum of observed points squared distances to trapeze model
	 * @param x1 - parameter of trapeze
	 * @param x2 - parameter of trapeze
	 * @param h1 - parameter of trapeze
	 * @param h2 - parameter of trapeze
	 * @param L - stem length
	 * @param observedPoints - array of points that were observed
	 * @return - sum of leastsquare distances from points to LDT trapeze model
	 */
	public double leastSquareDistance(double x1, double x2, double h1, double h2, double L, Vector2D[] observedPoints)
	{
		double val = 0;
		for (Vector2D observedPoint : observedPoints)
		{
			double x = observedPoint.getX();
			{
				// The model is three lines: (0,0) to (x1,h1), then (x1,h1) to (x2,h2), then
				// (x2,h2) down to (L,0). With x1=20, x2=60, h1=30, h2=40 and L=100, the model
				// gives 15 at x=10, 35 at x=40 and 32 at x=80. Points outside [0, L] add nothing.
				// If x1=0 or x1=x2, the first or second branch is empty, so its division is never
				// reached.
				if (x >= 0 && x < x1)
					val += Math.pow(
							observedPoint.getY() - x * (h1 / x1)
							, 2);
				else if (x >= x1 && x < x2)
					val += Math.pow(
							observedPoint.getY() - (h1 + (x - x1) * ((h2 - h1) / (x2 - x1)))
							, 2);
				else if (x >= x2 && x <= L)
					val += Math.pow(
							observedPoint.getY() - (h2 - (x - x2) * (h2 / (L - x2))),
							2);
			}
		}
		return val;
	}

	/**
	 * Get squared distance of point to trapeze LDT model
	 * @param x1 - parameter of trapeze
	 * @param x2 - parameter of trapeze
	 * @param h1 - parameter of trapeze
	 * @param h2 - parameter of trapeze
	 * @param L - stem length
	 * @param observedPoint - observed point
	 * @return - squared distance from point to trapeze model
	 */
	public double leastSquarePointDistance(double x1, double x2, double h1, double h2, double L, Vector2D observedPoint)
	{
		double val = 0;
		{
			double x = observedPoint.getX();
			{
				// The branches must match leastSquareDistance exactly, because the optimizer
				// scores with this method and the brute force with the other. A point outside [0,
				// L] scores 0.
				if (x >= 0 && x < x1)
					val = Math.pow(
							observedPoint.getY() - x * (h1 / x1)
							, 2);
				else if (x >= x1 && x < x2)
					val = Math.pow(
							observedPoint.getY() - (h1 + (x - x1) * ((h2 - h1) / (x2 - x1)))
							, 2);
				else if (x >= x2 && x <= L)
					val = Math.pow(
							observedPoint.getY() - (h2 - (x - x2) * (h2 / (L - x2)))
							, 2);
			}
		}

		return val;
	}

	/**
	 * startPoint is the middle of the base. Heights are multiplied by direction, and image y grows
	 * downward, so -1 draws above the base (label "u") and 1 draws below (label "b", no L label).
	 * mmPerPix scales only the L label; every other label is a ratio to L.
	 */
	public void draw(Mat img, Point startPoint, int direction, double mmPerPix)
	{
		// BASE will be drawed like this:
		//
		//		|x1	     x2|
		//		| |       | |
		//		|	  h1   h2|
		//		|		 //	 |
		//		|	/	/	/|
		//		|/ /	  \	\|
		//		|/	  or  / |
		//		|--------L--|
		//		|	    		|

		// from left-bottom point to to right-bottom
		Point qlStartPoint = new Point(startPoint.x - (L / 2), startPoint.y);

		Point baseP1 = qlStartPoint;
		Point baseP2 = new Point(qlStartPoint.x + L, qlStartPoint.y);
		// from left-upper point to right-upper
		Point headP1 = new Point(qlStartPoint.x + trapeze_x1, qlStartPoint.y + trapeze_h1 * direction);
		Point headP2 = new Point(qlStartPoint.x + trapeze_x2, qlStartPoint.y + trapeze_h2 * direction);
		// left side
		Point leftSideP1 = qlStartPoint;
		Point leftSideP2 = new Point(qlStartPoint.x + trapeze_x1, qlStartPoint.y + trapeze_h1 * direction);
		// right side
		Point rightSideP1 = new Point(qlStartPoint.x + trapeze_x2, qlStartPoint.y + trapeze_h2 * direction);
		Point rightSideP2 = new Point(qlStartPoint.x + L, qlStartPoint.y);


		// Each observed point is drawn as a thin vertical line of its length at its stem position.
		for (Vector2D observedPoint : observedPoints)
		{
			double step = observedPoint.getX();
			double distance = observedPoint.getY();

			Imgproc.line(img, new Point(qlStartPoint.x + step, qlStartPoint.y),
					new Point(qlStartPoint.x + step, qlStartPoint.y + distance * direction),
					new Scalar(150, 100, 100), 1);
		}

		Imgproc.line(img, baseP1, baseP2, new Scalar(0, 0, 0), 3);
		Imgproc.line(img, headP1, headP2, new Scalar(0, 0, 0), 3);
		Imgproc.line(img, leftSideP1, leftSideP2, new Scalar(0, 0, 0), 3);
		Imgproc.line(img, rightSideP1, rightSideP2, new Scalar(0, 0, 0), 3);

		// x1,x2 and L info for each picture
		final short infoColSize = 300;
		final short infoRowSize = 85;
		final short infoUpShift = 700;
		// For example, startPoint.x=1100 gives a shift of 200.
		short infoLeftShift = (short) (startPoint.x / 5.5);

		// draw parameters info on upper (after 'direction' function) edge of each trapeze
		short rowNum = 0;
		String uOrB = direction < 0 ? "u" : "b";
		// The decimal separator is forced to '.', so labels do not depend on the default locale.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');
		DecimalFormat df = new DecimalFormat("0.00", otherSymbols);

		final int letterSize = 45;

		// lengths only for up image
		if (1 != direction) {
			Imgproc.putText(img, "L: " + df.format(L * mmPerPix),
					new Point(startPoint.x - infoLeftShift + direction * infoColSize,
							startPoint.y - infoUpShift + infoRowSize * rowNum), Imgproc.FONT_HERSHEY_PLAIN, 4, new Scalar(0, 0, 0), 2);
		}
		// Row 0 is skipped even when L is not drawn, so the rows line up between the upper and
		// bottom trapezes.
		rowNum++;

		// x1
		Imgproc.putText(img, "x", new Point(startPoint.x - infoLeftShift + direction * infoColSize,
				startPoint.y - infoUpShift + infoRowSize * rowNum), Imgproc.FONT_HERSHEY_PLAIN, 5, new Scalar(0, 0, 0), 2);
		Imgproc.putText(img, uOrB + "1",
				new Point(startPoint.x - infoLeftShift + direction * infoColSize + letterSize,
						startPoint.y - infoUpShift + infoRowSize * rowNum),
				Imgproc.FONT_HERSHEY_PLAIN, 3, new Scalar(0, 0, 0), 2);
		Imgproc.putText(img, "/L: " + df.format(trapeze_x1 / L),
				new Point(startPoint.x - infoLeftShift + direction * infoColSize + 2.2 * letterSize,
						startPoint.y - infoUpShift + infoRowSize * rowNum++),
				Imgproc.FONT_HERSHEY_PLAIN, 4, new Scalar(0, 0, 0), 2);

		// x2
		Imgproc.putText(img, "x", new Point(startPoint.x - infoLeftShift + direction * infoColSize,
				startPoint.y - infoUpShift + infoRowSize * rowNum), Imgproc.FONT_HERSHEY_PLAIN, 5, new Scalar(0, 0, 0), 2);
		Imgproc.putText(img, uOrB + "2",
				new Point(startPoint.x - infoLeftShift + direction * infoColSize + letterSize,
						startPoint.y - infoUpShift + infoRowSize * rowNum),
				Imgproc.FONT_HERSHEY_PLAIN, 3, new Scalar(0, 0, 0), 2);
		// This label shows the middle width (x2 - x1)/L, not x2/L.
		Imgproc.putText(img, "/L: " + df.format((trapeze_x2 - trapeze_x1) / L),
				new Point(startPoint.x - infoLeftShift + direction * infoColSize + 2.2 * letterSize,
						startPoint.y - infoUpShift + infoRowSize * rowNum++),
				Imgproc.FONT_HERSHEY_PLAIN, 4, new Scalar(0, 0, 0), 2);

		// y1
		Imgproc.putText(img, "y", new Point(startPoint.x - infoLeftShift + direction * infoColSize,
				startPoint.y - infoUpShift + infoRowSize * rowNum), Imgproc.FONT_HERSHEY_PLAIN, 5, new Scalar(0, 0, 0), 2);
		Imgproc.putText(img, uOrB + "1",
				new Point(startPoint.x - infoLeftShift + direction * infoColSize + letterSize,
						startPoint.y - infoUpShift + infoRowSize * rowNum),
				Imgproc.FONT_HERSHEY_PLAIN, 3, new Scalar(0, 0, 0), 2);
		Imgproc.putText(img, "/L: " + df.format(trapeze_h1 / L),
				new Point(startPoint.x - infoLeftShift + direction * infoColSize + 2.2 * letterSize,
						startPoint.y - infoUpShift + infoRowSize * rowNum++),
				Imgproc.FONT_HERSHEY_PLAIN, 4, new Scalar(0, 0, 0), 2);

		// y2
		Imgproc.putText(img, "y", new Point(startPoint.x - infoLeftShift + direction * infoColSize,
				startPoint.y - infoUpShift + infoRowSize * rowNum), Imgproc.FONT_HERSHEY_PLAIN, 5, new Scalar(0, 0, 0), 2);
		Imgproc.putText(img, uOrB + "2",
				new Point(startPoint.x - infoLeftShift + direction * infoColSize + letterSize,
						startPoint.y - infoUpShift + infoRowSize * rowNum),
				Imgproc.FONT_HERSHEY_PLAIN, 3, new Scalar(0, 0, 0), 2);
		Imgproc.putText(img, "/L: " + df.format(trapeze_h2 / L),
				new Point(startPoint.x - infoLeftShift + direction * infoColSize + 2.2 * letterSize,
						startPoint.y - infoUpShift + infoRowSize * rowNum++),
				Imgproc.FONT_HERSHEY_PLAIN, 4, new Scalar(0, 0, 0), 2);

		// rms info
		Imgproc.putText(img, "RMS: " + df.format(rms),
				new Point(startPoint.x - infoLeftShift + direction * infoColSize,
						startPoint.y - infoUpShift + infoRowSize * rowNum++),
				Imgproc.FONT_HERSHEY_PLAIN, 4, new Scalar(0, 0, 0), 1);
	}

}
