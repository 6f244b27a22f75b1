package com.norvatia.ml.wrapper.cache.redis;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.SerializationUtils;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.JedisPooled;

/**
 * Keeps models in Redis: a model object serialized under its key, or a list of points under its
 * key and tag. The server is set by the system properties ml.redis.host and ml.redis.port (default
 * 127.0.0.1:6379).
 */
public class RedisCacheManager {

	private static RedisCacheManager instance = null;

	final JedisPooled jedis;

	private RedisCacheManager() {
		jedis = new JedisPooled(System.getProperty("ml.redis.host", "127.0.0.1"),
				Integer.parseInt(System.getProperty("ml.redis.port", "6379")));
	}

	public static synchronized RedisCacheManager getInstance() {
		if (instance == null) {
			instance = new RedisCacheManager();
		}
		return instance;
	}

	public void pushModelObjectIntoCache(ModelKey modelKey, Object model) throws MLException {
		jedis.set(getKey(modelKey), SerializationUtils.serializeToString(model));
	}

	/**
	 * The cached model object, or null when none is cached.
	 */
	public Object getModelObjectFromCache(ModelKey modelKey) throws MLException {
		String model = jedis.get(getKey(modelKey));
		return model == null ? null : SerializationUtils.deserializeToObject(model, Object.class);
	}

	/**
	 * Replaces the list cached for the key and its tag.
	 */
	public void pushModelIntoCache(ModelKey modelKey, String[] items) {
		jedis.del(getKey(modelKey));
		appendListItemsIntoCache(modelKey, items);
	}

	/**
	 * The list cached for the key and its tag, empty when none is cached.
	 */
	public List<String> getListItemsFromCache(ModelKey modelKey) {
		return new ArrayList<>(jedis.lrange(getKey(modelKey), 0, -1));
	}

	public void appendListItemsIntoCache(ModelKey modelKey, String[] items) {
		if (items.length > 0) {
			jedis.rpush(getKey(modelKey), items);
		}
	}

	private static String getKey(ModelKey modelKey) {
		String key = "ml:" + modelKey.getZUID() + ":" + modelKey.getModelId();
		return modelKey.getModelTag() == null ? key : key + ":" + modelKey.getModelTag();
	}
}
