/*
 * Tests fit a first-order regression model to exactly affine samples and check its fit and
 * calibration, then check conversions between sRGB and other colour spaces.
 */
package smirnov.regression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class RegressionFactoryTest {

	@Test
	void firstOrderModelRecoversAnAffineMap() {
		double[][] a = {{0.9, 0.1, -0.2}, {0.05, 1.2, 0.0}, {-0.1, 0.3, 0.8}};
		double[] b = {0.02, -0.01, 0.05};
		// A fixed seed keeps the 24 samples, more than the 12 unknowns of the matrix and offset,
		// the same on every run.
		Random random = new Random(1);
		List<DoubleBuffer> source = new ArrayList<>();
		List<DoubleBuffer> target = new ArrayList<>();
		for (int n = 0; n < 24; n++) {
			double[] s = {random.nextDouble(), random.nextDouble(), random.nextDouble()};
			double[] t = new double[3];
			for (int i = 0; i < 3; i++) {
				t[i] = b[i] + a[i][0] * s[0] + a[i][1] * s[1] + a[i][2] * s[2];
			}
			source.add(DoubleBuffer.wrap(s));
			target.add(DoubleBuffer.wrap(t));
		}
		RegressionModel model = RegressionFactory.createModel(RegressionFactory.Order.FIRST);
		model.train(source, target);

		// The targets are exactly affine, so the fitted model should leave no deviance.
		assertEquals(0, model.getTransformationDeviance(source, target), 1e-9);
		DoubleBuffer coord = DoubleBuffer.wrap(new double[] {1, 0, 0});
		model.calibrate(coord);
		// Calibration rewrites the wrapped array in place; (1,0,0) maps to b plus column 0 of a:
		// 0.02+0.9, -0.01+0.05, 0.05-0.1.
		assertArrayEquals(new double[] {0.92, 0.04, -0.05}, coord.array(), 1e-9);
	}

	@Test
	void colourSpacesConvertFromAndToSrgb() {
		assertArrayEquals(new double[] {0.9505, 1.0, 1.089}, ColorSpace.XYZ.fromSRGB(new double[] {1, 1, 1}), 1e-3);
		assertArrayEquals(new double[] {0.2140, 0, 1}, ColorSpace.RGB.fromSRGB(new double[] {0.5, 0, 1}), 1e-3);
		double[] srgb = {0.2, 0.5, 0.9};
		assertArrayEquals(srgb, ColorSpace.XYZ.toSRGB(ColorSpace.XYZ.fromSRGB(srgb)), 1e-6);
		// Out-of-range inputs come back clamped: 1.3 becomes 1 and -0.2 becomes 0.
		assertArrayEquals(new double[] {1, 0, 0}, ColorSpace.RGB.toSRGB(new double[] {1.3, -0.2, 0}), 1e-9);
	}
}
