package com.norvatia.ml.wrapper.api;

/**
 * Where a model is kept: the Redis cache, or Stratus, the object store.
 */
public enum Storage {
	REDIS,
	STRATUS
}
