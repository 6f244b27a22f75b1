/*
 * Holds the outcome of an RPCA query in plain fields that are filled through chainable setters,
 * each returning this, so a caller can build the whole result in one expression. toJSON turns
 * everything into the JSON answer. Only the anomaly list and the upper and lower maps have
 * getters. The explanation and the three grids are read back only through toJSON.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outliers found by RPCA: their query-relative indices, the figures of each, split into upper and
 * lower anomalies, and the grids of the decomposition.
 */
public class QueryResult implements QueryResponse {

	/**
	 * Kept as a raw double grid and written row by row under errorMatrix.
	 */
	private double[][] errorMatrix;
	private double[][] lowRankMatrix;
	private double[][] sparseMatrix;
	private List<Integer> anomalies;
	/**
	 * Keyed by point index; each inner map names a figure of that point by text.
	 */
	private Map<Integer, Map<String, Double>> explanation;
	/**
	 * Same shape as explanation, but holds only the points that lowerAnomalies does not hold.
	 */
	private Map<Integer, Map<String, Double>> upperAnomalies;
	private Map<Integer, Map<String, Double>> lowerAnomalies;

	public QueryResult setErrorMatrix(double[][] errorMatrix) {
		this.errorMatrix = errorMatrix;
		return this;
	}

	public QueryResult setLowRankMatrix(double[][] lowRankMatrix) {
		this.lowRankMatrix = lowRankMatrix;
		return this;
	}

	public QueryResult setSparseMatrix(double[][] sparseMatrix) {
		this.sparseMatrix = sparseMatrix;
		return this;
	}

	public List<Integer> getAnomalies() {
		return anomalies;
	}

	public QueryResult setAnomalies(List<Integer> anomalies) {
		this.anomalies = anomalies;
		return this;
	}

	public QueryResult setExplanation(Map<Integer, Map<String, Double>> explanation) {
		this.explanation = explanation;
		return this;
	}

	public Map<Integer, Map<String, Double>> getUpperAnomalies() {
		return upperAnomalies;
	}

	public QueryResult setUpperAnomalies(Map<Integer, Map<String, Double>> upperAnomalies) {
		this.upperAnomalies = upperAnomalies;
		return this;
	}

	public Map<Integer, Map<String, Double>> getLowerAnomalies() {
		return lowerAnomalies;
	}

	public QueryResult setLowerAnomalies(Map<Integer, Map<String, Double>> lowerAnomalies) {
		this.lowerAnomalies = lowerAnomalies;
		return this;
	}

	/**
	 * Wraps a single JSON object in a one-element array, as QueryResponse requires an array.
	 * JSONObject keys are strings, so the Integer keys of the three maps become text keys such as
	 * "3". Each grid becomes a nested array with one inner array per row.
	 */
	public JSONArray toJSON() {
		return new JSONArray().put(new JSONObject().put("anomalies", JsonConverstionUtils.listToJson(anomalies))
				.put("explanation", new JSONObject(explanation)).put("upperAnomalies", new JSONObject(upperAnomalies))
				.put("lowerAnomalies", new JSONObject(lowerAnomalies)).put("lowRankMatrix", new JSONArray(lowRankMatrix))
				.put("sparseMatrix", new JSONArray(sparseMatrix)).put("errorMatrix", new JSONArray(errorMatrix)));
	}
}
