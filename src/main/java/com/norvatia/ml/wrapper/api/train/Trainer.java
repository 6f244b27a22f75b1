package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.stratus.StratusUtils;
import com.norvatia.ml.wrapper.util.FileUtils;

import org.json.JSONObject;

/**
 * Base of the trainers. The base flow writes the model into the model folder, writes the property
 * file, zips the model folder and persists both to Stratus.
 */
public abstract class Trainer {

	public JSONObject train(TrainerParameters trainerParameters, AlgorithmParameters algoParams, Storage storage)
			throws MLException {
		ModelKey modelKey = trainerParameters.getModelKey();
		String modelId = modelKey.getModelId();

		writeProperties(trainerParameters, algoParams, createModel(trainerParameters, algoParams));
		FileUtils.zipFolder(MLFiles.getModelModelFolderPath(modelId), MLFiles.getModelZipPath(modelId));
		StratusUtils.persistModel(modelId, modelKey.getZUID());
		StratusUtils.persistProperty(modelId, modelKey.getZUID());

		return new JSONObject().put("modelId", modelId);
	}

	/**
	 * Writes the model into the model folder and returns the properties to keep beside it.
	 */
	protected abstract JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algoParams)
			throws MLException;

	/**
	 * Writes the property file: the key's algorithm, the parameters' class and JSON, and the given
	 * properties.
	 */
	protected void writeProperties(TrainerParameters trainerParameters, AlgorithmParameters algoParams,
			JSONObject properties) throws MLException {
		String modelId = trainerParameters.getModelKey().getModelId();
		JSONObject propertyFile = new JSONObject().put(MLFiles.ALGORITHM, trainerParameters.getModelKey().getAlgorithm())
				.put(MLFiles.PARAMETERS_CLASS, algoParams.getClass().getName())
				.put(MLFiles.PARAMETERS, algoParams.toJSON()).put(MLFiles.PROPERTIES, properties);
		FileUtils.writeStringAsFile(propertyFile.toString(), MLFiles.getModelPropertyPath(modelId));
	}

	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
		AlgorithmParameters.checkAlgorithm(modelKey);
	}
}
