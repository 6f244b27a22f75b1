/*
 * Two static checks on numeric series held in JSON arrays. episodeEquivalent scales one series by
 * its largest value and returns index 1 of the regression result. validateEpisodeSnapshot reports
 * whether adding the after-outage values to the before-outage statistics lowers the standard
 * deviation by more than SIGMA_TOLERANCE.
 */
package com.norvatia.ml.timeseries.outageprediction.preprocess;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.json.JSONArray;

public class OutagePredictionPreprocess {
	/**
	 * Fractional drop required in standard deviation; 0.05 sets the threshold at 0.95 times the
	 * before value.
	 */
	public static final double SIGMA_TOLERANCE = 0.05;
	public static double episodeEquivalent(JSONArray episodeSnapshot) throws MLException {
		if(episodeSnapshot == null) {
			throw new MLException("Episode snapshot cannot be null !" , null);
		}
		int episodeDuration = episodeSnapshot.length();
		if(episodeDuration < 2) {
			throw new MLException("Atleast 2 instants must be recorded !" , null);
		}
		double[] events = new double[episodeDuration] , sortedEvents = new double[episodeDuration];
		for(int eventIndex = 0 ; eventIndex < episodeDuration ; eventIndex++) {
			events[eventIndex] = sortedEvents[eventIndex] = episodeSnapshot.getDouble(eventIndex);
		}
		// The sorted copy is only used to find the maximum; events keeps the original order for
		// the regression.
		Arrays.sort(sortedEvents);
		double max = sortedEvents[episodeDuration-1];
		// A zero maximum would make the division below yield infinities or NaN.
		if(max == 0) {
			throw new MLException("No non-zero entries present !" , null);
		}
		// Normalise by the maximum before fitting the regression slope
		events = DoubleStream.of(events).map(rawValue->rawValue/max).toArray();
		return TimeSeriesUtils.simpleRegression(events)[1];
	}
	public static boolean validateEpisodeSnapshot(JSONArray before , JSONArray after) throws MLException {
		if(before == null) {
			throw new MLException("Episode recorded before an outage cannot be null !" , null);
		}
		if(after == null) {
			throw new MLException("Episode recorded after an outage cannot be null !" , null);
		}
		int durationBefore = before.length() , durationAfter = after.length();
		if(durationBefore < 2) {
			throw new MLException("Atleast 2 instants must be recorded before an outage !" , null);
		}
		if(durationAfter < 2) {
			throw new MLException("Atleast 2 instants must be recorded after an outage !" , null);
		}
		BasicStatistics attributeStatistics = new BasicStatistics(IntStream.range(0 , durationBefore).mapToDouble(instant->before.getDouble(instant)).toArray());
		// Constant before-values leave no spread to compare against, so the check fails.
		if(attributeStatistics.isZeroVariance()) {
			return false;
		}
		double stdevBefore = MathUtils.fourDecimalFormat(attributeStatistics.getStandardDeviation());
		for(int index = 0 ; index < durationAfter ; index++) {
			// Each after value goes into the same statistics object, so the next deviation covers
			// both series together.
			attributeStatistics.updateStatistics(after.getDouble(index));
		}
		// Example: stdevBefore 2.0 gives a threshold of 1.9, so a combined 1.85 returns true and
		// 1.95 returns false.
		if(MathUtils.fourDecimalFormat(attributeStatistics.getStandardDeviation()) < (1.0-SIGMA_TOLERANCE)*stdevBefore) {
			return true;
		}
		return false;
	}
}
