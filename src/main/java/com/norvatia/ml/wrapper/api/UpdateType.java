package com.norvatia.ml.wrapper.api;

/**
 * Kind of update handed to a trainer's update.
 */
public enum UpdateType {
	APPEND
}
