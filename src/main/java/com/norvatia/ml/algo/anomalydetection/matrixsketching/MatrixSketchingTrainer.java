/*
 * Builds and updates matrix-sketching models in one of two stores. With REDIS the sketch object
 * lives in the cache: train creates and pushes it, and update pulls it, updates it and pushes it
 * back. Any other storage goes through files. There, train defers to the inherited routine and
 * createModel serializes a new sketch to the model path. Update then fetches, unzips,
 * deserializes, updates, reserializes, zips and persists, in that order.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheManager;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheUtils;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.stratus.StratusUtils;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.SerializationUtils;

import java.io.File;

import org.json.JSONObject;

public class MatrixSketchingTrainer extends Trainer {

	@Override
	public JSONObject train(TrainerParameters trainerParameters, AlgorithmParameters algoParams, Storage storage)
			throws MLException {
		ModelKey modelKey = trainerParameters.getModelKey();

		if (storage.equals(Storage.REDIS)) {
			SketchMatrix model = StreamingAnomalyDetector.createModel((TimeSeriesData) trainerParameters.getData(),
					(MatrixSketchingParameters) algoParams);
			// Records the model id in the "redisModels" hash with the value "true" before the
			// sketch itself is cached.
			RedisCacheUtils.setHashValue("redisModels", modelKey.getModelId(), String.valueOf(true));
			RedisCacheManager.getInstance().pushModelObjectIntoCache(modelKey, model);
		} else {
			super.train(trainerParameters, algoParams, storage);
		}

		// Both branches answer with the model id, so callers get it whichever store was used.
		return new JSONObject().put("modelId", modelKey.getModelId());
	}

	public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algoParams, UpdateType updateType,
			Storage storage) throws MLException {

		if (storage.equals(Storage.REDIS)) {
			// The cast expects the cache to hold a SketchMatrix under this key, which is what
			// train stores.
			SketchMatrix sketch = (SketchMatrix) RedisCacheManager.getInstance()
					.getModelObjectFromCache(updateParams.getModelKey());
			sketch = StreamingAnomalyDetector.updateModel((TimeSeriesData) updateParams.getData(), sketch,
					(MatrixSketchingParameters) algoParams);

			RedisCacheManager.getInstance().pushModelObjectIntoCache(updateParams.getModelKey(), sketch);
		} else {
			String modelId = updateParams.getModelKey().getModelId();
			String zuid = updateParams.getModelKey().getZUID();
			// The order matters here. The model file is rewritten before the folder is zipped, and
			// the folder is zipped before persistModel runs.
			StratusUtils.fetchModel(modelId, zuid);
			StratusUtils.fetchProperty(modelId, zuid);
			checkAlgorithmMisMatch(updateParams.getModelKey());
			FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId),
					MLFiles.getModelFolderPath(modelId) + File.separator + "model");
			SketchMatrix sketch = (SketchMatrix) SerializationUtils
					.deserialize(MLFiles.getMatrixSketchingModelPath(modelId));
			sketch = StreamingAnomalyDetector.updateModel((TimeSeriesData) updateParams.getData(), sketch,
					(MatrixSketchingParameters) algoParams);
			SerializationUtils.serialize(sketch, MLFiles.getMatrixSketchingModelPath(modelId));
			FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model",
					MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
			StratusUtils.persistModel(modelId, zuid);
		}

		// Update returns an empty object on both paths.
		return new JSONObject();
	}

	protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algoParams)
			throws MLException {
		String modelId = trainerParameters.getModelKey().getModelId();
		SketchMatrix model = StreamingAnomalyDetector.createModel((TimeSeriesData) trainerParameters.getData(),
				(MatrixSketchingParameters) algoParams);
		// Writes the new sketch to the same path that update later deserializes from.
		SerializationUtils.serialize(model, MLFiles.getMatrixSketchingModelPath(modelId));
		return new JSONObject();
	}
}
