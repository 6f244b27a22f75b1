package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds the single prediction parameter; timestamp stays 0 unless it is supplied.
 */
public class OutagePredictionParameters extends AlgorithmParameters {

  private long timestamp = 0;

  public static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
  // Mapping each algorithm parameter name to its setter
  static {
    Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<String, BiConsumer<AlgorithmParameters, String>>(1);
    // Long.parseLong throws NumberFormatException for non-numeric text.
    tempReferenceMap.put(
        "timestamp",
        (algoParamObj, paramValue) -> ((OutagePredictionParameters) algoParamObj)
            .setTimestamp(Long.parseLong(paramValue)));
    // Wrapped so that callers cannot change this public map.
    PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
  }

  public OutagePredictionParameters(JSONObject algorithmParamsJson) throws MLException {
    setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
  }

  /**
   * Sets the timestamp for which predictions are to be retrieved
   * 
   * @param timestamp
   */
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Returns the timestamp for which predictions are to be retrieved
   * 
   * @return
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Returns the parameter names
   * 
   * @return
   */
  public static Set<String> getParametersName() {
    return PARAMS_SETTER_MAP.keySet();
  }

  public JSONObject toJSON() {
    // Written as a string, matching the text form that the setter map parses.
    return new JSONObject().put("timestamp", String.valueOf(timestamp));
  }
}
