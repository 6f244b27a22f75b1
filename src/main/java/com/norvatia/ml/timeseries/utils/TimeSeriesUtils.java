package com.norvatia.ml.timeseries.utils;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class TimeSeriesUtils {

	/**
	 * Least-squares line of the values against their indices: {intercept, slope}.
	 */
	public static double[] simpleRegression(double[] values) {
		SimpleRegression regression = new SimpleRegression();
		for (int index = 0; index < values.length; index++) {
			regression.addData(index, values[index]);
		}
		return new double[] { regression.getIntercept(), regression.getSlope() };
	}
}
