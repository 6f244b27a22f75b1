/*
 * Drives OutlierDetector.detectOutlier on a seeded week of hourly points, a daily sine with a
 * spike and a dip planted in the last day, through its three entry forms. The tests check that the
 * spike is reported as an upper and the dip as a lower anomaly with matching figures, and that
 * each direction filter hides only its own side. They also check that a repeat of the day before
 * is dropped while a deep dip is kept, that a second spike in a run is dropped, and that invalid
 * requests get BAD_REQUEST.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class OutlierDetectorTest {
	// A week of hourly points with a daily cycle; the last day is queried.
	private static final int SIZE = 168, TRAIN = 144, SPIKE = 5, DIP = 15;

	private final OutlierDetector detector = new OutlierDetector();

	/**
	 * Noise-free level; at index 149, hour 5, it is 100 + 20 sin(5π/12) ≈ 119.3, and at 159, hour
	 * 15, about 85.9.
	 */
	private static double clean(int index) {
		return 100 + 20 * Math.sin(2 * Math.PI * index / 24);
	}

	private static List<Double> series() {
		Random random = new Random(7);
		List<Double> data = new ArrayList<>();
		for (int index = 0; index < SIZE; index++)
			data.add(clean(index) + random.nextGaussian());
		// +60 at index 149 lifts about 119 to about 179, and −50 at index 159 drops about 86 to
		// about 36.
		data.set(TRAIN + SPIKE, data.get(TRAIN + SPIKE) + 60);
		data.set(TRAIN + DIP, data.get(TRAIN + DIP) - 50);
		return data;
	}

	private QueryResult detect(List<Double> data, double filter, double filterLower, double filterUpper)
			throws MLException {
		// Every argument but the data and the last three filters is fixed; with TRAIN training
		// points and 24 queried, reported indices count from the first queried point.
		return detector.detectOutlier(data, true, false, TRAIN, SIZE - TRAIN, 12, 3, 0, filter, filterLower,
				filterUpper);
	}

	@Test
	void reportsSpikeAndDipThroughEveryForm() throws MLException {
		List<Double> data = series();
		List<String> text = data.stream().map(String::valueOf).collect(Collectors.toList());
		RPCAParameters params = new RPCAParameters().setQueryPoints(SIZE - TRAIN);
		// The list form and the TimeSeriesData form with 24 query points must both report the
		// spike at 5 and the dip at 15.
		assertSpikeAndDip(data, detect(data, 0, 0, 0), 0);
		assertSpikeAndDip(data, (QueryResult) detector.detectOutlier(new TimeSeriesData().setList(text), params), 0);
		// This form queries every point, so indices count from the first point.
		QueryParameters query = new QueryParameters(new ModelKey("z", "m", "rpca"), new TimeSeriesData().setList(text));
		// Offset TRAIN moves the expected spike to 149 and the dip to 159.
		assertSpikeAndDip(data, (QueryResult) detector.detectOutlier(query, params), TRAIN);
	}

	private void assertSpikeAndDip(List<Double> data, QueryResult result, int offset) {
		int spike = offset + SPIKE, dip = offset + DIP;
		assertEquals(Set.of(spike), result.getUpperAnomalies().keySet());
		assertEquals(Set.of(dip), result.getLowerAnomalies().keySet());
		JSONObject explanation = result.toJSON().getJSONObject(0).getJSONObject("explanation");
		for (int index : new int[] { spike, dip }) {
			JSONObject point = explanation.getJSONObject(String.valueOf(index));
			double expected = point.getDouble("Expected"), actual = point.getDouble("Actual");
			// Maps a reported index back into the series: with offset 0, index 5 becomes 149; with
			// offset 144, index 149 stays 149.
			int flatIndex = index - offset + TRAIN;
			// Expected is checked against the noise-free level, within 6.
			assertEquals(clean(flatIndex), expected, 6);
			assertEquals(data.get(flatIndex), actual, 1e-9);
			assertEquals(Math.abs(expected - actual), point.getDouble("Difference"), 1e-9);
			// DeviationPercentage is signed, (expected − actual) / expected × 100, so it is
			// negative for the spike; the upper and lower maps hold its absolute value.
			assertEquals((expected - actual) / expected * 100, point.getDouble("DeviationPercentage"), 1e-9);
			Map<String, Double> side = (index == spike ? result.getUpperAnomalies() : result.getLowerAnomalies())
					.get(index);
			assertEquals(Math.abs(point.getDouble("DeviationPercentage")), side.get("DeviationPercentage"), 1e-9);
		}
		// The spike's contextual significance must be near 1 and the dip's near 0.
		assertTrue(explanation.getJSONObject(String.valueOf(spike)).getDouble("ContextualSignificance") > 0.99);
		assertTrue(explanation.getJSONObject(String.valueOf(dip)).getDouble("ContextualSignificance") < 0.01);
	}

	@Test
	void directionFiltersHideOnlyTheirSide() throws MLException {
		// The spike deviates by about 45 percent, the dip by about 55.
		List<Double> data = series();
		// An upper filter of 0.5 hides the spike at about 45 percent from the upper map and the
		// explanation, but the anomaly list still holds both points.
		QueryResult upper = detect(data, 0, 0, 0.5);
		assertEquals(List.of(SPIKE, DIP), upper.getAnomalies());
		assertEquals(Set.of(), upper.getUpperAnomalies().keySet());
		assertEquals(Set.of(DIP), upper.getLowerAnomalies().keySet());
		assertEquals(Set.of(String.valueOf(DIP)),
				upper.toJSON().getJSONObject(0).getJSONObject("explanation").keySet());
		// A lower filter of 0.6 hides the dip at about 55 percent and leaves the spike.
		QueryResult lower = detect(data, 0, 0.6, 0);
		assertEquals(Set.of(SPIKE), lower.getUpperAnomalies().keySet());
		assertEquals(Set.of(), lower.getLowerAnomalies().keySet());
		// The overall filter of 0.5 removes the spike from the anomaly list itself and keeps the
		// dip.
		assertEquals(List.of(DIP), detect(data, 0.5, 0, 0).getAnomalies());
	}

	@Test
	void dropsSeasonalRepeatsAndRunsButNotDeepDrops() throws MLException {
		List<Double> data = series();
		// Spike and dip a day earlier: the spike is a seasonal repeat, the dip is too deep to be one.
		List<Double> repeated = new ArrayList<>(data);
		// The same spike and dip 24 points earlier, at 125 and 135.
		repeated.set(TRAIN + SPIKE - 24, repeated.get(TRAIN + SPIKE - 24) + 60);
		repeated.set(TRAIN + DIP - 24, repeated.get(TRAIN + DIP - 24) - 50);
		assertEquals(List.of(DIP), detect(repeated, 0, 0, 0).getAnomalies());
		// A second spike right after the first ends a run and is dropped.
		data.set(TRAIN + SPIKE + 1, data.get(TRAIN + SPIKE + 1) + 60);
		// Spikes at 149 and 150: the list still holds only SPIKE and DIP, so the second spike is
		// gone, and only SPIKE is in the upper map.
		QueryResult run = detect(data, 0, 0, 0);
		assertEquals(List.of(SPIKE, DIP), run.getAnomalies());
		assertEquals(Set.of(SPIKE), run.getUpperAnomalies().keySet());
	}

	@Test
	void scoresSignificanceAgainstThePointsBeforeTheAnomaly() throws MLException {
		// A noisy level: the anomaly at 90 stands far above it, the point before sits at the level.
		Random random = new Random(1);
		List<Double> data = new ArrayList<>();
		for (int index = 0; index < 96; index++)
			data.add(100 + 8 * random.nextGaussian());
		data.set(89, 100.0);
		data.set(90, 160.0);
		// 84 training points and 12 queried from index 84, so the point at 90 is reported as index
		// 6.
		QueryResult result = detector.detectOutlier(data, true, false, 84, 12, 12, 3, 0, 0, 0, 0);
		JSONObject anomaly = result.toJSON().getJSONObject(0).getJSONObject("explanation").getJSONObject("6");
		assertEquals(160.0, anomaly.getDouble("Actual"));
		assertTrue(anomaly.getDouble("ContextualSignificance") > 0.99);
	}

	@Test
	void refusesInvalidRequests() {
		List<String> ten = List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
		// 11 query points on a 10-point series are refused.
		assertBadRequest(() -> detector.detectOutlier(new TimeSeriesData().setList(ten),
				new RPCAParameters().setQueryPoints(11)));
		// A training size of 10 on 10 points leaves nothing to query, and it is refused.
		assertBadRequest(() -> detector.detectOutlier(new TimeSeriesData().setList(ten).setTrainListSize(10),
				new RPCAParameters()));
		// Data with no points are refused.
		assertBadRequest(() -> detector.detectOutlier(new TimeSeriesData(), new RPCAParameters()));
		// The overall filter together with a lower or an upper filter is refused.
		assertBadRequest(() -> detect(series(), 0.1, 0.1, 0));
		assertBadRequest(() -> detect(series(), 0.1, 0, 0.1));
	}

	private static void assertBadRequest(Executable call) {
		assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, call).getStatusCode());
	}
}
