package smirnov.regression;

import java.nio.DoubleBuffer;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.QRDecomposition;

/**
 * Creates regression models
 */
public class RegressionFactory {
	/**
	 * Order of the model's polynomial
	 */
	public enum Order {
		/** Affine transformation */
		FIRST
	}

	/**
	 * Creates an untrained model of the given order
	 * 
	 * @param order		order of the model
	 * @return			new model
	 */
	public static RegressionModel createModel(Order order) {
		switch (order) {
		case FIRST:
			return new FirstOrderModel();
		default:
			throw new IllegalArgumentException("Unsupported order: " + order);
		}
	}

	/**
	 * Affine model target = A * source + b, fitted by least squares.
	 * Source and target have the same dimension.
	 */
	private static class FirstOrderModel implements RegressionModel {
		/** (dimension + 1) x dimension coefficients; the last row is b */
		private double[][] coefficients;

		@Override
		public void train(List<DoubleBuffer> source, List<DoubleBuffer> target) {
			int dimension = source.get(0).capacity();
			double[][] x = new double[source.size()][dimension + 1];
			double[][] y = new double[target.size()][dimension];
			for (int i = 0; i < source.size(); i++) {
				for (int j = 0; j < dimension; j++) {
					x[i][j] = source.get(i).get(j);
					y[i][j] = target.get(i).get(j);
				}
				x[i][dimension] = 1;
			}
			coefficients = new QRDecomposition(new Array2DRowRealMatrix(x, false)).getSolver()
					.solve(new Array2DRowRealMatrix(y, false)).getData();
		}

		@Override
		public double getTransformationDeviance(List<DoubleBuffer> source, List<DoubleBuffer> target) {
			double sum = 0;
			for (int i = 0; i < source.size(); i++) {
				DoubleBuffer mapped = DoubleBuffer.allocate(source.get(i).capacity());
				for (int j = 0; j < mapped.capacity(); j++) {
					mapped.put(j, source.get(i).get(j));
				}
				calibrate(mapped);
				double squares = 0;
				for (int j = 0; j < mapped.capacity(); j++) {
					squares += Math.pow(mapped.get(j) - target.get(i).get(j), 2);
				}
				sum += Math.sqrt(squares);
			}
			return sum / source.size();
		}

		/**
		 * Maps the coordinate through the trained transformation in place
		 */
		@Override
		public void calibrate(DoubleBuffer coord) {
			int dimension = coefficients[0].length;
			double[] input = new double[dimension];
			for (int j = 0; j < dimension; j++) {
				input[j] = coord.get(j);
			}
			for (int k = 0; k < dimension; k++) {
				double value = coefficients[dimension][k];
				for (int j = 0; j < dimension; j++) {
					value += coefficients[j][k] * input[j];
				}
				coord.put(k, value);
			}
		}

		@Override
		public String getName() {
			return "First order (affine) regression";
		}
	}
}
