/*
 * Carries the outcome of one query: indices of normal and anomalous points and an optional
 * explanation, either plain or deep. Setters return this, so a result can be built in one chained
 * expression, and toJSON turns it into a one-element JSON array.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {

	private List<Integer> normalIndices;
	private List<Integer> anomalyIndices;
	/**
	 * Both explanation maps start null, and toJSON writes at most one of them.
	 */
	private Map<Integer, List<Integer>> explanation = null;
	private Map<Integer, Map<Integer, Map<String, Map<String, Double>>>> deepExplanation = null;

	public List<Integer> getNormalIndices() {
		return normalIndices;
	}

	public QueryResult setNormalIndices(List<Integer> normalIndices) {
		this.normalIndices = normalIndices;
		return this;
	}

	public List<Integer> getAnomalyIndices() {
		return anomalyIndices;
	}

	public QueryResult setAnomalyIndices(List<Integer> anomalyIndices) {
		this.anomalyIndices = anomalyIndices;
		return this;
	}

	public Map<Integer, List<Integer>> getExplanation() {
		return explanation;
	}

	public QueryResult setExplanation(Map<Integer, List<Integer>> explanation) {
		this.explanation = explanation;
		return this;
	}

	public Map<Integer, Map<Integer, Map<String, Map<String, Double>>>> getDeepExplanation() {
		return deepExplanation;
	}

	public QueryResult setDeepExplanation(
			Map<Integer, Map<Integer, Map<String, Map<String, Double>>>> deepExplanation) {
		this.deepExplanation = deepExplanation;
		return this;
	}

	/**
	 * explanation wins when both maps are set, and with neither the key "explanation" is left out.
	 * JSONObject's map constructor turns the Integer keys into strings, so an entry for 7 appears
	 * under "7".
	 */
	public JSONArray toJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("anomalyIndices", JsonConverstionUtils.listToJson(anomalyIndices));
		jsonObject.put("normalIndices", JsonConverstionUtils.listToJson(normalIndices));
		if (explanation != null) {
			jsonObject.put("explanation", new JSONObject(explanation));
		} else if (deepExplanation != null) {
			jsonObject.put("explanation", new JSONObject(deepExplanation));
		}
		return new JSONArray().put(jsonObject);

	}

}
