/*
 * Checks how TrapezeParameterValidator clamps a four-value parameter vector, given observed points
 * whose x positions are 10, 30 and 50.
 */
package ru.norvavik.earrecognizer.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.junit.jupiter.api.Test;

class TrapezeParameterValidatorTest {

	@Test
	void topPointsStayOrderedWithinTheObservedPoints() {
		TrapezeParameterValidator validator = new TrapezeParameterValidator(
				new Vector2D[] {new Vector2D(10, 5), new Vector2D(30, 8), new Vector2D(50, 6)});

		// 80 ends 0.1 below the second value 30, and the negative third value becomes 0.
		assertArrayEquals(new double[] {29.9, 30, 0, 4},
				validator.validate(new ArrayRealVector(new double[] {80, 30, -1, 4})).toArray(), 1e-9);
		// Both top values end at 10, the smallest x, and the negative fourth value becomes 0.
		assertArrayEquals(new double[] {10, 10, 3, 0},
				validator.validate(new ArrayRealVector(new double[] {12, 4, 3, -2})).toArray(), 1e-9);
		// Values already in range come back unchanged.
		assertArrayEquals(new double[] {20, 40, 3, 4},
				validator.validate(new ArrayRealVector(new double[] {20, 40, 3, 4})).toArray(), 1e-9);
	}
}
