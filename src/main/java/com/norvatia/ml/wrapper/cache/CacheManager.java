package com.norvatia.ml.wrapper.cache;

import com.norvatia.ml.wrapper.cache.redis.RedisCacheManager;

/**
 * Entry point to the model caches.
 */
public class CacheManager {

	public static RedisCacheManager getRedisCacheManager() {
		return RedisCacheManager.getInstance();
	}
}
