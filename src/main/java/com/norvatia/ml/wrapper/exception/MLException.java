package com.norvatia.ml.wrapper.exception;

/**
 * The one checked exception of the library. Without a status code it is an internal error.
 */
public class MLException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;
	private final String detail;

	public MLException(String message, Throwable cause) {
		this(StatusCode.INTERNAL_SERVER_ERROR, message, cause);
	}

	public MLException(StatusCode statusCode, String message, Throwable cause) {
		this(statusCode, message, null, cause);
	}

	public MLException(StatusCode statusCode, String message, String detail, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
		this.detail = detail;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public String getDetail() {
		return detail;
	}
}
