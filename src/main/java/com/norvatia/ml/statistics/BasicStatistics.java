package com.norvatia.ml.statistics;

import java.io.Serializable;

/**
 * Running mean and sample standard deviation, extended one value at a time. Stored inside outage
 * models, so its fields are part of their serialized form.
 */
public class BasicStatistics implements Serializable {
	private static final long serialVersionUID = 1L;

	private long count = 0;
	private double mean = 0.0;
	/**
	 * Sum of the squared distances from the running mean.
	 */
	private double squaredDeviations = 0.0;

	public BasicStatistics(double[] values) {
		for (double value : values) {
			updateStatistics(value);
		}
	}

	public double getMean() {
		return mean;
	}

	/**
	 * 0 for fewer than two values.
	 */
	public double getStandardDeviation() {
		return count > 1 ? Math.sqrt(squaredDeviations / (count - 1)) : 0.0;
	}

	public boolean isZeroVariance() {
		return getStandardDeviation() == 0.0;
	}

	public void updateStatistics(double value) {
		count++;
		double delta = value - mean;
		mean += delta / count;
		squaredDeviations += delta * (value - mean);
	}
}
