package com.norvatia.ml.wrapper.exception;

/**
 * Status carried by an MLException: the caller's fault or the library's.
 */
public enum StatusCode {
	BAD_REQUEST,
	INTERNAL_SERVER_ERROR
}
