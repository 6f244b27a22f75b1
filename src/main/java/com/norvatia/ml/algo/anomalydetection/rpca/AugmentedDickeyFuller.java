package com.norvatia.ml.algo.anomalydetection.rpca;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Augmented Dickey-Fuller unit-root test. The first differences are regressed on the lagged level
 * and on the lagged differences, with a constant; when the level's t-statistic does not fall below
 * the 5% critical value, a unit root is not rejected and the series needs differencing.
 */
public class AugmentedDickeyFuller {
	/**
	 * 5% critical value of the test with a constant and no trend, for large samples.
	 */
	private static final double CRITICAL_VALUE = -2.86;

	private final double[] series;
	private double[] zeroPaddedDiff = null;
	private boolean needsDiff = false;

	public AugmentedDickeyFuller(double[] series) {
		this.series = series;
	}

	/**
	 * Runs the test with floor(cbrt(n - 1)) lagged differences. A series too short or too flat for
	 * the regression is left as it is.
	 */
	public void AugmentedDickeyFullerTest() {
		computeDiff();
		int lag = (int) Math.floor(Math.cbrt(series.length - 1));
		// diff[t] = series[t + 1] - series[t] stands at zeroPaddedDiff[t + 1]
		int observations = series.length - 1 - lag;
		double[] y = new double[observations];
		double[][] x = new double[observations][lag + 1];
		for (int row = 0; row < observations; row++) {
			int t = row + lag;
			y[row] = zeroPaddedDiff[t + 1];
			x[row][0] = series[t];
			for (int eachLag = 1; eachLag <= lag; eachLag++) {
				x[row][eachLag] = zeroPaddedDiff[t + 1 - eachLag];
			}
		}
		try {
			OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
			regression.newSampleData(y, x);
			// index 0 is the constant, index 1 the lagged level
			double tStatistic = regression.estimateRegressionParameters()[1]
					/ regression.estimateRegressionParametersStandardErrors()[1];
			needsDiff = !(tStatistic < CRITICAL_VALUE);
		} catch (MathIllegalArgumentException notEnoughData) {
			needsDiff = false;
		}
	}

	/**
	 * First differences behind one leading 0, as long as the series.
	 */
	public void computeDiff() {
		zeroPaddedDiff = new double[series.length];
		for (int index = 1; index < series.length; index++) {
			zeroPaddedDiff[index] = series[index] - series[index - 1];
		}
	}

	public double[] getZeroPaddedDiff() {
		if (zeroPaddedDiff == null) {
			computeDiff();
		}
		return zeroPaddedDiff;
	}

	public boolean isNeedsDiff() {
		return needsDiff;
	}
}
