package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of every parameter set. Each subclass maps its JSON keys to setters, and writes itself back
 * with toJSON in the same text form.
 */
public abstract class AlgorithmParameters {

	public abstract JSONObject toJSON();

	/**
	 * Sends each key of the JSON through its setter with the value as text; a JSONArray value goes
	 * as its JSON text. A key without a setter is refused.
	 */
	protected void setCustomAlgorithmParamValues(JSONObject algorithmParamsJson,
			Map<String, BiConsumer<AlgorithmParameters, String>> paramsSetterMap) throws MLException {
		for (String key : algorithmParamsJson.keySet()) {
			BiConsumer<AlgorithmParameters, String> setter = paramsSetterMap.get(key);
			if (setter == null) {
				throw new MLException(StatusCode.BAD_REQUEST, "Invalid algorithm parameter: " + key, null);
			}
			setter.accept(this, String.valueOf(algorithmParamsJson.get(key)));
		}
	}

	/**
	 * Rebuilds the parameters stored in the model's property file, which must have been written or
	 * fetched into the model folder.
	 */
	public static AlgorithmParameters newInstance(ModelKey modelKey) throws MLException {
		JSONObject properties = readProperties(modelKey);
		try {
			return (AlgorithmParameters) Class.forName(properties.getString(MLFiles.PARAMETERS_CLASS))
					.getConstructor(JSONObject.class).newInstance(properties.getJSONObject(MLFiles.PARAMETERS));
		} catch (ReflectiveOperationException e) {
			if (e.getCause() instanceof MLException) {
				throw (MLException) e.getCause();
			}
			throw new MLException("Stored parameters cannot be read", e);
		}
	}

	/**
	 * Refuses a model key whose algorithm is not the one stored in the model's property file.
	 */
	public static void checkAlgorithm(ModelKey modelKey) throws MLException {
		String storedAlgorithm = readProperties(modelKey).optString(MLFiles.ALGORITHM);
		if (!storedAlgorithm.equals(modelKey.getAlgorithm())) {
			throw new MLException(StatusCode.BAD_REQUEST, "Algorithm mismatch: the model was trained with "
					+ storedAlgorithm + ", not " + modelKey.getAlgorithm(), null);
		}
	}

	private static JSONObject readProperties(ModelKey modelKey) throws MLException {
		return FileUtils.convertFileToJson(MLFiles.getModelPropertyPath(modelKey.getModelId()));
	}
}
