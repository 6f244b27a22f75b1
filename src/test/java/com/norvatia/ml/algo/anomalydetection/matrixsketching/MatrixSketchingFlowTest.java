/*
 * Runs MatrixSketchingTrainer and MatrixSketchingQuery end to end for every Storage value, reading
 * the stored sketch back after each step to see what was kept. Each model gets the shared zuid and
 * a random model id, recorded so the per-test cleanup can remove its Redis entries. A Redis server
 * must be reachable for the tests to run. Data come from obs, one daily pattern in three features
 * with fixed proportions, so a point that breaks the proportions stands out.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheManager;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheUtils;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.stratus.StratusUtils;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.SerializationUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import redis.clients.jedis.JedisPooled;

class MatrixSketchingFlowTest {

	private static final JedisPooled JEDIS = new JedisPooled(System.getProperty("ml.redis.host", "127.0.0.1"),
			Integer.parseInt(System.getProperty("ml.redis.port", "6379")));
	private static final String ZUID = "ms-zuid";
	/**
	 * Ids made by the current test; JUnit creates a new instance for each test method by default,
	 * so the list starts empty each time.
	 */
	private final List<String> ids = new ArrayList<>();

	@AfterEach
	void dropRedisKeys() {
		for (String id : ids) {
			// Removes the cached model key and the redisModels mark of every id; for models not
			// kept in REDIS these are absent, and deleting them changes nothing.
			RedisCacheUtils.delete("ml:" + ZUID + ":" + id);
			JEDIS.hdel("redisModels", id);
		}
	}

	@AfterAll
	static void close() {
		JEDIS.close();
	}

	@Test
	void trainKeepsTheSketchWhereTheStorageSays() throws Exception {
		// Each assertion carries the storage name as its message, so a failure names the storage.
		for (Storage s : Storage.values()) {
			ModelKey key = train(s, new JSONObject(), 48);
			SketchMatrix sketch = stored(key, s);
			// obs gives three features per point and training uses 48 points, so the sketch must
			// report 3 features and size 48.
			assertEquals(3, sketch.getNoOfFeatures(), s.name());
			assertEquals(48, sketch.getCurrentSize(), 0, s.name());
			// Only REDIS marks the model id with "true" in the redisModels hash; for the other
			// storages hget returns null.
			assertEquals(s == Storage.REDIS ? "true" : null, JEDIS.hget("redisModels", key.getModelId()), s.name());
		}
	}

	@Test
	void updateFoldsPointsIntoTheStoredSketchAndRefusesOtherFeatureCounts() throws Exception {
		for (Storage s : Storage.values()) {
			ModelKey key = train(s, new JSONObject(), 48);
			// obs(48, 5, 2) continues the pattern from hour 48 with five points, so appending them
			// makes the size 48 + 5 = 53.
			update(key, s, obs(48, 5, 2));
			assertEquals(53, stored(key, s).getCurrentSize(), 0, s.name());
			// Two-feature points against a three-feature sketch are refused as BAD_REQUEST.
			badRequest(() -> update(key, s, List.of("1,2", "3,4")));
		}
		ModelKey key = train(Storage.STRATUS, new JSONObject(), 48);
		// A key that differs from the trained one only in its third part is refused as BAD_REQUEST
		// too.
		badRequest(() -> update(new ModelKey(ZUID, key.getModelId(), "Other"), Storage.STRATUS, obs(48, 2, 2)));
	}

	@Test
	void queryFlagsABrokenFeatureMixUnderEveryCriterionAndAlgorithm() throws Exception {
		// Seed 0 leaves obs noise-free; the point 150,10,75 inserted at index 2 keeps the 2 : 1
		// ratio of features 0 and 2, but its feature 1 is 10 where the pattern would give 300.
		List<String> points = new ArrayList<>(obs(10, 3, 0));
		points.add(2, "150,10,75");
		for (Storage s : Storage.values()) {
			for (MatrixSketchingType t : MatrixSketchingType.values()) {
				// 96 training points, four days of hours, for each sketching algorithm in turn.
				ModelKey key = train(s, new JSONObject().put("sketchingAlgorithm", t.name()), 96);
				for (MatrixSketchingCriterion c : MatrixSketchingCriterion.values()) {
					String at = s + " " + t + " " + c;
					// Size before the query, to see whether the query itself changes the stored
					// sketch.
					double size = stored(key, s).getCurrentSize();
					JSONObject r = query(key, s, points, new JSONObject().put("criterion", c.name()).put("criterionValue", "0.25"));
					assertEquals("[2]", r.getJSONArray("anomalyIndices").toString(), at);
					assertEquals(List.of(0, 1, 3), sorted(r.getJSONArray("normalIndices")), at);
					// The anomaly's explanation must list features 0 and 2, in that order.
					assertEquals("[0,2]", r.getJSONObject("explanation").getJSONArray("2").toString(), at);
					// Only CUSTOM_AUTO_SET_THRESHOLD adds the three normal points to the stored
					// sketch, raising its size by 3; the other criteria leave it as it was.
					assertEquals(size + (c == MatrixSketchingCriterion.CUSTOM_AUTO_SET_THRESHOLD ? 3 : 0),
							stored(key, s).getCurrentSize(), 0, at);
				}
				// A wrong feature count and a non-numeric value are both refused as BAD_REQUEST.
				badRequest(() -> query(key, s, List.of("1,2", "3,4"), new JSONObject()));
				badRequest(() -> query(key, s, List.of("1,2,3", "4,x,6"), new JSONObject()));
			}
		}
	}

	@Test
	void deepExplanationTellsRiseOrFallFromTheWeekdayHistory() throws Exception {
		long ts = 1700000000L;
		// getValue counts Monday 1 to Sunday 7, and value % 7 + 1 maps Sunday 7 to 1 and Monday 1
		// to 2, giving the Sunday-first weekday of ts in the system zone.
		int day = Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()).getDayOfWeek().getValue() % 7 + 1;
		JSONObject deep = new JSONObject().put("deepExplain", "true");
		String at = String.valueOf(ts);
		// One day of noisy hourly points from hour 0 with seed 3, to replace that weekday's
		// history.
		List<String> pastWeek = obs(0, 24, 3);
		for (Storage s : Storage.values()) {
			// Deep explanation needs a full week of hours: 167 training points are refused with
			// that message and 168 are accepted.
			MLException e = assertThrows(MLException.class, () -> train(s, deep, 167));
			assertEquals("Insufficient training data", e.getMessage());
			ModelKey key = train(s, deep, 168);
			// Point 0 follows the pattern at hour 5; feature 0 of point 1 (450) lies far above it
			// and of point 2 (15) far below, so only 1 and 2 are explained, as a Rise and a Fall.
			JSONObject ex = query(key, s, List.of(obs(5, 1, 0).get(0), "450,10,225", "15,0.5,7.5"),
					new JSONObject().put("timestamp", at)).getJSONObject("explanation");
			assertEquals(Set.of("1", "2"), ex.keySet(), s.name());
			figures(ex.getJSONObject("1").getJSONObject("0"), "Rise", 450);
			figures(ex.getJSONObject("2").getJSONObject("0"), "Fall", 15);
			// pastWeek replaces the history of the query's weekday, and the sketch keeps it.
			query(key, s, obs(5, 2, 0), new JSONObject().put("timestamp", at).put("pastWeek", new JSONArray(pastWeek)));
			// The look-up is indexed by weekday, then by feature, so get(day).get(1) holds feature
			// 1's 24 hourly values, which must equal the second column of pastWeek.
			List<Double> slot = stored(key, s).getLookUp().get(day).get(1);
			for (int i = 0; i < 24; i++)
				assertEquals(Double.parseDouble(pastWeek.get(i).split(",")[1]), slot.get(i), 0, s.name());
		}
	}

	/**
	 * A feature's explanation must hold exactly one kind with the given Actual, and Expected must
	 * be below Actual for Rise and not below it for Fall.
	 */
	private static void figures(JSONObject feature, String kind, double actual) {
		assertEquals(List.of(kind), new ArrayList<>(feature.keySet()));
		JSONObject f = feature.getJSONObject(kind);
		assertEquals(actual, f.getDouble("Actual"), 1e-9);
		assertTrue(kind.equals("Rise") == f.getDouble("Expected") < actual, f.toString());
	}

	// Three features following one daily pattern in fixed proportions, with 1% noise.
	static List<String> obs(int fromHour, int n, long seed) {
		// Seed 0 adds no noise; any other seed scales each value by 1 plus 1% Gaussian noise. For
		// h = 6, b = 100 + 50 sin(π/2) = 150, and the noise-free point is 150.0,300.0,75.0.
		Random r = new Random(seed);
		List<String> points = new ArrayList<>();
		for (int h = fromHour; h < fromHour + n; h++) {
			double b = 100 + 50 * Math.sin(2 * Math.PI * h / 24);
			double[] v = { b, 2 * b, b / 2 };
			StringBuilder point = new StringBuilder();
			for (double x : v)
				point.append(point.length() == 0 ? "" : ",").append(x * (1 + (seed == 0 ? 0 : 0.01 * r.nextGaussian())));
			points.add(point.toString());
		}
		return points;
	}

	private ModelKey train(Storage s, JSONObject params, int n) throws Exception {
		// The id is recorded before training, so a train that throws, as in the 167-point case, is
		// still cleaned up.
		ModelKey key = new ModelKey(ZUID, "ms-" + UUID.randomUUID(), "MatrixSketching");
		ids.add(key.getModelId());
		// Training data are always noisy points from hour 0 with seed 1, n of them.
		JSONObject answer = new MatrixSketchingTrainer().train(new TrainerParameters(key, new TimeSeriesData().setList(obs(0, n, 1))),
				new MatrixSketchingParameters(params), s);
		assertEquals(key.getModelId(), answer.getString("modelId"));
		return key;
	}

	private static void update(ModelKey key, Storage s, List<String> points) throws Exception {
		new MatrixSketchingTrainer().update(new TrainerParameters(key, new TimeSeriesData().setList(points)),
				new MatrixSketchingParameters(new JSONObject()), UpdateType.APPEND, s);
	}

	private static JSONObject query(ModelKey key, Storage s, List<String> points, JSONObject params) throws Exception {
		return ((QueryResult) new MatrixSketchingQuery().query(new QueryParameters(key, new TimeSeriesData().setList(points)),
				new MatrixSketchingParameters(params), s)).toJSON().getJSONObject(0);
	}

	// The sketch as the storage holds it: for STRATUS the local model folder is dropped first, so
	// it is read from the store and later flows must fetch it too.
	private static SketchMatrix stored(ModelKey key, Storage s) throws Exception {
		if (s == Storage.REDIS)
			return (SketchMatrix) RedisCacheManager.getInstance().getModelObjectFromCache(key);
		String id = key.getModelId();
		try (Stream<Path> files = Files.walk(Paths.get(MLFiles.getModelFolderPath(id)))) {
			// Reverse order lists children before their parents, so each folder is already empty
			// when File.delete reaches it.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// The zip comes back from the store, is unpacked into the model subfolder, and model.ser
		// is read from there.
		StratusUtils.fetchModel(id, key.getZUID());
		FileUtils.unzipFolder(MLFiles.getModelZipPath(id), MLFiles.getModelModelFolderPath(id));
		return (SketchMatrix) SerializationUtils.deserialize(MLFiles.getMatrixSketchingModelPath(id));
	}

	private static List<Integer> sorted(JSONArray array) {
		List<Integer> list = new ArrayList<>();
		// Indices come back as Integer, and sorting makes the check independent of their order.
		array.forEach(i -> list.add((Integer) i));
		list.sort(null);
		return list;
	}

	private static void badRequest(Executable call) {
		assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, call).getStatusCode());
	}
}
