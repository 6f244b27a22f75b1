/*
 * Runs the seasonal RPCA trainer and query end to end against Redis and the Stratus store, on a
 * fixed two-week hourly series. Training splits points into numbered seasons or files them all
 * under one season key. Updates replace, append to or re-split seasons. A query scores its points
 * after the stored season and an appended list, then stores the season back. Stratus results are
 * read only after the local model folder is wiped and fetched back.
 */
package com.norvatia.ml.algo.anomalydetection.srpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.rpca.QueryResult;
import com.norvatia.ml.algo.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheManager;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.stratus.StratusUtils;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class SeasonalRPCATest {
	private static final String ALGORITHM = "srpca";
	private static final String USER = "user-" + UUID.randomUUID();
	// Two weeks of hourly points with a daily cycle.
	private static final List<String> SERIES = new ArrayList<>();

	static {
		// The fixed seed makes the noise, and so every point string, the same on each run, which
		// lets the tests compare stored points by exact string equality.
		Random random = new Random(7);
		// 336 points are 14 days of 24 hours; the sine term repeats every 24 indices around a
		// level of 100 with amplitude 20.
		for (int index = 0; index < 336; index++)
			SERIES.add(String.valueOf(100 + 20 * Math.sin(2 * Math.PI * index / 24) + random.nextGaussian()));
	}

	/**
	 * Holds the season-tagged keys read during a test; cachedSeason fills it and the after-each
	 * step clears what it lists.
	 */
	private final List<ModelKey> cached = new ArrayList<>();

	@AfterEach
	void clearRedis() {
		// Each recorded season list is overwritten with an empty array rather than deleted.
		cached.forEach(key -> RedisCacheManager.getInstance().pushModelIntoCache(key, new String[0]));
	}

	private static ModelKey newKey() {
		return new ModelKey(USER, "srpca-" + UUID.randomUUID(), ALGORITHM);
	}

	private static TimeSeriesData data(List<String> points) {
		return new TimeSeriesData().setList(new ArrayList<>(points));
	}

	private static void train(ModelKey key, List<String> points, RPCAParameters params, Storage storage)
			throws MLException {
		new SeasonalRPCATrainer().train(new TrainerParameters(key, data(points)), params, storage);
	}

	private static void update(ModelKey key, List<String> points, RPCAParameters params, Storage storage)
			throws MLException {
		new SeasonalRPCATrainer().update(new TrainerParameters(key, data(points)), params, UpdateType.APPEND, storage);
	}

	private List<String> cachedSeason(ModelKey key, String season) {
		// A season is read under a copy of the key tagged with the season number, and that copy is
		// recorded for cleanup before the read.
		ModelKey tagged = new ModelKey(key.getZUID(), key.getModelId(), ALGORITHM).setModelTag(season);
		cached.add(tagged);
		return RedisCacheManager.getInstance().getListItemsFromCache(tagged);
	}

	/** Drops the local model folder, then reads model.json as fetched back from Stratus. */
	private static JSONObject fetchSeasons(ModelKey key) throws Exception {
		String id = key.getModelId();
		// Wiping first means the JSON read back can only come from what Stratus holds, not from a
		// copy left locally by training.
		wipe(id);
		StratusUtils.fetchModel(id, USER);
		StratusUtils.fetchProperty(id, USER);
		FileUtils.unzipFolder(MLFiles.getModelZipPath(id), MLFiles.getModelModelFolderPath(id));
		return FileUtils.convertFileToJson(MLFiles.getModelModelFolderPath(id) + File.separator + "model.json");
	}

	private static void wipe(String modelId) throws IOException {
		try (Stream<Path> files = Files.walk(Path.of(MLFiles.getModelFolderPath(modelId)))) {
			// Reverse order puts each file ahead of its parent folder, so every folder is already
			// empty when its turn to be deleted comes.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	private static List<Object> points(int from, int to) {
		return new ArrayList<>(SERIES.subList(from, to));
	}

	@Test
	void trainStoresSeasons() throws Exception {
		ModelKey stratus = newKey();
		// With a split of 3 on Stratus, the locally written model.json must equal the one fetched
		// back, and the split of 3 must be readable from the stored parameters.
		train(stratus, SERIES.subList(0, 100), new RPCAParameters().setSeasonalSplit(3), Storage.STRATUS);
		String local = FileUtils.convertFileToString(
				MLFiles.getModelModelFolderPath(stratus.getModelId()) + File.separator + "model.json");
		JSONObject seasons = fetchSeasons(stratus);
		assertEquals(local, seasons.toString());
		// 100 points in 3 seasons: 33 each, the last point left out.
		assertEquals(Set.of("1", "2", "3"), seasons.keySet());
		for (int season = 1; season <= 3; season++)
			assertEquals(points(33 * (season - 1), 33 * season), seasons.getJSONArray("" + season).toList());
		assertEquals(3, ((RPCAParameters) AlgorithmParameters.newInstance(stratus)).getSeasonalSplit());

		ModelKey redis = newKey();
		// With a season key and no split, all 30 points go to that season, as one Redis list
		// tagged 2.
		train(redis, SERIES.subList(0, 30), new RPCAParameters().setSeasonKey(2), Storage.REDIS);
		assertEquals(points(0, 30), new ArrayList<>(cachedSeason(redis, "2")));
	}

	@Test
	void updateReplacesAppendsOrResplits() throws Exception {
		ModelKey redis = newKey();
		RPCAParameters season1 = new RPCAParameters().setSeasonKey(1);
		train(redis, SERIES.subList(0, 10), season1, Storage.REDIS);
		// On Redis the update replaces season 1: only the 5 new points remain, not 15.
		update(redis, SERIES.subList(10, 15), season1, Storage.REDIS);
		assertEquals(points(10, 15), new ArrayList<>(cachedSeason(redis, "1")));

		ModelKey stratus = newKey();
		train(stratus, SERIES.subList(0, 10), new RPCAParameters().setSeasonalSplit(2), Storage.STRATUS);
		// With the local folder wiped, the update has only the copy in Stratus to work from.
		wipe(stratus.getModelId());
		// Training split the 10 points into 0 to 5 and 5 to 10; this update appends points 10 and
		// 11 to season 2 only and leaves season 1 as trained.
		update(stratus, SERIES.subList(10, 12), new RPCAParameters().setSeasonKey(2), Storage.STRATUS);
		JSONObject seasons = fetchSeasons(stratus);
		assertEquals(points(0, 5), seasons.getJSONArray("1").toList());
		assertEquals(points(5, 12), seasons.getJSONArray("2").toList());

		// Season key 0 re-splits by the split stored at training, not the one given here.
		wipe(stratus.getModelId());
		// No season key is set, so the 6 new points are split in 2 by the stored split, 3 points
		// each, and they replace both earlier seasons.
		update(stratus, SERIES.subList(20, 26), new RPCAParameters().setSeasonalSplit(3), Storage.STRATUS);
		seasons = fetchSeasons(stratus);
		assertEquals(Set.of("1", "2"), seasons.keySet());
		assertEquals(points(20, 23), seasons.getJSONArray("1").toList());
		assertEquals(points(23, 26), seasons.getJSONArray("2").toList());
	}

	@Test
	void queryDetectsAfterSeasonAndAppendListThenStoresPoints() throws Exception {
		// Season 2 holds days 7 to 12, day 13 is appended and day 14 queried, with a spike at hour 5.
		List<String> query = new ArrayList<>(SERIES.subList(312, 336));
		query.set(5, String.valueOf(Double.parseDouble(query.get(5)) + 60));
		// The window is 100 points; the append list is day 13, points 288 to 311.
		RPCAParameters params = new RPCAParameters().setSeasonKey(2).setWindow(100)
				.setAppendList(new ArrayList<>(SERIES.subList(288, 312)));
		// Stored back on either storage: the season and the query points, never the appended day.
		List<Object> all = points(144, 288);
		all.addAll(query);
		for (Storage storage : Storage.values()) {
			ModelKey key = newKey();
			boolean redis = storage == Storage.REDIS;
			// Redis gets only season 2's 144 points under key 2, while Stratus splits all 288 into
			// two seasons of 144, so both hold the same season 2.
			train(key, redis ? SERIES.subList(144, 288) : SERIES.subList(0, 288),
					new RPCAParameters().setSeasonalSplit(2).setSeasonKey(2), storage);
			QueryResult result = (QueryResult) new SeasonalRPCAQuery().query(new QueryParameters(key, data(query)),
					params, storage);
			// Indices count from the end of the stored season, so the appended day comes first.
			assertTrue(result.getUpperAnomalies().containsKey(24 + 5), storage.name());
			if (redis) {
				// Redis keeps all 168 points, 144 stored plus 24 queried, not cut to the window.
				assertEquals(all, new ArrayList<>(cachedSeason(key, "2")));
			} else {
				JSONObject seasons = fetchSeasons(key);
				// Stratus keeps only the last 100 of those 168, the window size, and leaves season
				// 1 untouched.
				assertEquals(all.subList(all.size() - 100, all.size()), seasons.getJSONArray("2").toList());
				assertEquals(points(0, 144), seasons.getJSONArray("1").toList());
			}
		}
	}

	@Test
	void refusesBadSeasonsAndKeys() throws Exception {
		ModelKey stratus = newKey();
		train(stratus, SERIES.subList(0, 48), new RPCAParameters().setSeasonalSplit(2), Storage.STRATUS);
		// Training split the data into 2 seasons, so there is no season 3.
		assertBadRequest("Invalid Season Key", () -> new SeasonalRPCAQuery().query(
				new QueryParameters(stratus, data(SERIES.subList(48, 60))), new RPCAParameters().setSeasonKey(3),
				Storage.STRATUS));
		// The same model id is refused under the rpca algorithm; the model was trained as srpca.
		ModelKey otherAlgorithm = new ModelKey(USER, stratus.getModelId(), "rpca");
		assertBadRequest(null, () -> new SeasonalRPCAQuery().query(
				new QueryParameters(otherAlgorithm, data(SERIES.subList(48, 60))),
				new RPCAParameters().setSeasonKey(1), Storage.STRATUS));
		ModelKey absent = newKey();
		// Reading season 1 first records its tagged key for cleanup; this model itself was never
		// trained.
		cachedSeason(absent, "1");
		assertBadRequest("Model not available in redis", () -> new SeasonalRPCAQuery().query(
				new QueryParameters(absent, data(SERIES.subList(0, 12))), new RPCAParameters().setSeasonKey(1),
				Storage.REDIS));
		// Training with neither a seasonal split nor a season key is refused, and so is a split of
		// 0.
		assertBadRequest(null, () -> train(newKey(), SERIES.subList(0, 12), new RPCAParameters(), Storage.REDIS));
		assertBadRequest(null, () -> train(newKey(), SERIES.subList(0, 12), new RPCAParameters().setSeasonalSplit(0),
				Storage.STRATUS));
	}

	private static void assertBadRequest(String message, Executable call) {
		MLException error = assertThrows(MLException.class, call);
		assertEquals(StatusCode.BAD_REQUEST, error.getStatusCode());
		if (message != null)
			assertEquals(message, error.getMessage());
	}
}
