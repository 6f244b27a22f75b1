/*
 * Turns comma-separated time-series rows into a feature-by-time matrix and drives a
 * MatrixSketching instance to build a sketch, add new windows to it, or score query windows for
 * anomalies. Training returns a new sketch. Updating and detection first install an existing
 * sketch with setSketch and read it back with getSketch once the work is done. Detection loads the
 * sketch from the Redis cache or a serialized file and writes it back to the same store. The row
 * dimension of each incoming matrix must equal the sketch's feature count.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheManager;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.stratus.StratusUtils;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.SerializationUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class StreamingAnomalyDetector {
	public static enum MatrixSketchingType {
		SKETCH_UPDATE,
		RANDOMIZED_SKETCH_UPDATE
	}

	/**
	 * Passed unchanged to detect together with the criterion value; how each choice is applied is
	 * decided there.
	 */
	public static enum MatrixSketchingCriterion {
		AUTO_SET_THRESHOLD,
		CUSTOM_AUTO_SET_THRESHOLD,
		PERCENTAGE,
		MANUALLY_SET_THRESHOLD
	}

	/**
	 * The deep-explain flag and sketching algorithm are forwarded to train; the training list must
	 * pass the same parsing rules as query data.
	 */
	public static SketchMatrix createModel(TimeSeriesData data, MatrixSketchingParameters parameters) throws MLException {
		boolean deepExplain = parameters.isDeepExplain();
		MatrixSketchingType sketchingAlgorithm = parameters.getSketchingAlgorithm();

		List<String> trainingData = data.getList();
		RealMatrix trainingMatrix = MatrixUtils.createRealMatrix(getTransposedDoubleArray(trainingData));

		MatrixSketching matrixSketch = new MatrixSketching();
		matrixSketch.train(trainingMatrix, sketchingAlgorithm, deepExplain);

		return matrixSketch.getSketch();
	}

	public static SketchMatrix updateModel(TimeSeriesData data, SketchMatrix sketchMatrix, MatrixSketchingParameters matrixSketchingParameters) throws MLException {
		// if you are here means given model exists. Will verify once again for the same
		if (sketchMatrix == null) {
			// A missing model here is reported as a server error rather than a bad request, since
			// callers reach this method only for an existing model.
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Invalid Model", null);
		}

		// entire window of new points provided for model updation
		RealMatrix updateMatrix = MatrixUtils.createRealMatrix(getTransposedDoubleArray(data.getList()));

		// verify dimensions of updated matrix with sketch
		if (updateMatrix.getRowDimension() != sketchMatrix.getNoOfFeatures()) {
			// Rows of the transposed matrix are features, so this compares the input's feature
			// count with the one the sketch was built on.
			throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space", null);
		}

		long timestamp = matrixSketchingParameters.getTimestamp();

		MatrixSketching matrixSketch = new MatrixSketching();
		matrixSketch.setSketch(sketchMatrix);
		// The parameters' timestamp goes to addToSketch with the whole new window.
		matrixSketch.addToSketch(updateMatrix, timestamp);

		return matrixSketch.getSketch();
	}

	public static QueryResponse runModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		ModelKey modelKey = queryParameters.getModelKey();

		MatrixSketchingParameters msParams = (MatrixSketchingParameters) algorithmParameters;

		// load the sketch from redis cache or from disk
		SketchMatrix sketch;
		// The same storage choice picks both the load and the save further down, so a model is
		// read from and written back to one store.
		if (storage.equals( Storage.REDIS)) {
			sketch = (SketchMatrix) RedisCacheManager.getInstance().getModelObjectFromCache(modelKey);
		} else {
			sketch = (SketchMatrix) SerializationUtils.deserialize(MLFiles.getMatrixSketchingModelPath(queryParameters.getModelKey().getModelId()));
		}

		TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();
		List<String> queryList = queryData.getList();
		RealMatrix queryMatrix = MatrixUtils.createRealMatrix(getTransposedDoubleArray(queryList));

		// verify dimensions of query matrix with sketch
		if (queryMatrix.getRowDimension() != sketch.getNoOfFeatures()) {
			throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in query feature space", null);
		}

		MatrixSketching matrixSketch = new MatrixSketching();
		matrixSketch.setSketch(sketch);

		RealMatrix pastWeek = null;
		// The past-week window is optional; pastWeek stays null when no value is given, and detect
		// receives that null.
		if (Utils.hasValue(msParams.getPastWeek()))
			pastWeek = MatrixUtils.createRealMatrix(getTransposedDoubleArray(msParams.getPastWeek()));

		matrixSketch.detect(queryMatrix, msParams.getCriterion(), msParams.getCriterionValue(), pastWeek, msParams.getTimestamp());

		QueryResult queryResult = new QueryResult();
		queryResult.setAnomalyIndices(matrixSketch.getAnomalyIndices());
		queryResult.setNormalIndices(matrixSketch.getNormalIndices());
		queryResult.setExplanation(matrixSketch.getExplanation());
		queryResult.setDeepExplanation(matrixSketch.getDeepExplanation());

		// The sketch is read back after detect, so what gets stored is whatever the sketching
		// object now holds.
		sketch = matrixSketch.getSketch();

		if (storage.equals(Storage.REDIS)) {
			RedisCacheManager.getInstance().pushModelObjectIntoCache(modelKey, sketch);
		} else {
			String path = MLFiles.getMatrixSketchingModelPath(modelKey.getModelId());
			SerializationUtils.serialize(sketch, path);
			// The serialized file is written first, then the model folder is zipped and persisted,
			// so the archive includes the new sketch.
			String modelDirectory = MLFiles.getModelFolderPath(queryParameters.getModelKey().getModelId()) + File.separator + "model";
			FileUtils.zipFolder(modelDirectory, modelDirectory + ".zip");
			StratusUtils.persistModel(queryParameters.getModelKey().getModelId(), queryParameters.getModelKey().getZUID());
		}

		return queryResult;
	}

	/**
	 * The feature count is taken from the first row, so every later row must have the same number
	 * of comma-separated values. For example, ["1,2,3","4,5,6"] becomes {{1,4},{2,5},{3,6}}: three
	 * feature rows across two time points.
	 */
	public static double[][] getTransposedDoubleArray(List<String> data) throws MLException {
		if (data.isEmpty()) {
			throw new MLException(StatusCode.BAD_REQUEST, "No data given", null);
		}
		// extract no of features & length of stream
		int features = data.get(0).split(",").length;
		// Feature space should be atleast 2
		if (features < 2) {
			throw new MLException(StatusCode.BAD_REQUEST, "Feature space should be atleast 2", null);
		}

		// Rows are indexed by feature and columns by time step, which is the transpose of the
		// input list.
		double[][] doubleArray = new double[features][data.size()];
		for (int i = 0; i < data.size(); i++) {
			String[] values = data.get(i).split(",");

			// check dimensions of train matrix
			if (features != values.length) {
				throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space", null);
			}

			for (int j = 0; j < features; j++) {
				try {
					doubleArray[j][i] = Double.parseDouble(values[j]);
				} catch (NumberFormatException e) {
					// Any value that Double.parseDouble rejects fails the whole request, not only
					// that row.
					throw new MLException(StatusCode.BAD_REQUEST, "Query data contains null values", e);
				}
			}
		}
		return doubleArray;
	}
}
