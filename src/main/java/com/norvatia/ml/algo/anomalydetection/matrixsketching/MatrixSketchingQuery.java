/*
 * Answers queries on a matrix-sketching model by passing the query, its parameters and the storage
 * kind to StreamingAnomalyDetector.runModel.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

public class MatrixSketchingQuery extends Query {

	protected QueryResponse queryModel(QueryParameters queryParams, AlgorithmParameters algoParams, Storage storage)
			throws MLException {

		return StreamingAnomalyDetector.runModel(queryParams, algoParams, storage);
	}

	@Override
	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
		// Intentionally skips the algorithm check.
	}

	/**
	 * Only STRATUS storage runs the inherited fetch. For any other kind nothing is fetched here,
	 * and runModel gets the storage value to work from.
	 */
	@Override
	protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {

		if (storage.equals(Storage.STRATUS)) {
			super.fetchModel(modelKey, storage);
		}
	}

}
