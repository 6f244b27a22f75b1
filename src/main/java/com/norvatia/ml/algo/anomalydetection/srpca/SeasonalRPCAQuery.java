/*
 * Answers outlier queries against a seasonal model. The model is held either in Stratus, as a
 * zipped model.json with one array per season key, or in Redis, as a cached list under the season
 * tag. In both paths the season's stored points, the optional append points and the query points
 * are joined into one TimeSeriesData for OutlierDetector. The train and query sizes recorded on
 * that data then locate the query tail. Afterwards the season is extended with the query points:
 * Stratus cuts out the append points, trims to the window, rewrites and re-persists the model,
 * while Redis appends only the query tail to the cache.
 */
package com.norvatia.ml.algo.anomalydetection.srpca;

import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.algo.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.cache.CacheManager;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheManager;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.stratus.StratusUtils;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonalRPCAQuery extends Query {

	/**
	 * The whole query flow lives in query; this hook returns null.
	 */
	protected QueryResponse queryModel(QueryParameters queryParameters,
			AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		return null;
	}

	public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		
		RPCAParameters rpcaParameters =	(RPCAParameters) algorithmParameters;
		TimeSeriesData data = (TimeSeriesData) queryParameters.getData();
		QueryResponse response = null;
		// The model must be fetched, checked and unzipped before model.json can be read from the
		// model folder.
		if(storage.equals(Storage.STRATUS)) {
			String modelId = queryParameters.getModelKey().getModelId();
			String zuid = queryParameters.getModelKey().getZUID();
			
			//Fetch model and property files from stratus
            StratusUtils.fetchModel(modelId, zuid);
           
            StratusUtils.fetchProperty(modelId, zuid);
            
            super.checkAlgorithmMisMatch(queryParameters.getModelKey());
         // Unzip model.zip file
           FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));
           // The season key becomes the model tag, and the tag is the JSON key written back later,
           // so the season read and the season rewritten match.
           queryParameters.getModelKey().setModelTag(String.valueOf(rpcaParameters.getSeasonKey()));
           String modelDataPath = MLFiles.getModelFolderPath(modelId) + File.separator
		                   + FileUtils.Filename.MODEL_DIR.getName() + File.separator + "model.json";
		   
           
           JSONObject jsonData = FileUtils.convertFileToJson(modelDataPath);
           JSONArray seasonData;
		try {
			// getJSONArray throws JSONException when the key is absent or not an array; that is
			// reported as a bad request.
			seasonData = jsonData.getJSONArray(String.valueOf(rpcaParameters.getSeasonKey()));
			
		} catch (JSONException e) {
			 throw new MLException(StatusCode.BAD_REQUEST, "Invalid Season Key",
		               "Season not available", e);
		
		}
		// toList builds a new list, so appending to it leaves seasonData and jsonData unchanged.
		List<String> trainList = (List) seasonData.toList();
		
		List<String> queryList = data.getList();
		// Recorded before appending, so the train size counts stored season points only, not
		// append or query points.
		data.setTrainListSize(trainList.size());
		data.setList(appendTrainQueryList(trainList,
				queryList, rpcaParameters.getAppendList()));
		data.setQueryListSize(queryList.size());
               
      
          
        response = new OutlierDetector().detectOutlier(data, rpcaParameters);
        List<String> dataList = data.getList();
        // As on Redis, the append points are not stored: only the season and the query points stay.
        dataList.subList(data.getTrainListSize(), dataList.size() - queryList.size()).clear();
        int window = rpcaParameters.getWindow();
		// Oldest points are dropped from the front; with 12 points and window 10, two are removed,
		// and a window of 0 or less empties the list.
		while(dataList.size() > window){
			dataList.remove(0);
		}
		
	    // Only the entry for this season tag is replaced; the other seasons are written back as
	    // read.
	    JSONObject existingData = FileUtils.convertFileToJson(modelDataPath);
	    JSONArray newData = Utils.getJSONArray(dataList);
	    existingData.put(queryParameters.getModelKey().getModelTag(),newData);
		FileUtils.deleteFile(modelDataPath);
		FileUtils.writeStringAsFile(existingData.toString(),modelDataPath);
			
	        // Re-zipping is needed so the persisted zip carries the rewritten model.json.
	        String modelDir = MLFiles.getModelModelFolderPath(modelId);
	        FileUtils.zipFolder(modelDir, modelDir + ".zip");
			//persist model to stratus
	        StratusUtils.persistModel(modelId,zuid);
		}else {
			// The season tag is set on the model key before that key is passed to the cache lookup
			// and the later append.
			queryParameters.getModelKey().setModelTag(String.valueOf(rpcaParameters.getSeasonKey()));
		List<String> inputList = RedisCacheManager.getInstance().getListItemsFromCache(queryParameters.getModelKey());
		if (inputList.isEmpty()) {
			  throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis", null);
		}
		List<String> appendList = rpcaParameters.getAppendList();
		List<String> queryList = data.getList();
		// Here the train size is the cached list length; append points are not counted.
		data.setTrainListSize(inputList.size());
		data.setList(appendTrainQueryList(inputList, queryList,appendList));
		data.setQueryListSize(queryList.size());
		response = new OutlierDetector().detectOutlier(data, rpcaParameters);
		int dataListSize = data.getList().size();
		int queryPoints = data.getQueryListSize();
		// Example: a 15-point list with 2 query points starts the tail at 13, so only those 2
		// points are appended to the cache.
		int queryPointsStartIndex = dataListSize - queryPoints;
		String[] list = data.getList().subList(queryPointsStartIndex, dataListSize)
					.toArray(new String[queryPoints]);
		CacheManager.getRedisCacheManager().appendListItemsIntoCache(queryParameters.getModelKey(),list);
		}
		
		return response;
	}

	/**
	 * Appends in place and returns trainList itself, in the order train points, then list when
	 * Utils.hasValue accepts it, then query points; the caller's list is changed.
	 */
	protected List<String> appendTrainQueryList(List<String> trainList,
			List<String> queryList, List<String> list) {		
		if (Utils.hasValue(list)) {
			trainList.addAll(list);
		}
		trainList.addAll(queryList);
		return trainList;
	}

}
