package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;

/**
 * What a query is given: the model's key and the data to query.
 */
public class QueryParameters {
	private final ModelKey modelKey;
	private final Object data;

	public QueryParameters(ModelKey modelKey, Object data) {
		this.modelKey = modelKey;
		this.data = data;
	}

	public ModelKey getModelKey() {
		return modelKey;
	}

	public Object getData() {
		return data;
	}
}
