/*
 * Checks the unit-root test on seeded data: a 200-step Gaussian random walk must be flagged as
 * needing differencing, and white noise of the same length must not.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class AugmentedDickeyFullerTest {

	@Test
	void aRandomWalkNeedsDifferencingAndNoiseDoesNot() {
		Random random = new Random(3);
		double[] walk = new double[200], noise = new double[200];
		for (int index = 1; index < 200; index++) {
			walk[index] = walk[index - 1] + random.nextGaussian();
			noise[index] = random.nextGaussian();
		}
		AugmentedDickeyFuller unitRoot = new AugmentedDickeyFuller(walk);
		unitRoot.AugmentedDickeyFullerTest();
		assertTrue(unitRoot.isNeedsDiff());
		AugmentedDickeyFuller stationary = new AugmentedDickeyFuller(noise);
		stationary.AugmentedDickeyFullerTest();
		assertFalse(stationary.isNeedsDiff());

		// The zero-padded difference keeps the length: a leading 0, then 3 − 1 = 2 and 0 − 3 = −3.
		assertArrayEquals(new double[] { 0, 2, -3 }, new AugmentedDickeyFuller(new double[] { 1, 3, 0 }).getZeroPaddedDiff());
	}
}
