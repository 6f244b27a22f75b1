/*
 * Trains and updates the seasonal model used by the query side. In Redis mode the season key must
 * be at least 1. The points go through Utils.asDoubleList and back to strings, then are pushed
 * under the season tag, and the model id is flagged in the "redisModels" hash. In Stratus mode,
 * training splits the series into seasonalSplit equal chunks keyed "1" to "n" in model.json,
 * writes properties, zips the folder and persists model and properties. Updating fetches, checks
 * and unzips the model, then either appends points to one season or re-splits the whole series
 * before re-zipping and persisting the model only.
 */
package com.norvatia.ml.algo.anomalydetection.srpca;

import com.norvatia.ml.algo.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.cache.CacheManager;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheUtils;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.stratus.StratusUtils;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeasonalRPCATrainer extends Trainer {

  /**
   * Training is done by train; this hook returns an empty object.
   */
  protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
      throws MLException {
    return new JSONObject();
  }

  @Override
  public JSONObject train(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters, Storage storage)
      throws MLException {
    
    RPCAParameters rpcaParameters = (RPCAParameters) algorithmParameters;
    
    if (storage.equals(Storage.REDIS)) {
      pushToRedis(rpcaParameters, trainerParameters.getModelKey(), ((TimeSeriesData) trainerParameters.getData())
          .getList());
    } else {
      String modelId = trainerParameters.getModelKey().getModelId();
     

      // The split count comes from the request parameters here.
      seasonalDataSplit(modelId,((TimeSeriesData) trainerParameters.getData()).getList(),rpcaParameters.getSeasonalSplit());
      
      // Properties are written with an empty JSON body so they can be persisted alongside the
      // model.
      super.writeProperties(trainerParameters, algorithmParameters,new JSONObject());

      String userId = trainerParameters.getModelKey().getZUID();
      String modelDir = MLFiles.getModelModelFolderPath(modelId);
      FileUtils.zipFolder(modelDir, modelDir + ".zip");
      StratusUtils.persistModel(modelId, userId);
      StratusUtils.persistProperty(modelId, userId);
    }

    // The model id is returned in both storage modes.
    return new JSONObject().put("modelId", trainerParameters.getModelKey().getModelId());
  }

  public JSONObject update(TrainerParameters updateParameters, AlgorithmParameters algorithmParameters,
      UpdateType updateType, Storage storage) throws MLException {

    if (storage.equals(Storage.REDIS)) {
      pushToRedis((RPCAParameters) algorithmParameters, updateParameters.getModelKey(),
          ((TimeSeriesData) updateParameters.getData()).getList());
    } else {
      String modelId = updateParameters.getModelKey().getModelId();
      String zuid = updateParameters.getModelKey().getZUID();
      //Fetch model and property files from stratus
      StratusUtils.fetchModel(modelId, zuid);
     
      StratusUtils.fetchProperty(modelId, zuid);
      super.checkAlgorithmMisMatch(updateParameters.getModelKey());
   // Unzip model.zip file
      FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));
      RPCAParameters rpcaParameters = (RPCAParameters) algorithmParameters;
      TimeSeriesData data = (TimeSeriesData) updateParameters.getData();
      
      // A positive season key appends to that season only; otherwise the split count is read from
      // the parameters created for the model key, not the request, and all seasons are rebuilt
      // from the new points.
      if(rpcaParameters.getSeasonKey() > 0){ 
    	  seasonalFileUpdate(updateParameters.getModelKey().getModelId(),rpcaParameters.getSeasonKey(),data.getList());
      }else{
    	  RPCAParameters parameters = (RPCAParameters) AlgorithmParameters.newInstance(updateParameters.getModelKey());
    	  seasonalDataSplit(updateParameters.getModelKey().getModelId(),data.getList(),parameters.getSeasonalSplit());
    	  
      }
      
      String modelDir = MLFiles.getModelModelFolderPath(modelId);
      FileUtils.zipFolder(modelDir, modelDir + ".zip");
      // Only the model is persisted on update; the properties are left as fetched.
      StratusUtils.persistModel(modelId, zuid);
    }
    return new JSONObject();

  }

  private void pushToRedis(RPCAParameters rpcaParameters, ModelKey modelKey, List<String> trainingPoints)
			throws MLException {
		// The season key names the cache tag and must be 1 or more, matching the keys produced by
		// seasonalDataSplit.
		if(rpcaParameters.getSeasonKey() < 1){
			
			throw new MLException(StatusCode.BAD_REQUEST, "SeasonKey should be greater than 0",
		               null);
		}
	    
	    RedisCacheUtils.setHashValue("redisModels",
	    		modelKey.getModelId(), String.valueOf(true));
		
		// setModelTag changes the caller's model key and its result is passed straight to the
		// cache push.
		CacheManager.getRedisCacheManager().pushModelIntoCache(modelKey.setModelTag(String.valueOf(rpcaParameters.getSeasonKey())),
				Utils.asStringArray(Utils.asDoubleList(trainingPoints)));
		
	    
	}
  private void seasonalDataSplit(String modelId, List<String> newTrainingPoints,int seasonalSplit) throws MLException{
	  if(seasonalSplit < 1){
			
			throw new MLException(StatusCode.BAD_REQUEST, "SeasonalSplit should be greater than 0",
		               null);
		}
	  int fileNo;
	  // Integer division drops the remainder: 100 points split 3 ways gives 33 per season,
	  // covering indices 0 to 98, so point 99 is not stored; fewer points than splits gives 0 per
	  // season and every season empty.
	  int splitFrequency =(newTrainingPoints.size() / seasonalSplit);
	  String modelDataPath = MLFiles.getModelFolderPath(modelId) + File.separator
              + FileUtils.Filename.MODEL_DIR.getName() + File.separator + "model.json";
	  JSONObject data = new JSONObject();
	  for (fileNo = 1; fileNo <= seasonalSplit; fileNo += 1) {
		  final int fNo = fileNo;
			// Season fNo takes the points from (fNo - 1) * splitFrequency onward, up to
			// splitFrequency of them.
			List<String> season = newTrainingPoints.stream()
					.skip((fNo - 1) * splitFrequency).
					limit(splitFrequency).collect(Collectors.toList());
			data.put(String.valueOf(fileNo),Utils.getJSONArray(season));
			
	  }
	  // All seasons are written together once the loop ends.
	  FileUtils.writeStringAsFile(data.toString(), modelDataPath);
  }
  
  private void seasonalFileUpdate(String modelId, int seasonKey, List<String> newTrainingPoints) throws MLException{
	   String modelDataPath = MLFiles.getModelFolderPath(modelId) + File.separator
                 + FileUtils.Filename.MODEL_DIR.getName() + File.separator + "model.json";
	   JSONObject existingData = FileUtils.convertFileToJson(modelDataPath);
	   // A missing season key throws an unchecked JSONException here, not the MLException used on
	   // the query side.
	   JSONArray seasonArray = existingData.getJSONArray(String.valueOf(seasonKey));
	   // append each point to the season's flat list
	   for (String point : newTrainingPoints) {
		   // Points are appended without any window trimming, so the season grows by exactly the
		   // number of new points.
		   seasonArray.put(point);
	   }
	   // The old file is deleted before the updated JSON is written to the same path.
	   FileUtils.deleteFile(modelDataPath);
	   FileUtils.writeStringAsFile(existingData.toString(), modelDataPath);
	   
	   
    
  }

}
