/*
 * Runs the outage prediction trainer, updater and query end to end on episode JSON trees, whose
 * levels nest down to ATTRIBUTES values or to MEMBERS listed against a CAPACITY. Each test trains
 * a model, updates it at timestamp TS to learn attribute statistics and the ratio of members to
 * capacity, then queries it for predictions and proofs, on Redis and on Stratus. A direct Jedis
 * connection inspects the registry hash and the query cache key, and removes what the test's keys
 * left behind.
 */
package com.norvatia.ml.timeseries.outageprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.norvatia.ml.wrapper.util.SerializationUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import redis.clients.jedis.JedisPooled;

class OutagePredictionTest {

	private static final long TS = 1700000000000L;
	/**
	 * Training needs only the structure: one server level with cpu and mem attributes, both valued
	 * 0 here.
	 */
	private static final String TRAIN = "{\"region\":{\"server\":{\"ATTRIBUTES\":{\"cpu\":0,\"mem\":0}}}}";
	private static final String ONE = "\"CAPACITY\":1,";
	private static final String TWO = "\"CAPACITY\":2,";
	/** Two members over CAPACITY 2 learn capacity 1.0; cpu learns 8 and 10, mem 4 twice. */
	private static final String UPDATE = server(TWO, member("s1", 8, 4), member("s2", 10, 4));
	/**
	 * These are leaf paths as leaves() builds them, starting at the root level OUTAGE_MODEL.
	 */
	private static final String CPU = "OUTAGE_MODEL/region/server/cpu";
	private static final String MEM = "OUTAGE_MODEL/region/server/mem";

	/**
	 * Needs a Redis server on the local default port; a connection is opened for each test
	 * instance and closed after the test.
	 */
	private final JedisPooled jedis = new JedisPooled("127.0.0.1", 6379);
	private final List<ModelKey> keys = new ArrayList<>();

	@AfterEach
	void cleanRedis() {
		for (ModelKey key : keys) {
			// Removes the key made of ml:, the user and the model, and also the hashed query cache
			// key, then drops the model's entry from the redisModels registry.
			jedis.del("ml:" + key.getZUID() + ":" + key.getModelId(), cacheKey(key));
			jedis.hdel("redisModels", key.getModelId());
		}
		jedis.close();
	}

	@Test
	void trainBuildsTheTreeAndKeepsItInEachStorage() throws Exception {
		for (Storage storage : Storage.values()) {
			ModelKey key = train(storage, TRAIN);
			assertEquals(Set.of(CPU, MEM), leaves(stored(key, storage)).keySet());
			if (storage == Storage.REDIS) {
				// Redis training registers the model id in the redisModels hash with the value
				// true.
				assertEquals("true", jedis.hget("redisModels", key.getModelId()));
			}
		}
		assertRefused(() -> new OutagePredictionTrainer().train(new TrainerParameters(newKey(), episode("")), params(0), Storage.REDIS));
	}

	@Test
	void updateLearnsEquivalentsAndPatternsAtTheTimestamp() throws Exception {
		for (Storage storage : Storage.values()) {
			ModelKey key = train(storage, TRAIN);
			// A stale value at the query cache key lets the test see whether the update drops it.
			jedis.set(cacheKey(key), "stale copy a query cached");
			update(key, UPDATE, storage);
			DefaultMutableTreeNode tree = stored(key, storage);
			Map<String, Attribute> leaves = leaves(tree);
			// cpu has mean 9 and deviation sqrt(2): the band reaches 9 +- 3.54, and a score is the
			// chance of a value farther off: one half at the mean, under 1% near the band's edge
			assertEquals(0.5, leaves.get(CPU).checkCurrentEpisode(9), 1e-5);
			// 12.4 lies 3.4 above the mean, inside the 3.54 band, while 12.6 lies outside it and
			// scores -1.
			double edge = leaves.get(CPU).checkCurrentEpisode(12.4);
			assertTrue(edge > 0 && edge < 0.01, "edge " + edge);
			assertEquals(-1, leaves.get(CPU).checkCurrentEpisode(12.6));
			// mem learned 4 twice, a deviation of 0, yet that value still scores above 0.
			assertTrue(leaves.get(MEM).checkCurrentEpisode(4) > 0);
			Level region = (Level) ((DefaultMutableTreeNode) tree.getChildAt(0)).getUserObject();
			// Two members over CAPACITY 2 give a ratio of 1.0, which is matched by the timestamp
			// of the update.
			assertEquals(new TreeSet<>(Set.of(TS)), region.getMatchedTimestamps("server", 1.0));
			region.accumulateCurrentPattern("server", 1);
			assertEquals(Map.of(Set.of("server"), 1.0), region.getRelatedPredictions());
			if (storage == Storage.STRATUS) {
				// A Stratus update deletes the query cache key, stale value included.
				assertFalse(jedis.exists(cacheKey(key)));
			}
		}
		ModelKey key = train(Storage.REDIS, TRAIN);
		for (String capacity : new String[] { "\"CAPACITY\":0.5,", "" }) {
			// A capacity of 0.5 and a missing CAPACITY are both refused by update.
			assertRefused(() -> update(key, server(capacity, member("s1", 8, 4)), Storage.REDIS));
		}
	}

	@Test
	void queryAnswersRelatedPatternsAndProofsOfTheUpdate() throws Exception {
		for (Storage storage : Storage.values()) {
			ModelKey key = train(storage, TRAIN);
			update(key, UPDATE, storage);
			// cpu lies in its band, mem outside it
			JSONObject answer = query(key, server(ONE, member("s1", 9, 100)), storage);
			JSONObject predictions = answer.getJSONObject("currentPredictions");
			double cpu = predictions.getJSONObject("region").getJSONObject("server").getJSONObject("s1").getDouble("cpu");
			assertTrue(cpu > 0, "cpu " + cpu);
			// Only cpu is predicted for s1, and each level above reports its child in brackets
			// with 1.0.
			JSONObject expected = new JSONObject().put("predictions", new JSONObject().put("[region]", 1.0))
					.put("region", new JSONObject().put("predictions", new JSONObject().put("[server]", 1.0))
							.put("server", new JSONObject().put("s1", new JSONObject().put("cpu", cpu))));
			assertTrue(expected.similar(predictions), predictions.toString());
			JSONObject proofs = answer.getJSONObject("proofs");
			// Proofs are keyed by the learned timestamp and list the members of that episode, s1
			// and s2, under meta.
			assertEquals(Set.of(String.valueOf(TS)), proofs.keySet());
			assertEquals(Set.of("s1", "s2"), Set.copyOf(proofs.getJSONObject(String.valueOf(TS)).getJSONObject("region")
					.getJSONObject("server").getJSONArray("meta").toList()));
			JSONObject none = query(key, server(ONE, member("s1", 100, 100)), storage);
			// With cpu outside its band too, nothing is predicted and no proof is given.
			assertTrue(none.getJSONObject("currentPredictions").isEmpty() && none.getJSONObject("proofs").isEmpty(), none.toString());
			if (storage == Storage.STRATUS) {
				long ttl = jedis.ttl(cacheKey(key));
				// A Stratus query leaves the cache key set to expire within 10800 seconds; the
				// lower bound allows 10 seconds to pass.
				assertTrue(ttl > 10790 && ttl <= 10800, "ttl " + ttl);
			}
		}
	}

	@Test
	void queryProvesOnlyTheLearnedCapacityOfMembersOverCapacity() throws Exception {
		ModelKey key = train(Storage.REDIS, TRAIN);
		update(key, UPDATE, Storage.REDIS);
		String[] both = { member("s1", 9, 4), member("s2", 9, 4) };
		// Both members over CAPACITY 2 repeat the learned ratio of 1.0, so TS proves them.
		assertEquals(Set.of(String.valueOf(TS)), query(key, server(TWO, both), Storage.REDIS).getJSONObject("proofs").keySet());
		// A predictor that has answered still serializes: the answer's JSON is not part of its state.
		OutagePredictor predictor = new OutagePredictor(stored(key, Storage.REDIS));
		predictor.predictOutage(server(TWO, both));
		SerializationUtils.serializeToString(predictor);
		// 2 members over CAPACITY 1 were never learned: still predicted, but without proof
		JSONObject unlearned = query(key, server(ONE, both), Storage.REDIS);
		assertTrue(unlearned.getJSONObject("proofs").isEmpty());
		assertEquals(Set.of("s1", "s2"), unlearned.getJSONObject("currentPredictions").getJSONObject("region").getJSONObject("server").keySet());
		for (String capacity : new String[] { "\"CAPACITY\":0.5,", "" }) {
			assertRefused(() -> query(key, server(capacity, both), Storage.REDIS));
		}
	}

	@Test
	void monitorDetailsPredictionsGoToTheTop() throws Exception {
		// Here the level named monitor_details holds attributes directly, with no MEMBERS or
		// CAPACITY.
		ModelKey key = train(Storage.REDIS, "{\"site\":{\"monitor_details\":{\"ATTRIBUTES\":{\"lat\":0}}}}");
		String episode = "{\"site\":{\"monitor_details\":{\"ATTRIBUTES\":{\"lat\":5}}}}";
		update(key, episode, Storage.REDIS);
		JSONObject predictions = query(key, episode, Storage.REDIS).getJSONObject("currentPredictions");
		// monitor_details predictions sit at the top of currentPredictions, beside the site level
		// that names them.
		assertEquals(Set.of("lat"), predictions.getJSONObject("monitor_details").keySet());
		assertEquals(1.0, predictions.getJSONObject("site").getJSONObject("predictions").getDouble("[monitor_details]"));
	}

	private static String server(String capacity, String... members) {
		// capacity is a whole fragment with its trailing comma, or empty to leave CAPACITY out.
		return "{\"region\":{\"server\":{" + capacity + "\"MEMBERS\":[" + String.join(",", members) + "]}}}";
	}

	private static String member(String id, double cpu, double mem) {
		return "{\"ID\":\"" + id + "\",\"ATTRIBUTES\":{\"cpu\":" + cpu + ",\"mem\":" + mem + "}}";
	}

	private static void assertRefused(Executable call) {
		assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, call).getStatusCode());
	}

	private ModelKey newKey() {
		ModelKey key = new ModelKey("op-zuid-" + UUID.randomUUID(), "op-" + UUID.randomUUID(), "OUTAGE_PREDICTION");
		keys.add(key);
		return key;
	}

	private static String cacheKey(ModelKey key) {
		// Built like the query cache key, which the stale-copy and TTL checks look up.
		return Utils.getHashCaseString(new String[] { key.getModelId(), key.getZUID() });
	}

	private static TimeSeriesData episode(String json) {
		return new TimeSeriesData().setEpisode(json);
	}

	private static OutagePredictionParameters params(long timestamp) throws MLException {
		return new OutagePredictionParameters(new JSONObject().put("timestamp", timestamp));
	}

	private ModelKey train(Storage storage, String json) throws MLException {
		ModelKey key = newKey();
		JSONObject answer = new OutagePredictionTrainer().train(new TrainerParameters(key, episode(json)), params(0), storage);
		assertEquals(key.getModelId(), answer.getString("modelId"));
		return key;
	}

	private static void update(ModelKey key, String json, Storage storage) throws MLException {
		new OutagePredictionTrainer().update(new TrainerParameters(key, episode(json)), params(TS), UpdateType.APPEND, storage);
	}

	private static JSONObject query(ModelKey key, String json, Storage storage) throws MLException {
		// No query parameters are passed; the answer is the first element of the result's JSON
		// array.
		return new OutagePredictionQuery().query(new QueryParameters(key, episode(json)), null, storage).toJSON().getJSONObject(0);
	}

	/** The model as a later call finds it: in the Redis cache, or fetched back from Stratus with no local copy left. */
	private static DefaultMutableTreeNode stored(ModelKey key, Storage storage) throws Exception {
		if (storage == Storage.REDIS) {
			return (DefaultMutableTreeNode) RedisCacheManager.getInstance().getModelObjectFromCache(key);
		}
		String id = key.getModelId();
		// Removing the local model, zip and properties makes the model come back from Stratus
		// alone.
		for (String local : new String[] { MLFiles.getMatrixSketchingModelPath(id), MLFiles.getModelZipPath(id), MLFiles.getModelPropertyPath(id) }) {
			FileUtils.deleteFile(local);
		}
		StratusUtils.fetchModel(id, key.getZUID());
		StratusUtils.fetchProperty(id, key.getZUID());
		AlgorithmParameters.checkAlgorithm(key);
		FileUtils.unzipFolder(MLFiles.getModelZipPath(id), MLFiles.getModelModelFolderPath(id));
		return SerializationUtils.deserializeToObject(FileUtils.convertFileToString(MLFiles.getMatrixSketchingModelPath(id)),
				DefaultMutableTreeNode.class);
	}

	/** Attribute leaves by the path of level names above them. */
	private static Map<String, Attribute> leaves(DefaultMutableTreeNode tree) {
		Map<String, Attribute> leaves = new HashMap<>();
		for (DefaultMutableTreeNode leaf = tree.getFirstLeaf(); leaf != null; leaf = leaf.getNextLeaf()) {
			Object[] path = leaf.getUserObjectPath();
			// All but the last object on the path are levels, so their names joined by slashes
			// give the prefix, such as OUTAGE_MODEL/region/server.
			String levels = Arrays.stream(path, 0, path.length - 1).map(level -> ((Level) level).getName()).collect(Collectors.joining("/"));
			leaves.put(levels + "/" + ((Attribute) leaf.getUserObject()).getName(), (Attribute) leaf.getUserObject());
		}
		return leaves;
	}
}
