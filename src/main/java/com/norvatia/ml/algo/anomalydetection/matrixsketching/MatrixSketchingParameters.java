/*
 * Holds the settings for a matrix-sketching anomaly run and moves them to and from JSON. Values
 * arrive either through the typed constructor or as a JSON object. In the JSON case, the lambdas
 * in PARAMS_SETTER_MAP parse each string and hand it to the same setters, so the criterionValue
 * check applies on both paths. toJSON writes the fields back under the keys that map reads. Fields
 * no setter touches keep the defaults given at their declarations.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixSketchingParameters extends AlgorithmParameters {
	private boolean deepExplain = false;
	private double criterionValue = 0.0;
	private long timestamp = 0;
	private List<String> pastWeek = new ArrayList<String>();
	private MatrixSketchingType sketchingAlgorithm = MatrixSketchingType.SKETCH_UPDATE;
	private MatrixSketchingCriterion criterion = MatrixSketchingCriterion.AUTO_SET_THRESHOLD;

	/**
	 * Keys are the accepted JSON parameter names. Each value casts the target to this class,
	 * parses the string and calls the matching setter. The map is filled once in the static block
	 * and then wrapped read-only.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

	static {
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<String, BiConsumer<AlgorithmParameters, String>>(
				3);

		// parseBoolean yields true only for "true" in any letter case, so any other text sets
		// false without an error.
		tempReferenceMap.put("deepExplain", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setDeepExplain(Boolean.parseBoolean(paramValue));
		});
		// Double.parseDouble throws NumberFormatException on non-numeric text, and the setter
		// refuses a parsed value of zero or below.
		tempReferenceMap.put("criterionValue", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setCriterionValue(Double.parseDouble(paramValue));
		});
		tempReferenceMap.put("timestamp", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setTimestamp(Long.parseLong(paramValue));
		});
		// The value is a JSON array held as a string, for example ["a","b"], parsed before being
		// turned into a list.
		tempReferenceMap.put("pastWeek", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setPastWeek(Utils.getListData(new JSONArray(paramValue)));
		});
		// valueOf needs the exact constant name, case included, and throws
		// IllegalArgumentException otherwise; criterion below behaves the same way.
		tempReferenceMap.put("sketchingAlgorithm", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj)
					.setSketchingAlgorithm(MatrixSketchingType.valueOf(paramValue));
		});
		tempReferenceMap.put("criterion", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setCriterion(MatrixSketchingCriterion.valueOf(paramValue));
		});

		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	/**
	 * Each value goes through its setter, so a criterionValue of zero or below makes construction
	 * fail with MLException; timestamp stays 0.
	 */
	public MatrixSketchingParameters(boolean deepExplain, MatrixSketchingType type,
			MatrixSketchingCriterion criterion, double criterionValue, List<String> pastWeek)
					throws MLException {
		this.setDeepExplain(deepExplain);
		this.setSketchingAlgorithm(type);
		this.setCriterion(criterion);
		this.setCriterionValue(criterionValue);
		this.setPastWeek(pastWeek);
	}

	/**
	 * Passes the JSON and the setter map to the inherited routine; the map's keys are the names
	 * this class accepts.
	 */
	public MatrixSketchingParameters(JSONObject algorithmParamsJson) throws MLException {
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}

	public boolean isDeepExplain() {
		return deepExplain;
	}

	public void setDeepExplain(boolean deepExplain) {
		this.deepExplain = deepExplain;
	}

	public double getCriterionValue() {
		return criterionValue;
	}

	public void setCriterionValue(double criterionValue) throws MLException {

		// Double.compare orders -0.0 below 0.0, so negative zero is refused along with 0.0 and any
		// negative value; 0.5, for example, is stored.
		if (Double.compare(criterionValue, 0.0) <= 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "Criterion value cannot be less than or equal to zero", null);
		}
		this.criterionValue = criterionValue;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public List<String> getPastWeek() {
		return pastWeek;
	}

	public void setPastWeek(List<String> pastWeek) {
		this.pastWeek = pastWeek;
	}

	public MatrixSketchingType getSketchingAlgorithm() {
		return sketchingAlgorithm;
	}

	public void setSketchingAlgorithm(MatrixSketchingType sketchingAlgorithm) {
		this.sketchingAlgorithm = sketchingAlgorithm;
	}

	public MatrixSketchingCriterion getCriterion() {
		return criterion;
	}

	public void setCriterion(MatrixSketchingCriterion criterion) {
		this.criterion = criterion;
	}

	/**
	 * The key set comes from the read-only map, so callers can list the names but cannot add or
	 * remove any.
	 */
	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	/**
	 * Scalars are written as strings to match the string parsing in PARAMS_SETTER_MAP. An unset
	 * criterionValue (0.0, which the setter refuses) is left out, as org.json drops a null value.
	 * Throws NullPointerException if sketchingAlgorithm or criterion was set to null.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("deepExplain", String.valueOf(deepExplain))
				.put("criterionValue", criterionValue == 0.0 ? null : String.valueOf(criterionValue))
				.put("timestamp", String.valueOf(timestamp))
				.put("pastWeek", Utils.getJSONArray(pastWeek))
				.put("sketchingAlgorithm", sketchingAlgorithm.name()).put("criterion", criterion.name());
	}

}
