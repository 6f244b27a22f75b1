package com.norvatia.ml.wrapper.util;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.util.Precision;

public class MathUtils {

	/**
	 * Every divisor of number, in ascending order.
	 */
	public static SortedSet<Integer> factors(int number) {
		SortedSet<Integer> factors = new TreeSet<>();
		for (int divisor = 1; divisor * divisor <= number; divisor++) {
			if (number % divisor == 0) {
				factors.add(divisor);
				factors.add(number / divisor);
			}
		}
		return factors;
	}

	public static double mean(double[] values) {
		return StatUtils.mean(values);
	}

	/**
	 * The bias-corrected sample standard deviation around the given mean.
	 */
	public static double standardDeviation(double[] values, double mean) {
		return Math.sqrt(StatUtils.variance(values, mean));
	}

	/**
	 * The values standardised: each one's distance from mean in standard deviations.
	 */
	public static double[] normalDistribution(double[] values, double mean, double stdev) {
		double[] standardised = new double[values.length];
		for (int index = 0; index < values.length; index++) {
			standardised[index] = (values[index] - mean) / stdev;
		}
		return standardised;
	}

	public static double fourDecimalFormat(double value) {
		return Precision.round(value, 4);
	}
}
