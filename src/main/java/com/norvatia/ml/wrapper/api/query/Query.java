package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.stratus.StratusUtils;
import com.norvatia.ml.wrapper.util.FileUtils;

/**
 * Base of the queries: fetch the model, check its algorithm, then query it.
 */
public abstract class Query {

	public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algoParams, Storage storage)
			throws MLException {
		fetchModel(queryParameters.getModelKey(), storage);
		checkAlgorithmMisMatch(queryParameters.getModelKey());
		return queryModel(queryParameters, algoParams, storage);
	}

	protected abstract QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algoParams,
			Storage storage) throws MLException;

	/**
	 * Fetches the model and property files from Stratus and unzips the model into the model folder.
	 */
	protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
		String modelId = modelKey.getModelId();
		StratusUtils.fetchModel(modelId, modelKey.getZUID());
		StratusUtils.fetchProperty(modelId, modelKey.getZUID());
		FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));
	}

	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
		AlgorithmParameters.checkAlgorithm(modelKey);
	}
}
