/*
 * Drives MatrixSketching.detect on a hand-built sketch of two features whose reduced subspace is
 * feature 0 alone, so each point's score can be worked out by hand. One test checks that the
 * custom auto-set criterion counts each normal score into the sketch's running size and mean. The
 * other checks that deep explanation, on a sketch whose deepExplain flag was never set, needs
 * pastWeek data and reports a Rise.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.jupiter.api.Test;

class MatrixSketchingDetectTest {

	// Two features, subspace along feature 0, so a point (x, y) of unit norm scores |y|.
	private static MatrixSketching detector(Boolean deepExplain) {
		SketchMatrix sketch = new SketchMatrix();
		sketch.setNoOfFeatures(2);
		sketch.setUReducedDimension(MatrixUtils.createColumnRealMatrix(new double[] { 1, 0 }));
		sketch.setEll(1);
		sketch.setReducedDimension(1);
		if (deepExplain != null)
			sketch.setDeepExplain(deepExplain);
		// Running statistics start at 10 scores with mean 0.6 and variance 0.01; the first test
		// adds two scores of 0.6, so its mean must stay 0.6 and its size reach 12.
		sketch.setCurrentSize(10);
		sketch.setCurrentMean(0.6);
		sketch.setCurrentVariance(0.01);
		sketch.setCurrentCustomThreshold(100);
		MatrixSketching detector = new MatrixSketching();
		detector.setSketch(sketch);
		return detector;
	}

	private static RealMatrix columns(double[]... points) {
		// Each argument is one point; transposing puts one point in each column and one feature in
		// each row.
		return MatrixUtils.createRealMatrix(points).transpose();
	}

	@Test
	void customThresholdFoldsEveryNormalScoreIntoTheRunningMean() throws Exception {
		MatrixSketching detector = detector(false);
		// (0.8, 0.6) has norm 1 and scores |0.6| = 0.6, the running mean, so two such points move
		// the size from 10 to 12 and leave the mean at 0.6.
		detector.detect(columns(new double[] { 0.8, 0.6 }, new double[] { 0.8, 0.6 }),
				MatrixSketchingCriterion.CUSTOM_AUTO_SET_THRESHOLD, 0, null, 0);
		assertEquals(List.of(0, 1), detector.getNormalIndices());
		assertEquals(0.6, detector.getSketch().getCurrentMean(), 1e-12);
		assertEquals(12, detector.getSketch().getCurrentSize(), 0);
	}

	// A sketch without the flag (stored before it existed) counts as deep and has no look-up, so
	// the weekday history must come from pastWeek.
	@Test
	void sketchWithoutFlagOrLookUpExplainsFromPastWeekOnly() throws Exception {
		// Point 0 lies almost on feature 0 and point 1 mostly along feature 1, which makes point 1
		// the one anomaly expected at threshold 0.5.
		RealMatrix points = columns(new double[] { 1, 0.01 }, new double[] { 0.8, 6 });
		MLException e = assertThrows(MLException.class, () -> detector(null).detect(points,
				MatrixSketchingCriterion.MANUALLY_SET_THRESHOLD, 0.5, null, 1700000000L));
		assertEquals("pastWeek data unavailable", e.getMessage());

		// Two feature rows of 24 hourly values, sine and cosine waves around 1 that never pass
		// 1.5, so feature 1's value 6 is reported as a Rise with Actual 6.
		double[][] pastWeek = new double[2][24];
		for (int h = 0; h < 24; h++) {
			pastWeek[0][h] = 1 + 0.5 * Math.sin(2 * Math.PI * h / 24);
			pastWeek[1][h] = 1 + 0.5 * Math.cos(2 * Math.PI * h / 24);
		}
		MatrixSketching detector = detector(null);
		detector.detect(points, MatrixSketchingCriterion.MANUALLY_SET_THRESHOLD, 0.5,
				MatrixUtils.createRealMatrix(pastWeek), 1700000000L);
		assertEquals(List.of(1), detector.getAnomalyIndices());
		Map<String, Map<String, Double>> feature = detector.getDeepExplanation().get(1).get(1);
		assertEquals(6, feature.get("Rise").get("Actual"), 1e-12);
		// The missing flag counts as deep, and the check shows the sketch now carries it as true.
		assertTrue(detector.getSketch().isDeepExplain());
	}
}
