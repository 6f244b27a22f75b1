/*
 * Holds the settings for the ETS models named in ETSModel: an optimize flag, a frequency, four
 * smoothing coefficients with range checks, starting values, the trend and season component types,
 * and the candidate models to fit. An instance starts from the field defaults; the JSON
 * constructor then passes the object and PARAMS_SETTER_MAP to the inherited
 * setCustomAlgorithmParamValues, and each map entry parses a string and calls the matching setter.
 * toJSON writes the same keys back as strings in the formats those entries read. Setters return
 * this so calls can chain, and the validating ones throw MLException with BAD_REQUEST.
 */
package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ETSParameters extends AlgorithmParameters {
	public static final double LEVEL_SMOOTHING_COEFFICIENT_DEFAULT = 0.2d;
	public static final double TREND_SMOOTHING_COEFFICIENT_DEFAULT = 0.4d;
	public static final double SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT = 0.6d;

	private boolean optimizeHyperparameters = true;

	/**
	 * Defaults to 0, and setFrequency stores any int unchecked, so zero and negative values are
	 * kept as given.
	 */
	private int frequency = 0;

	private double levelSmoothingCoefficient = LEVEL_SMOOTHING_COEFFICIENT_DEFAULT;
	private double trendSmoothingCoefficient = TREND_SMOOTHING_COEFFICIENT_DEFAULT;
	private double seasonalSmoothingCoefficient = SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT;
	/**
	 * Defaults to 0.99, which lies inside the closed range [0, 1] that setDampeningCoefficient
	 * enforces.
	 */
	private double dampeningCoefficient = 0.99;

	/**
	 * Defaults to -1. Like trendStarter, its setter stores any double unchecked, so a caller that
	 * sets -1 explicitly leaves the same state as the default.
	 */
	private double levelStarter = -1;
	private double trendStarter = -1;
	/**
	 * Null until set; the setter keeps the caller's array reference and checks neither its length
	 * nor its values.
	 */
	private double seasonalStarters[] = null;

	/**
	 * May hold any ComponentType, BROWN included, because setTrendType checks nothing; seasonType
	 * cannot become BROWN.
	 */
	private ComponentType trendType = ComponentType.NONE;
	private ComponentType seasonType = ComponentType.NONE;

	/**
	 * ETSModel.values() returns a fresh array on each call, so each instance starts with its own
	 * array of all fifteen models in declaration order.
	 */
	private ETSModel models[] = ETSModel.values();

	/**
	 * Maps each JSON parameter name to a lambda that casts the target to ETSParameters, parses the
	 * string value and calls one setter. Parse errors surface as the parser's own exceptions, and
	 * range errors as MLException from the setter.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
	/**
	 * Holds the ten models that carry a season component: the two simple seasonal models and the
	 * eight Holt-Winters models.
	 */
	public static final Set<ETSModel> SEASONAL_MODELS;

	static {
		// The initial capacity of 12 matches the twelve entries put below.
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(12);
		// Boolean.parseBoolean never throws: "TRUE" gives true, while "yes" or "1" gives false.
		tempReferenceMap.put("optimizeHyperparameters", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setOptimizeHyperparameters(Boolean.parseBoolean(paramValue)));
		// Integer.parseInt rejects decimals, so "12" sets 12 but "12.0" throws
		// NumberFormatException.
		tempReferenceMap.put("frequency", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setFrequency(Integer.parseInt(paramValue)));
		tempReferenceMap.put("levelSmoothingCoefficient", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setLevelSmoothingCoefficient(Double.parseDouble(paramValue)));
		tempReferenceMap.put("trendSmoothingCoefficient", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setTrendSmoothingCoefficient(Double.parseDouble(paramValue)));
		tempReferenceMap.put("seasonalSmoothingCoefficient", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj) .setSeasonalSmoothingCoefficient(Double.parseDouble(paramValue)));
		tempReferenceMap.put("dampeningCoefficient", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj) .setDampeningCoefficient(Double.parseDouble(paramValue)));
		tempReferenceMap.put("levelStarter", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj) .setLevelStarter(Double.parseDouble(paramValue)));
		tempReferenceMap.put("trendStarter", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj) .setTrendStarter(Double.parseDouble(paramValue)));
		tempReferenceMap.put("seasonalStarters", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj) .setSeasonalStarters(Utils.asDoubleArray(paramValue)));
		// Enum valueOf is case-sensitive and exact, so "ADDITIVE" works and "additive" throws
		// IllegalArgumentException. The same holds for seasonType.
		tempReferenceMap.put("trendType", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj) .setTrendType(ComponentType.valueOf(paramValue)));
		tempReferenceMap.put("seasonType", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj) .setSeasonType(ComponentType.valueOf(paramValue)));
		// Resolves to the private String overload of setModels, which splits the list on commas.
		tempReferenceMap.put("models", (algoParamObj, paramValue) -> ((ETSParameters) algoParamObj).setModels(paramValue));
		// Wrapping the map makes it read-only once this block finishes.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);

		// Built as an anonymous HashSet subclass whose instance initializer adds the members. The
		// set stays modifiable, because it is not wrapped.
		SEASONAL_MODELS =  new HashSet<ETSModel>() {
			// Needed because HashSet is Serializable and this anonymous subclass is a new
			// serializable class.
			private static final long serialVersionUID = 1L;
			{
				add(ETSModel.SIMPLE_ADDITIVE_SEASON_ES);
				add(ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES);

				add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES);
				add(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES);
				add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES);
				add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES);

				add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
				add(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);
				add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);
				add(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);
			}
		};
	}

	public ETSParameters() {
	}

	/**
	 * Field initializers run before this body, so every key absent from the JSON keeps its default
	 * value.
	 */
	public ETSParameters(JSONObject algorithmParamsJson) throws MLException {
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}

	public boolean isOptimizeHyperparameters() {
		return optimizeHyperparameters;
	}

	public ETSParameters setOptimizeHyperparameters(boolean optimizeHyperparameters) {
		this.optimizeHyperparameters = optimizeHyperparameters;
		return this;
	}

	public int getFrequency() {
		return frequency;
	}

	/**
	 * Declares MLException, but the body stores the value without checking it.
	 */
	public ETSParameters setFrequency(int frequency) throws MLException {
		this.frequency = frequency;
		return this;
	}


	public double getLevelSmoothingCoefficient() {
		return levelSmoothingCoefficient;
	}

	/**
	 * Accepts only the open interval (0, 1), so 0 and 1 are both rejected, while 0.5 is stored.
	 * The trend, seasonal and dampening setters accept the closed range [0, 1] instead.
	 */
	public ETSParameters setLevelSmoothingCoefficient(double levelSmoothingCoefficient) throws MLException {
		if (levelSmoothingCoefficient <= 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "levelSmoothingCoefficient should be greater than 0", null);
		} else if (levelSmoothingCoefficient >= 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "levelSmoothingCoefficient should be less than 1", null);
		}

		this.levelSmoothingCoefficient = levelSmoothingCoefficient;
		return this;
	}


	public double getTrendSmoothingCoefficient() {
		return trendSmoothingCoefficient;
	}

	/**
	 * Both ends are allowed: 0 and 1 pass, and -0.1 or 1.1 throw.
	 */
	public ETSParameters setTrendSmoothingCoefficient(double trendSmoothingCoefficient) throws MLException {
		if (trendSmoothingCoefficient < 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "trendSmoothingCoefficient should not be less than 0", null);
		} else if (trendSmoothingCoefficient > 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "trendSmoothingCoefficient should not be greater than 1", null);
		}
		this.trendSmoothingCoefficient = trendSmoothingCoefficient;
		return this;
	}


	public double getSeasonalSmoothingCoefficient() {
		return seasonalSmoothingCoefficient;
	}

	/**
	 * The same closed range [0, 1] applies as for the trend coefficient.
	 */
	public ETSParameters setSeasonalSmoothingCoefficient(double seasonalSmoothingCoefficient) throws MLException {
		if (seasonalSmoothingCoefficient < 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "seasonalSmoothingCoefficient should not be less than 0", null);
		} else if (seasonalSmoothingCoefficient > 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "seasonalSmoothingCoefficient should not be greater than 1", null);
		}
		this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
		return this;
	}


	public double getDampeningCoefficient() {
		return dampeningCoefficient;
	}

	/**
	 * Allows the closed range [0, 1], so 1.0 passes and 1.01 throws.
	 */
	public ETSParameters setDampeningCoefficient(double dampeningCoefficient) throws MLException {
		if (dampeningCoefficient < 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "dampeningCoefficient should not be less than 0", null);
		} else if (dampeningCoefficient > 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "dampeningCoefficient should not be greater than 1", null);
		}
		this.dampeningCoefficient = dampeningCoefficient;
		return this;
	}


	public double getLevelStarter() {
		return levelStarter;
	}

	public ETSParameters setLevelStarter(double levelStarter) {
		this.levelStarter = levelStarter;
		return this;
	}


	public double getTrendStarter() {
		return trendStarter;
	}

	public ETSParameters setTrendStarter(double trendStarter) {
		this.trendStarter = trendStarter;
		return this;
	}


	public double[] getSeasonalStarters() {
		return seasonalStarters;
	}

	/**
	 * Stores the reference as given, so later changes to the caller's array show up here.
	 */
	public ETSParameters setSeasonalStarters(double[] seasonalStarters) {
		this.seasonalStarters = seasonalStarters;
		return this;
	}


	public ComponentType getTrendType() {
		return trendType;
	}

	public ETSParameters setTrendType(ComponentType trendType) {
		this.trendType = trendType;
		return this;
	}


	public ComponentType getSeasonType() {
		return seasonType;
	}

	/**
	 * BROWN is rejected only for the season. A null argument throws NullPointerException from the
	 * equals call.
	 */
	public ETSParameters setSeasonType(ComponentType seasonType) throws MLException {
		if (seasonType.equals(ComponentType.BROWN)) {
			throw new MLException(StatusCode.BAD_REQUEST, "Invalid seasonType", null);
		}

		this.seasonType = seasonType;
		return this;
	}

	public ETSModel[] getModels() {
		return models;
	}

	/**
	 * Stores the reference as given, with no check for null, empty or duplicate entries.
	 */
	public ETSParameters setModels(ETSModel etsModels[]) {
		models = etsModels;
		return this;
	}

	/**
	 * Splits on commas without trimming, so "SIMPLE_ES,SIMPLE_ADDITIVE_SEASON_ES" gives two
	 * models, but "SIMPLE_ES, SIMPLE_ADDITIVE_SEASON_ES" throws IllegalArgumentException because
	 * of the space. An empty string splits to one empty token, and valueOf rejects it.
	 */
	private void setModels(String etsModels) {
		String modelStrings[] = etsModels.split(",");
		int modelsSpecified = modelStrings.length;
		models = new ETSModel[modelsSpecified];

		for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {
			models[eachModel] = ETSModel.valueOf(modelStrings[eachModel]);
		}
	}

	/**
	 * Every value is written as a string, matching the string-parsing setters in
	 * PARAMS_SETTER_MAP. Arrays are joined with commas, as "1.0,2.0"; a null array gives null,
	 * which org.json leaves out.
	 */
	public JSONObject toJSON() {
		// ETSModel does not override toString, so joining the models writes their names; the
		// joined list and both component type names can be read back by setModels and valueOf.
		return new JSONObject()
				.put("optimizeHyperparameters", String.valueOf(optimizeHyperparameters))
				.put("frequency", String.valueOf(frequency))
				.put("levelSmoothingCoefficient", String.valueOf(levelSmoothingCoefficient))
				.put("trendSmoothingCoefficient", String.valueOf(trendSmoothingCoefficient))
				.put("seasonalSmoothingCoefficient", String.valueOf(seasonalSmoothingCoefficient))
				.put("dampeningCoefficient", String.valueOf(dampeningCoefficient))
				.put("levelStarter", String.valueOf(levelStarter))
				.put("trendStarter", String.valueOf(trendStarter))
				.put("seasonalStarters", StringUtils.join(seasonalStarters, ','))
				.put("trendType", trendType.name())
				.put("seasonType", seasonType.name())
				.put("models", StringUtils.join(models, ','))
				;
	}

	/**
	 * Returns a new array on each call: SIMPLE_ES followed by the four Holt models, two of them
	 * damped, none of them seasonal.
	 */
	public static final ETSModel[] getPureTrendModels() {
		return new ETSModel[] {
				ETSModel.SIMPLE_ES, 
				ETSModel.HOLTS_ADDITIVE_DOUBLE_ES,
				ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES,
				ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES,
				ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES};
	}

	/**
	 * Returns a new array on each call: SIMPLE_ES and the two simple seasonal models.
	 */
	public static final ETSModel[] getPureSeasonalModels() {
		return new ETSModel[] {
				ETSModel.SIMPLE_ES, 
				ETSModel.SIMPLE_ADDITIVE_SEASON_ES,
				ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES};
	}

	/**
	 * Returns a new array on each call: SIMPLE_ES and all eight Holt-Winters models, nine entries
	 * in all. The simple seasonal models are not included.
	 */
	public static final ETSModel[] getCombinedModels() {
		return new ETSModel[] {
				ETSModel.SIMPLE_ES, 
				ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES};
	}

	/**
	 * Setters read these names through valueOf. BROWN is accepted as a trend type, but
	 * setSeasonType refuses it.
	 */
	public static enum ComponentType {
		NONE,
		ADDITIVE, 
		MULTIPLICATIVE, 
		BROWN
	}

	/**
	 * The declaration order is the order of values(), which gives the default order of the models
	 * field.
	 */
	public static enum ETSModel {
		SIMPLE_ES,
		HOLTS_ADDITIVE_DOUBLE_ES,
		HOLTS_MULTIPLICATIVE_DOUBLE_ES,
		HOLTS_ADDITIVE_DAMPED_TREND_ES,
		HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES,
		SIMPLE_ADDITIVE_SEASON_ES,
		SIMPLE_MULTIPLICATIVE_SEASON_ES,
		HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES,
		HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
		HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES,
		HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
		HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
		HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
		HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES,
		HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
	}
}
