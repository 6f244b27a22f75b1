package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;

/**
 * Paths of a model's files. Each model has a folder under the base folder set by the system
 * property ml.models.dir (default: ml-models in the temporary folder).
 */
public class MLFiles {
	public static final String ALGORITHM = "algorithm";
	public static final String PARAMETERS_CLASS = "parametersClass";
	public static final String PARAMETERS = "parameters";
	public static final String PROPERTIES = "properties";

	public static String getModelFolderPath(String modelId) {
		return System.getProperty("ml.models.dir", System.getProperty("java.io.tmpdir") + File.separator + "ml-models")
				+ File.separator + modelId;
	}

	public static String getModelModelFolderPath(String modelId) {
		return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName();
	}

	public static String getModelZipPath(String modelId) {
		return getModelModelFolderPath(modelId) + ".zip";
	}

	/**
	 * The serialized model inside the model folder: the sketch, or the outage model tree.
	 */
	public static String getMatrixSketchingModelPath(String modelId) {
		return getModelModelFolderPath(modelId) + File.separator + "model.ser";
	}

	public static String getModelPropertyPath(String modelId) {
		return getModelFolderPath(modelId) + File.separator + "model.properties.json";
	}
}
