package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outage predictions and their proofs, as OutagePredictor frames them.
 */
public class QueryResult implements QueryResponse {
	private final JSONObject result;

	public QueryResult(JSONObject result) {
		this.result = result;
	}

	public JSONArray toJSON() {
		return new JSONArray().put(result);
	}
}
