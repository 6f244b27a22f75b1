/*
 * Answers an outage-prediction query by loading a tree-shaped model and passing it the request's
 * current episode. For Stratus storage, the serialized model string is looked up in Redis under a
 * key hashed from the model id and ZUID. On a miss, the model is fetched, its algorithm is
 * checked, and the string read from the model file is cached with an expiry. Other storage takes
 * the already-deserialized tree straight from the cache manager.
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheManager;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheUtils;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.SerializationUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.IOException;

import javax.swing.tree.DefaultMutableTreeNode;

public class OutagePredictionQuery extends Query {

	@Override
	public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {

		String modelId = queryParameters.getModelKey().getModelId();
		String zuid = queryParameters.getModelKey().getZUID();
		
		String opModel = null;
		DefaultMutableTreeNode outageModel;
		
		if (storage.equals(Storage.STRATUS)) {
			// Locking on the interned id makes equal ids share one lock object, so only one thread
			// per model fills the cache on a miss and the others then find the cached string.
			synchronized (modelId.intern()) {
				opModel = RedisCacheUtils.getValue(Utils.getHashCaseString(new String[]{modelId, zuid})); // Pass modelId and zuid to create a key
				if (opModel == null) {
					super.fetchModel(queryParameters.getModelKey(), storage);
					checkAlgorithmMisMatch(queryParameters.getModelKey());

					try {
						opModel = FileUtils.convertFileToString(MLFiles.getMatrixSketchingModelPath(modelId));
						RedisCacheUtils.setValue(Utils.getHashCaseString(new String[]{modelId, zuid}), opModel);
						// The expiry expression works out to 10800 in integer arithmetic.
						RedisCacheUtils.setExpire(Utils.getHashCaseString(new String[]{modelId, zuid}), 604800/56);
					} catch (IOException e) {
						throw new MLException(e.getMessage(), e);
					}
				}
			}
			// Deserialization runs outside the lock, on either the cached string or the one just
			// read from file.
			outageModel = SerializationUtils.deserializeToObject(opModel, DefaultMutableTreeNode.class);
		} else {
			outageModel = (DefaultMutableTreeNode) RedisCacheManager.getInstance().getModelObjectFromCache(queryParameters.getModelKey());
		}
		
		OutagePredictor outagePredictor = new OutagePredictor(outageModel);
		
		// The cast requires the query data to be TimeSeriesData, or a ClassCastException is
		// thrown.
		String currentEpisode = ((TimeSeriesData) queryParameters.getData()).getEpisode();
		
		return outagePredictor.predictOutage(currentEpisode);
	
	}

	@Override
	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
			Storage storage) throws MLException {
		return null;
	}

}
