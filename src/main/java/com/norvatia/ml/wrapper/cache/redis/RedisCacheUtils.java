package com.norvatia.ml.wrapper.cache.redis;

/**
 * Plain Redis values, hashes and expiries, on the server of RedisCacheManager.
 */
public class RedisCacheUtils {

	public static void setHashValue(String hash, String field, String value) {
		RedisCacheManager.getInstance().jedis.hset(hash, field, value);
	}

	/**
	 * The value, or null when the key is absent.
	 */
	public static String getValue(String key) {
		return RedisCacheManager.getInstance().jedis.get(key);
	}

	public static void setValue(String key, String value) {
		RedisCacheManager.getInstance().jedis.set(key, value);
	}

	public static void setExpire(String key, long seconds) {
		RedisCacheManager.getInstance().jedis.expire(key, seconds);
	}

	public static void delete(String key) {
		RedisCacheManager.getInstance().jedis.del(key);
	}
}
