/*
 * Holds the tunables of RPCA outlier detection, each with a field default, filled either by the
 * chainable setters or by the JSON constructor. The JSON constructor hands every key, with its
 * value as text, to the matching lambda in PARAMS_SETTER_MAP. toJSON writes the same thirteen keys
 * back as strings, so its output can be fed to the JSON constructor again. Trainer.writeProperties
 * stores that JSON, and AlgorithmParameters.newInstance rebuilds the object from it by calling
 * this JSON constructor reflectively.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameters of RPCA outlier detection and of its seasonal variant, built from typed setters or
 * from a JSON object whose keys are dispatched through PARAMS_SETTER_MAP.
 */
public class RPCAParameters extends AlgorithmParameters {
	/**
	 * The defaults hold whenever a key is absent from the JSON, because only the keys present are
	 * sent through their setters.
	 */
	private boolean doADFT = true;
	private boolean forceDiff = false;
	private int recentPoints = 12;
	private int leastSeason = 3;
	private double threshold = 0.0;
	private double filterAnomaliesBelow = 0.0;
	private double filterLowerAnomaliesBelow = 0.0;
	private double filterUpperAnomaliesBelow = 0.0;
	private int queryPoints = 0;
	private int seasonKey = 0;
	private int seasonalSplit = 1;
	/**
	 * The stored season is trimmed to this many newest points; the default keeps it whole.
	 */
	private int window = Integer.MAX_VALUE;
	/**
	 * Starts as an empty list. The JSON path replaces it with the list that Utils.getListData
	 * builds, because setCustomAlgorithmParamValues passes a JSONArray value on as its JSON text.
	 */
	private List<String> appendList = new ArrayList<String>();

	/**
	 * Maps each accepted JSON key to a lambda that parses the text value and calls the typed
	 * setter. Its key set is also what getParametersName exposes.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

	static {
		// The initial capacity of 13 matches the thirteen keys put below.
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<String, BiConsumer<AlgorithmParameters, String>>(
				13);

		// Boolean.parseBoolean yields true only for the text true, in any letter case, so any
		// other text quietly sets false instead of failing.
		tempReferenceMap.put("doADFT", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setDoADFT(Boolean.parseBoolean(paramValue)));
		tempReferenceMap.put("forceDiff", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setForceDiff(Boolean.parseBoolean(paramValue)));
		// Integer.parseInt throws NumberFormatException on text such as 12.0 or an empty string.
		// It is unchecked, so it leaves the constructor as is, not wrapped in an MLException.
		tempReferenceMap.put("recentPoints", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setRecentPoints(Integer.parseInt(paramValue)));
		tempReferenceMap.put("leastSeason", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setLeastSeason(Integer.parseInt(paramValue)));
		// Double.parseDouble also accepts forms such as 1e-3, NaN and Infinity.
		tempReferenceMap.put("threshold", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setThreshold(Double.parseDouble(paramValue)));
		tempReferenceMap.put("filterAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setFilterAnomaliesBelow(Double.parseDouble(paramValue)));
		tempReferenceMap.put("filterLowerAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setFilterLowerAnomaliesBelow(Double.parseDouble(paramValue)));
		tempReferenceMap.put("filterUpperAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setFilterUpperAnomaliesBelow(Double.parseDouble(paramValue)));
		tempReferenceMap.put("queryPoints", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setQueryPoints(Integer.parseInt(paramValue)));
		tempReferenceMap.put("seasonKey", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setSeasonKey(Integer.parseInt(paramValue)));
		tempReferenceMap.put("seasonalSplit", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setSeasonalSplit(Integer.parseInt(paramValue)));
		tempReferenceMap.put("window", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setWindow(Integer.parseInt(paramValue)));
		// The text is parsed back into a JSONArray; text that is not an array makes the JSONArray
		// constructor throw JSONException.
		tempReferenceMap.put("appendList", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setAppendList(Utils.getListData(new JSONArray(paramValue))));

		// Made unmodifiable so the shared static table cannot be changed, including through the
		// key set that getParametersName returns.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	/**
	 * Keeps every default; callers then adjust values through the setters.
	 */
	public RPCAParameters() {
	}

	/**
	 * Throws MLException with BAD_REQUEST at the first key that has no entry in PARAMS_SETTER_MAP,
	 * so the object is never handed out.
	 */
	public RPCAParameters(JSONObject algorithmParamsJson) throws MLException {
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}

	public boolean doADFT() {
		return doADFT;
	}

	public RPCAParameters setDoADFT(boolean doADFT) {
		this.doADFT = doADFT;
		return this;
	}

	public boolean isForceDiff() {
		return forceDiff;
	}

	public RPCAParameters setForceDiff(boolean forceDiff) {
		this.forceDiff = forceDiff;
		return this;
	}

	public int getRecentPoints() {
		return recentPoints;
	}

	public RPCAParameters setRecentPoints(int recentPoints) {
		this.recentPoints = recentPoints;
		return this;
	}

	public int getLeastSeason() {
		return leastSeason;
	}

	public RPCAParameters setLeastSeason(int leastSeason) {
		this.leastSeason = leastSeason;
		return this;
	}

	public double getThreshold() {
		return threshold;
	}

	public RPCAParameters setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	public double getFilterAnomaliesBelow() {
		return filterAnomaliesBelow;
	}

	public RPCAParameters setFilterAnomaliesBelow(double filterAnomaliesBelow) {
		this.filterAnomaliesBelow = filterAnomaliesBelow;
		return this;
	}

	public double getFilterLowerAnomaliesBelow() {
		return filterLowerAnomaliesBelow;
	}

	public RPCAParameters setFilterLowerAnomaliesBelow(double filterLowerAnomaliesBelow) {
		this.filterLowerAnomaliesBelow = filterLowerAnomaliesBelow;
		return this;
	}

	public double getFilterUpperAnomaliesBelow() {
		return filterUpperAnomaliesBelow;
	}

	public RPCAParameters setFilterUpperAnomaliesBelow(double filterUpperAnomaliesBelow) {
		this.filterUpperAnomaliesBelow = filterUpperAnomaliesBelow;
		return this;
	}

	public int getQueryPoints() {
		return queryPoints;
	}

	public RPCAParameters setQueryPoints(int queryPoints) {
		this.queryPoints = queryPoints;
		return this;
	}

	public int getSeasonKey() {
		return seasonKey;
	}

	public RPCAParameters setSeasonKey(int seasonKey) {
		this.seasonKey = seasonKey;
		return this;
	}

	public int getSeasonalSplit() {
		return seasonalSplit;
	}

	public RPCAParameters setSeasonalSplit(int seasonalSplit) {
		this.seasonalSplit = seasonalSplit;
		return this;
	}

	public int getWindow() {
		return window;
	}

	public RPCAParameters setWindow(int window) {
		this.window = window;
		return this;
	}

	public List<String> getAppendList() {
		return appendList;
	}

	public RPCAParameters setAppendList(List<String> appendList) {
		this.appendList = appendList;
		return this;
	}

	/**
	 * Returns the unmodifiable key set, which holds the thirteen names the JSON constructor
	 * accepts.
	 */
	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	/**
	 * Scalars are written as strings to match the string parsing in PARAMS_SETTER_MAP.
	 */
	public JSONObject toJSON() {
		// Numbers go through String.valueOf, so 0.0 is written as "0.0" and Double.parseDouble
		// reads it back to the same value. The window default is written as the text of
		// Integer.MAX_VALUE, which Integer.parseInt accepts.
		return new JSONObject().put("doADFT", String.valueOf(doADFT)).put("forceDiff", String.valueOf(forceDiff))
				.put("recentPoints", String.valueOf(recentPoints)).put("leastSeason", String.valueOf(leastSeason))
				.put("threshold", String.valueOf(threshold))
				.put("filterAnomaliesBelow", String.valueOf(filterAnomaliesBelow))
				.put("filterLowerAnomaliesBelow", String.valueOf(filterLowerAnomaliesBelow))
				.put("filterUpperAnomaliesBelow", String.valueOf(filterUpperAnomaliesBelow))
				.put("queryPoints", String.valueOf(queryPoints)).put("seasonKey", String.valueOf(seasonKey))
				.put("seasonalSplit", String.valueOf(seasonalSplit)).put("window", String.valueOf(window))
				.put("appendList", Utils.getJSONArray(appendList));
	}
}
