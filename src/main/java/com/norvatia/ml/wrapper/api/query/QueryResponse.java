package com.norvatia.ml.wrapper.api.query;

import org.json.JSONArray;

/**
 * The answer of a query, readable as JSON whatever the algorithm.
 */
public interface QueryResponse {
	JSONArray toJSON();
}
