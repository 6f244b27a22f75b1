package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holds the forecast settings. Each typed setter returns this so calls can be chained, and most
 * fields can also be filled from text through the map below.
 */
public class ForecastParameters extends AlgorithmParameters {

  public static final int MIN_FREQUENCY = 4;
  // All the supported Algorithm Parameters
  private boolean interdependent = false;
  private boolean[] validateFrequencies = null;
  private int forecast = 10;
  private int[] frequencies = null;
  private ForecastModel[] forecastModels = null;
  private STLModel[] stlModels = null;
  private ETSParameters[] etsParameters = null;
  private String holidays = null;
  private String businessHours = null;
  private ZoneId zoneId = null;
  private boolean suppressNegatives = false;

  public enum STLModel {
    ADDITIVE, MULTIPLICATIVE, COMPETE
  }

  public enum ForecastModel {
    NONSEASONAL_MODEL, FREQUENCY_DOMAIN_MODEL, STL_MODELS, ETS_MODELS, ENSEMBLE_MODEL
  }

  /**
   * Only these keys are read from text. ETS parameters have no entry, so they can be set only
   * through the typed setter.
   */
  private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
  // Mapping each algorithm parameter name to its setter
  static {
    Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<String, BiConsumer<AlgorithmParameters, String>>(10);
    // Boolean.parseBoolean yields false for any text other than "true" in any case, so a misspelt
    // value silently becomes false.
    tempReferenceMap.put("interdependent",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setInterdependent(Boolean.parseBoolean(paramValue)));
    tempReferenceMap.put("validateFrequencies",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setValidateFrequencies(paramValue));
    // Non-numeric text throws NumberFormatException here. A negative number reaches setForecast
    // and is rejected there.
    tempReferenceMap.put("forecast",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setForecast(Integer.parseInt(paramValue)));
    tempReferenceMap.put("frequencies",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setFrequencies(Utils.asIntArray(paramValue)));
    tempReferenceMap.put("forecastModels",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setForecastModels(paramValue));
    tempReferenceMap.put("stlModels",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setSTLModels(paramValue));
    tempReferenceMap.put("holidays",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setHolidays(paramValue));
    tempReferenceMap.put("businessHours",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setBusinessHours(paramValue));
    // ZoneId.of accepts region ids such as "Europe/Paris" or offsets such as "+05:30", and throws
    // DateTimeException for anything else.
    tempReferenceMap.put("zoneId",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setZoneId(ZoneId.of(paramValue)));
    tempReferenceMap.put("suppressNegatives",
        (algoParamObj, paramValue) -> ((ForecastParameters) algoParamObj)
            .setSuppressNegatives(Boolean.parseBoolean(paramValue)));
    PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
  }

  public ForecastParameters() {

  }

  public ForecastParameters(JSONObject algorithmParamsJson) throws MLException {
    setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
  }

  /**
   * Sets the interdependent flag
   * 
   * @param interdependent
   * @return
   */
  public ForecastParameters setInterdependent(boolean interdependent) {
    this.interdependent = interdependent;
    return this;
  }

  /**
   * Returns the interdependent flag
   * 
   * @return
   */
  public boolean isInterdependent() {
    return interdependent;
  }

  /**
   * To specify validations across the frequencies
   * 
   * @param validateFrequencies
   * @return
   */
  public ForecastParameters setValidateFrequencies(boolean[] validateFrequencies) {
    this.validateFrequencies = validateFrequencies;
    return this;
  }

  /**
   * Accepts a comma separated list of boolean validations
   * 
   * @param validateFrequencies
   */
  private void setValidateFrequencies(String validateFrequencies) {
    // String.split drops trailing empty entries and does not trim. For example, "true,," gives a
    // single flag and " true" parses as false.
    String[] validations = validateFrequencies.split(",");
    int validationsCount = validations.length;
    this.validateFrequencies = new boolean[validationsCount];
    for (int eachValidation = 0; eachValidation < validationsCount; eachValidation++)
      this.validateFrequencies[eachValidation] = Boolean.parseBoolean(validations[eachValidation]);
  }

  /**
   * Returns validation across the frequencies
   * 
   * @return
   */
  public boolean[] getValidateFrequencies() {
    return validateFrequencies;
  }

  /**
   * To specify the number of points to forecast
   * 
   * @param forecast default is 10, should not be less than zero
   * @return
   * @throws MLException
   */
  public ForecastParameters setForecast(int forecast) throws MLException {
    // Zero is accepted; only negative counts are rejected.
    if (forecast < 0)
      throw new MLException(StatusCode.BAD_REQUEST, " Forecast points cannot be less than or equal to zero ", null);
    this.forecast = forecast;
    return this;
  }

  /**
   * Returns number of points to forecast
   * 
   * @return
   */
  public int getForecast() {
    return forecast;
  }

  /**
   * To specify the specific frequencies
   * 
   * @param frequencies
   * @return
   * @throws MLException
   */
  public ForecastParameters setFrequencies(int[] frequencies) throws MLException {
    // The array is stored as given, so the caller and these parameters share the same array.
    this.frequencies = frequencies;
    return this;
  }

  /**
   * Returns specific frequencies to forecast
   * 
   * @return
   */
  public int[] getFrequencies() {
    // The array getters return the stored arrays themselves rather than copies, so changes by the
    // caller alter these parameters.
    return frequencies;
  }

  /**
   * To set the required forecast models
   * 
   * @param forecastModels
   * @return
   */
  public ForecastParameters setForecastModels(ForecastModel[] forecastModels) {
    this.forecastModels = forecastModels;
    return this;
  }

  /**
   * Specify the forecast models to use
   * 
   * @param forecastModels
   */
  private void setForecastModels(String forecastModels) {
    // Each token must match an enum constant exactly, including case and with no spaces. Any other
    // token makes valueOf throw IllegalArgumentException, including the single empty token
    // produced by an empty string.
    String[] modelStrings = forecastModels.split(",");
    int modelsSpecified = modelStrings.length;
    this.forecastModels = new ForecastModel[modelsSpecified];
    for (int eachModel = 0; eachModel < modelsSpecified; eachModel++)
      this.forecastModels[eachModel] = ForecastModel.valueOf(modelStrings[eachModel]);
  }

  /**
   * Returns the forecast models specified
   * 
   * @return
   */
  public ForecastModel[] getForecastModels() {
    return forecastModels;
  }

  /**
   * To set the required STL models
   * 
   * @param stlModels
   * @return
   */
  public ForecastParameters setSTLModels(STLModel[] stlModels) {
    this.stlModels = stlModels;
    return this;
  }

  /**
   * Specify the stl models to use
   * 
   * @param stlModels
   */
  private void setSTLModels(String stlModels) {
    // Same parsing rules as setForecastModels: comma-separated exact STLModel names such as
    // "ADDITIVE,COMPETE".
    String[] modelStrings = stlModels.split(",");
    int modelsSpecified = modelStrings.length;
    this.stlModels = new STLModel[modelsSpecified];
    for (int eachModel = 0; eachModel < modelsSpecified; eachModel++)
      this.stlModels[eachModel] = STLModel.valueOf(modelStrings[eachModel]);
  }

  /**
   * Returns the STL models specified
   * 
   * @return
   */
  public STLModel[] getSTLModels() {
    return stlModels;
  }

  /**
   * To set the ETS parameters
   * 
   * @param etsParameters
   * @return
   */
  public ForecastParameters setETSParameters(ETSParameters[] etsParameters) {
    this.etsParameters = etsParameters;
    return this;
  }

  /**
   * Returns the specified ETS parameters
   * 
   * @return
   */
  public ETSParameters[] getETSParameters() {
    return etsParameters;
  }

  public static Set<String> getParametersName() {
    return PARAMS_SETTER_MAP.keySet();
  }

  public String getHolidays() {
    return holidays;
  }

  public ForecastParameters setHolidays(String holidays) {
    this.holidays = holidays;
    return this;
  }

  public String getBusinessHours() {
    return businessHours;
  }

  public ForecastParameters setBusinessHours(String businessHours) {
    this.businessHours = businessHours;
    return this;
  }

  public ZoneId getZoneId() {
    return zoneId;
  }

  public ForecastParameters setZoneId(ZoneId zoneId) {
    this.zoneId = zoneId;
    return this;
  }

  public boolean isSuppressNegatives() {
    return suppressNegatives;
  }

  public ForecastParameters setSuppressNegatives(boolean suppressNegatives) {
    this.suppressNegatives = suppressNegatives;
    return this;
  }

  public JSONObject toJSON() {
    // Arrays are joined with commas, as the setters split them: frequencies {7, 30} becomes
    // "7,30", and an unset array becomes null. org.json drops a key put with a null value, so
    // unset arrays, holidays, business hours and zone are left out.
    return new JSONObject()
        .put("interdependent", String.valueOf(interdependent))
        .put("validateFrequencies", StringUtils.join(validateFrequencies, ','))
        .put("forecast", String.valueOf(forecast))
        .put("frequencies", StringUtils.join(frequencies, ','))
        .put("forecastModels", StringUtils.join(forecastModels, ','))
        .put("stlModels", StringUtils.join(stlModels, ','))
        .put("holidays", holidays)
        .put("businessHours", businessHours)
        .put("zoneId", zoneId == null ? null : zoneId.toString())
        .put("suppressNegatives", String.valueOf(suppressNegatives));
  }
}
