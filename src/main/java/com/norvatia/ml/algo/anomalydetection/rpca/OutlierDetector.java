package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.primes.Primes;
import org.apache.commons.math3.stat.StatUtils;
import org.json.JSONObject;

/**
 * RPCA-based detector. It reshapes the series into a grid, splits it into low-rank, sparse and
 * error parts, and reports query points whose sparse part exceeds the threshold.
 */
public final class OutlierDetector implements Serializable {
	private static final long serialVersionUID = 1L;

	private static double lPENALTY_DEFAULT_NO_DIFF = 1.0;
	private static double sPENALTY_DEFAULT_NO_DIFF = 1.4;
	private static final double DROP_THRESHOLD = 25.0;

	public static final String TRAINING_POINT = "_trainingPoint";
	public static final String QUERY_POINT    = "_queryPoint";

	public static JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) {
		return new JSONObject();
	}

	public QueryResponse detectOutlier(QueryParameters queryParameters, RPCAParameters algorithmParams)
			throws MLException {
		// Every point is treated as a query point and none as training.
		return detectOutlier(queryParameters, algorithmParams, 0,
				((TimeSeriesData) queryParameters.getData()).getList().size());
	}

	public QueryResponse detectOutlier(QueryParameters queryParameters, RPCAParameters algorithmParams,
			int trainListSize, int queryListSize) throws MLException {
		TimeSeriesData data = (TimeSeriesData) queryParameters.getData();

		return detectOutlier(data, algorithmParams, trainListSize, queryListSize);
	}

	public QueryResponse detectOutlier(TimeSeriesData data, RPCAParameters algorithmParams) throws MLException {

		int trainingListSize = data.getTrainListSize();
		int listSize = 0;
		
		try {
			listSize = data.getList() != null ? data.getList().size() : data.getDoubleList().size();
		} catch (NullPointerException npException) {
			throw new MLException(StatusCode.BAD_REQUEST, "No data given", npException);
		}
		int queryListSize = algorithmParams.getQueryPoints();
		
		// queryPoints of 0 queries everything after the data's own train size. Otherwise the last
		// queryPoints are queried and the rest is training: 100 points with queryPoints 20 gives
		// 80 training points.
		if (queryListSize > listSize)
			throw new MLException(StatusCode.BAD_REQUEST,
					"Points requested for query are greater than those provided !", null);
		else if (queryListSize == 0)
			queryListSize = listSize - trainingListSize;
		else
			trainingListSize = listSize - queryListSize;

		if (queryListSize < 1)
			throw new MLException(StatusCode.BAD_REQUEST,
					"Atleast one query point is required when train limit is set / Invalid train limit", null);

		return detectOutlier(data, algorithmParams, trainingListSize, queryListSize);
	}

	public QueryResponse detectOutlier(TimeSeriesData data, RPCAParameters algorithmParams, int trainListSize,
			int queryListSize) throws MLException {

		List<Double> dataList = null;
		try {
			dataList = (data.getList() != null ? Utils.asDoubleList(data.getList()) : data.getDoubleList());
		} catch (NullPointerException npException) {
			throw new MLException(StatusCode.BAD_REQUEST, "No data given", npException);
		}

		return detectOutlier(dataList, algorithmParams.doADFT(), algorithmParams.isForceDiff(), trainListSize,
				queryListSize, algorithmParams.getRecentPoints(), algorithmParams.getLeastSeason(),
				algorithmParams.getThreshold(), algorithmParams.getFilterAnomaliesBelow(),
				algorithmParams.getFilterLowerAnomaliesBelow(), algorithmParams.getFilterUpperAnomaliesBelow());
	}

	/**
	 * 
	 * @param data                 The input data with training and predict points
	 * @param doADFT               Determines whether Dickey-Fuller test should be
	 *                             performed
	 * @param forceDiff            Determines whether Diff operation should be
	 *                             performed
	 * @param trainingPoints       No. of Training points.
	 * @param queryPoints          No. of predict points.
	 * @param recentPoints         Recent points to judge the significance of
	 *                             anomaly.
	 * @param leastSeason          The least season to be used to estimate the cycle
	 *                             of seasonal pattern in data.
	 * @param threshold            Anomaly Threshold value.
	 * @param filterAnomaliesBelow The value below which the anomalies should be
	 *                             filtered against deviation percentage.
	 * @return QueryResult of the detection of anomalies.
	 */
	public QueryResult detectOutlier(List<Double> data, boolean doADFT, boolean forceDiff, int trainingPoints,
			int queryPoints, int recentPoints, int leastSeason, double threshold, double filterAnomaliesBelow,
			double filterLowerAnomaliesBelow, double filterUpperAnomaliesBelow) throws MLException {

		// lower and upper filters should not be present when filterAnomaliesBelow is set
		if (filterAnomaliesBelow != 0.0) {
			if (filterLowerAnomaliesBelow != 0.0)
				throw new MLException(StatusCode.BAD_REQUEST,
						"Cannot specify filterLowerAnomaliesBelow when filterAnomaliesBelow is specified", null);
			if (filterUpperAnomaliesBelow != 0.0)
				throw new MLException(StatusCode.BAD_REQUEST,
						"Cannot specify filterUpperAnomaliesBelow when filterAnomaliesBelow is specified", null);

			// A single filter is copied to both directions, so the per-direction checks below
			// apply it as well.
			filterUpperAnomaliesBelow = filterLowerAnomaliesBelow = filterAnomaliesBelow;
		}

		int size = data.size();
		double[] inputArray = new double[size];
		IntStream.range(0, size).forEach(n -> inputArray[n] = data.get(n).doubleValue());

		// series passed to the DFT [For finding seasonal anomalies]
		double[] detrendedSeries = new double[size];
		System.arraycopy(inputArray, 0, detrendedSeries, 0, size);

		AugmentedDickeyFuller dickeyFullerTest = new AugmentedDickeyFuller(inputArray);

		// forceDiff differences without running the test. The differenced series is zero padded,
		// so its length still equals size.
		if (forceDiff) {
			dickeyFullerTest.computeDiff();
			detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
		} else if (doADFT) {
			dickeyFullerTest.AugmentedDickeyFullerTest();
			if (dickeyFullerTest.isNeedsDiff())
				detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
		}

		FourierTransform fft = new FourierTransform(detrendedSeries);
		int frequency = fft.getFundamentalFrequency();

		int nRows = 24, nColumns = 1;

		// size > frequency && frequency >= leastSeason defines that the
		// input has seasonal effects.
		if (frequency >= size || frequency < leastSeason) {
			int nearestComposite = size;
			// A prime size would only split as 1 by size, so one extra zero cell is allowed.
			// Example: 13 becomes 14, with divisors 1, 2, 7, 14 and a 2 x 7 grid.
			if (Primes.isPrime(size))
				nearestComposite = size + 1;

			// Find the factors and store them in sorted format
			SortedSet<Integer> factorsSet = MathUtils.factors(nearestComposite);

			int factorsCount = factorsSet.size();
			Integer[] factors = factorsSet.toArray(new Integer[factorsCount]);

			int midFactor = factorsCount / 2;
			// For divisors 1, 2, 3, 4, 6, 12 of 12 the middle pair gives 3 x 4. A perfect square
			// such as 16 has an odd count and gives 4 x 4.
			if (factorsCount % 2 == 0) {
				nRows = factors[midFactor - 1];
				nColumns = factors[midFactor];
			} else {
				nRows = nColumns = factors[midFactor];
			}
		} else {
			// One season per column, and the last column may be part-filled. Size 100 with
			// frequency 24 gives 24 x 5, with the last 20 cells zero.
			nRows = frequency;
			nColumns = size / nRows;
			if (size % nRows != 0) {
				nColumns++;
			}
		}

		double lpenalty = 0.0;
		Double spenalty = null;
		double[][] outputL, outputS, outputE;

		if (spenalty == null) {
			lpenalty = lPENALTY_DEFAULT_NO_DIFF;
			// The sparse penalty shrinks with the larger grid side: 24 x 5 gives 1.4 / sqrt(24),
			// about 0.286.
			spenalty = sPENALTY_DEFAULT_NO_DIFF / Math.sqrt(Math.max(nRows, nColumns));
		}

		double[] transformedSeries = Arrays.copyOfRange(detrendedSeries, 0, size);

		double mean = MathUtils.mean(transformedSeries);
		double stdev = MathUtils.standardDeviation(transformedSeries, mean);

		// standardise the series
		if (stdev != 0.0)
			transformedSeries = MathUtils.normalDistribution(transformedSeries, mean, stdev);

		// transfom input to 2D matrix.
		double[][] input2DArray = VectorToMatrix(transformedSeries, nRows, nColumns);

		RPCA rSVD = new RPCA(input2DArray, lpenalty, spenalty);

		// Output value of error matrix, sparse matrix(anom), low rank matrix data.
		outputE = rSVD.getErrorMatrix().getData();
		outputS = rSVD.getSparseMatrix().getData();
		outputL = rSVD.getLowRankMatrix().getData();

		// denormalising rpca output.
		for (int rowIndex = 0; rowIndex < nRows; rowIndex++) {
			for (int columnIndex = 0; columnIndex < nColumns; columnIndex++) {
				outputL[rowIndex][columnIndex] = outputL[rowIndex][columnIndex] * stdev + mean;
				outputS[rowIndex][columnIndex] = outputS[rowIndex][columnIndex] * stdev;
				outputE[rowIndex][columnIndex] = outputE[rowIndex][columnIndex] * stdev;
			}
		}

		ArrayList<Integer> anomalies = new ArrayList<>();
		ArrayList<Integer> detectedFlatIndices = new ArrayList<>();

		Map<Integer, Map<String, Double>> explanation = new LinkedHashMap<>();
		Map<Integer, Map<String, Double>> upperAnomalies = new LinkedHashMap<>();
		Map<Integer, Map<String, Double>> lowerAnomalies = new LinkedHashMap<>();

		Set<Integer> falsePositives = new HashSet<Integer>();
		Set<Integer> seasonalFalsePositives = new HashSet<Integer>();

		// initialising variable for iteration.
		int previousIndex = -1, anomalyIndex;
		double expectedValue = 0.0;
		// finds the anomaly index
		for (int i = 0; i < nColumns; i++) {
			for (int j = 0; j < nRows; j++) {
				if (Math.abs(outputS[j][i]) > threshold) {

					// flat index of the anomaly in a list
					int flatIndex = i * nRows + j;
					// This index is relative to the first query point. detectedFlatIndices keeps
					// absolute indices, including those in the training range.
					anomalyIndex = flatIndex - trainingPoints;

					detectedFlatIndices.add(flatIndex);

					// current loop queryIndex
					if (flatIndex < trainingPoints + queryPoints && flatIndex >= trainingPoints) {
						expectedValue = outputL[j][i] + outputE[j][i];
						// This matches the branch that chose detrendedSeries. On a differenced
						// series, L + E estimates a change, so the previous actual value is added
						// back to give a level.
						if (doADFT ? (dickeyFullerTest.isNeedsDiff() || forceDiff) : forceDiff) {
							// if index is 0, zero padding. so actual value can be taken.
							if (flatIndex == 0)
								expectedValue = expectedValue + inputArray[flatIndex];
							else
								expectedValue = expectedValue + inputArray[flatIndex - 1];
						}

						double significance;
						// With fewer than recentPoints earlier points, significance stays 0.
						if (flatIndex < recentPoints)
							significance = 0.0;
						else {
							// Calculate the normal distribution and show in explanation
							// The recentPoints before the anomaly, then the anomaly itself.
							List<Double> recentPast = data.subList(flatIndex - recentPoints, flatIndex + 1);

							// Extract the recent points and use them to estimate the
							// signficance the anomaly point
							double[] recentPastData = recentPast.stream().mapToDouble(x -> x).toArray();
							significance = getContextualSignificance(recentPastData);
						}

						// Normalizing to 100
						double actualValue = inputArray[flatIndex];
						// The value is positive when actual is below expected: expected 200 and
						// actual 150 give 25. A zero expected value gives NaN, which fails every
						// comparison below, so that point is never reported and never enters the
						// seasonal or consecutive checks.
						double deviationPercentage = (expectedValue != 0.0)
								? (((expectedValue - actualValue) / expectedValue) * 100)
								: Double.NaN;

						// deviation percent for range/ statistical analysis
						double absoluteDeviationPercentage = Math.abs(deviationPercentage);
						// Filters are fractions, so 0.1 keeps deviations above 10 percent. A point
						// that passes here but fails its direction filter is listed in anomalies
						// without an explanation entry.
						if (absoluteDeviationPercentage > (filterAnomaliesBelow * 100)) {
							anomalies.add(anomalyIndex);
							Map<String, Double> predictions = new LinkedHashMap<>();
							predictions.put("Expected", expectedValue);
							predictions.put("Actual", actualValue);
							predictions.put("Difference", Math.abs(expectedValue - actualValue));
							predictions.put("DeviationPercentage", deviationPercentage);
							predictions.put("ContextualSignificance", significance);

							// range for top anomalies
							if (actualValue > expectedValue
									&& absoluteDeviationPercentage > (filterUpperAnomaliesBelow * 100)) {
								// The explanation keeps the signed deviation, while the upper and
								// lower maps get the absolute value.
								explanation.put(anomalyIndex, new LinkedHashMap<String, Double>(predictions));

								predictions.put("DeviationPercentage", Math.abs(deviationPercentage));
								upperAnomalies.put(anomalyIndex, predictions);

							}

							// range for bottom anomalies
							else if (actualValue < expectedValue
									&& absoluteDeviationPercentage > (filterLowerAnomaliesBelow * 100)) {
								explanation.put(anomalyIndex, new LinkedHashMap<String, Double>(predictions));

								predictions.put("DeviationPercentage", Math.abs(deviationPercentage));
								lowerAnomalies.put(anomalyIndex, predictions);
							}
						}

						if (leastSeason != -1) {
							// Only points less than 25 percent below expected are checked for
							// seasonal repeats. Every point above expected qualifies, since its
							// deviation is negative.
							if (deviationPercentage < DROP_THRESHOLD)
								identifySeasonalFalsePositives(flatIndex, trainingPoints, frequency, detectedFlatIndices,
										seasonalFalsePositives, leastSeason);
						}

						// we are keeping track of consecutive anomalies[falsePositives].
						previousIndex = anomalyIndex - 1;
						// In a run of adjacent anomalies with deviation under 75, only the last
						// index of each chain stays in falsePositives. For 5, 6, 7, index 6 is
						// added and then replaced by 7.
						if (anomalies.contains(previousIndex) && deviationPercentage < 75) {
							if (falsePositives.contains(previousIndex))
								falsePositives.remove(previousIndex);
							falsePositives.add(anomalyIndex);
						}
					}

				}
			}
		}

		falsePositives.addAll(seasonalFalsePositives);
		if (!falsePositives.isEmpty()) {
			for (Integer falsePositive : falsePositives) {
				// falsePositive is an Integer, so this is List.remove(Object) and removes by
				// value, not by position.
				anomalies.remove(falsePositive);
				explanation.remove(falsePositive);

				if (upperAnomalies.containsKey(falsePositive))
					upperAnomalies.remove(falsePositive);
				if (lowerAnomalies.containsKey(falsePositive))
					lowerAnomalies.remove(falsePositive);
			}
		}

		QueryResult queryResult = new QueryResult();
		queryResult.setErrorMatrix(outputE).setLowRankMatrix(outputL).setSparseMatrix(outputS).setAnomalies(anomalies)
				.setExplanation(explanation).setUpperAnomalies(upperAnomalies).setLowerAnomalies(lowerAnomalies);
		return queryResult;
	}

	/**
	 * Cells beyond x.length stay 0.0.
	 */
	private double[][] VectorToMatrix(double[] x, int rows, int cols) {
		double[][] input2DArray = new double[rows][cols];
		IntStream.range(0, x.length).forEachOrdered(n -> {
			int i = n % rows;
			int j = n / rows;
			input2DArray[i][j] = x[n];
		});
		return input2DArray;
	}

	/**
	 * Marks anomalies that recur exactly one season apart as seasonal false
	 * positives.
	 * 
	 * @param leastSeason              Rule is applied after this leastSeason
	 *                                 condition is met.
	 */
	private void identifySeasonalFalsePositives(int currentDetectedFlatIndex, int trainingPoints, int frequency,
			List<Integer> detectedFlatIndices, Set<Integer> seasonalFalsePositives, int leastSeason) {

		// The current index is already in the list, so a size of 1 leaves nothing earlier to
		// compare against.
		if (detectedFlatIndices.size() == 1)
			return;

		// Rule is applied after the season is at least leastSeason
		if (frequency < leastSeason)
			return;

		for (Integer previousAnomaly : detectedFlatIndices) {
			// A match against a training-range anomaly marks only the current point. Marked
			// indices are stored query-relative.
			if ((currentDetectedFlatIndex - previousAnomaly) == frequency) {
				if (previousAnomaly >= trainingPoints) {
					seasonalFalsePositives.add(previousAnomaly - trainingPoints);
				}
				seasonalFalsePositives.add(currentDetectedFlatIndex - trainingPoints);
			}
		}
	}

	/**
	 * Cumulative probability of the last point under a normal distribution fitted
	 * to the preceding points.
	 */
	private double getContextualSignificance(double[] datapoints) {
		double significance = 0.0;
		int distributionSize = datapoints.length - 1;

		// Mean and standard deviation are estimated from the recent points
		// preceding the current point
		double mean = StatUtils.mean(datapoints, 0, distributionSize);
		double stdev = Math.sqrt(StatUtils.variance(datapoints, mean, 0, distributionSize));

		// A window with zero spread gives significance 0 instead of a normal distribution with
		// zero deviation.
		if (stdev == 0.0)
			return 0.0;

		NormalDistribution distribution = new NormalDistribution(mean, stdev);
		significance = distribution.cumulativeProbability(datapoints[distributionSize]);

		return significance;
	}

}
