package com.norvatia.ml.timeseries.spectralanalysis;

/**
 * Discrete Fourier transform of a series, read for its strongest periodic component.
 */
public class FourierTransform {
	private final double[] series;

	public FourierTransform(double[] series) {
		this.series = series;
	}

	/**
	 * The period, in points, of the frequency with the most power, the constant term left out. A
	 * series with no cycle gives its own length or more.
	 */
	public int getFundamentalFrequency() {
		int size = series.length;
		int strongest = 1;
		double strongestPower = -1.0;
		for (int frequency = 1; frequency <= size / 2; frequency++) {
			double real = 0.0, imaginary = 0.0;
			for (int point = 0; point < size; point++) {
				double angle = 2 * Math.PI * frequency * point / size;
				real += series[point] * Math.cos(angle);
				imaginary -= series[point] * Math.sin(angle);
			}
			double power = real * real + imaginary * imaginary;
			if (power > strongestPower) {
				strongestPower = power;
				strongest = frequency;
			}
		}
		return (int) Math.round((double) size / strongest);
	}
}
