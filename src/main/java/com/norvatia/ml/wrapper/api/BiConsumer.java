package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.exception.MLException;

/**
 * A two-argument consumer whose body may throw MLException, as the parameter setters do.
 */
@FunctionalInterface
public interface BiConsumer<T, U> {
	void accept(T t, U u) throws MLException;
}
