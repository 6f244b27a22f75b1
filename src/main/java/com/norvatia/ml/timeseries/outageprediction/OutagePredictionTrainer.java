package com.norvatia.ml.timeseries.outageprediction;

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
import com.norvatia.ml.wrapper.util.Utils;

import java.io.IOException;

import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONObject;

/**
 * Builds the outage model from one episode. REDIS keeps the object in the Redis model cache; other
 * storage writes it to a file, zips it and persists it to Stratus.
 */
public class OutagePredictionTrainer extends Trainer {

	@Override
	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage)
			throws MLException {

		ModelKey modelKey = trainerParams.getModelKey();

		String currentEpisode = ((TimeSeriesData) trainerParams.getData()).getEpisode();

		OutagePredictor op = new OutagePredictor(currentEpisode);

		if (storage.equals(Storage.REDIS)) {
			// To mark the model as available in Redis
			RedisCacheUtils.setHashValue("redisModels", modelKey.getModelId(), String.valueOf(true));
			// To push model object into redis cache
			RedisCacheManager.getInstance().pushModelObjectIntoCache(modelKey, op.getOutageModel());
		} else {
			// This is the same file path the query reads on its STRATUS path.
			String model = SerializationUtils.serializeToString(op.getOutageModel());

			FileUtils.writeStringAsFile(model, MLFiles.getMatrixSketchingModelPath(modelKey.getModelId()));

			super.writeProperties(trainerParams, algorithmParams, new JSONObject());

			String modelDir = MLFiles.getModelModelFolderPath(modelKey.getModelId());

			FileUtils.zipFolder(modelDir, modelDir + ".zip");

			StratusUtils.persistModel(modelKey.getModelId(), modelKey.getZUID());
			// Train persists both model and properties, but update re-persists only the model.
			StratusUtils.persistProperty(modelKey.getModelId(), modelKey.getZUID());
		}

		return new JSONObject().put("modelId", modelKey.getModelId());
	}

	@Override
	protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
			throws MLException {
		return null;
	}

	public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {

		if (storage.equals(Storage.REDIS)) {
			
			// To get current episode from updateParams
			String currentEpisode = ((TimeSeriesData) updateParams.getData()).getEpisode();
			
			// To get Model Object from Redis
			DefaultMutableTreeNode outageModel = (DefaultMutableTreeNode) RedisCacheManager.getInstance().getModelObjectFromCache(updateParams.getModelKey());
			// Create an OutagePredictor and update the outage model
			OutagePredictor op = new OutagePredictor(outageModel);
			// algorithmParams must be an OutagePredictionParameters, or this cast throws
			// ClassCastException.
			op.updateOutageModel(currentEpisode, ((OutagePredictionParameters) algorithmParams).getTimestamp());
			RedisCacheManager.getInstance().pushModelObjectIntoCache(updateParams.getModelKey(), op.getOutageModel());

		} else {
			// Process stratus code
			// To get model Id and zuid from updateParams
			String modelId = updateParams.getModelKey().getModelId();
			// Model id and zuid also form the query's Redis cache key, which is deleted at the end
			// so the next query reloads the updated model.
			String zuid = updateParams.getModelKey().getZUID();

			// To fetch the model from stratus
			StratusUtils.fetchModel(modelId, zuid);

			// To fetch the properties from stratus
			StratusUtils.fetchProperty(modelId, zuid);

			// To check algorithmName mismatch
			checkAlgorithmMisMatch(updateParams.getModelKey());
			
			// To unzip the model
			FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));	

			// To get current episode from updateParams
			String currentEpisode = ((TimeSeriesData) updateParams.getData()).getEpisode();
			
			String opModel;
			try {
				// Reads the model file restored by the unzip above.
				opModel = FileUtils.convertFileToString(MLFiles.getMatrixSketchingModelPath(modelId));
			} catch (IOException e) {
				throw new MLException(e.getMessage(), e);
			}

			// To Deserialize Model Object
			DefaultMutableTreeNode outageModel = SerializationUtils.deserializeToObject(opModel, DefaultMutableTreeNode.class);
			// Create an OutagePredictor and update the outage model
			OutagePredictor op = new OutagePredictor(outageModel);
			// Only the model is persisted again; the properties fetched above stay as they were.
			op.updateOutageModel(currentEpisode, ((OutagePredictionParameters) algorithmParams).getTimestamp());
				
			// To serialize updated Model to string 
			String model = SerializationUtils.serializeToString(op.getOutageModel());
			// To delete the existing model
			FileUtils.deleteFile(MLFiles.getMatrixSketchingModelPath(modelId));

			// To write updated model to file
			FileUtils.writeStringAsFile(model, MLFiles.getMatrixSketchingModelPath(modelId));
			
			// To get the model folder path
			String modelDir = MLFiles.getModelModelFolderPath(modelId);

			// To zip the model folder
			FileUtils.zipFolder(modelDir, modelDir + ".zip");

			// To persist zip file to stratus
			StratusUtils.persistModel(modelId, zuid);
			
			// Remove persisted model from redis cache
			RedisCacheUtils.delete(Utils.getHashCaseString(new String[]{modelId, zuid}));
		}

		// Update returns an empty object, unlike train, which returns the modelId.
		return new JSONObject();

	}
	
}
