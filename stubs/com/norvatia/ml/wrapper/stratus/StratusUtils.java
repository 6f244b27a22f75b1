/*
 * STAND-IN for Stratus, the object store, which cannot be had here. It keeps what is persisted in
 * a local folder set by the system property stratus.store.dir (default: stratus-store in the
 * temporary folder), one folder per user and model.
 */
package com.norvatia.ml.wrapper.stratus;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class StratusUtils {

	private static final String MODEL_OBJECT = "model.zip";
	private static final String PROPERTY_OBJECT = "model.properties.json";

	public static void persistModel(String modelId, String zuid) throws MLException {
		copy(MLFiles.getModelZipPath(modelId), getObjectPath(modelId, zuid, MODEL_OBJECT));
	}

	public static void fetchModel(String modelId, String zuid) throws MLException {
		copy(getObjectPath(modelId, zuid, MODEL_OBJECT), MLFiles.getModelZipPath(modelId));
	}

	public static void persistProperty(String modelId, String zuid) throws MLException {
		copy(MLFiles.getModelPropertyPath(modelId), getObjectPath(modelId, zuid, PROPERTY_OBJECT));
	}

	public static void fetchProperty(String modelId, String zuid) throws MLException {
		copy(getObjectPath(modelId, zuid, PROPERTY_OBJECT), MLFiles.getModelPropertyPath(modelId));
	}

	private static String getObjectPath(String modelId, String zuid, String object) {
		return System.getProperty("stratus.store.dir", System.getProperty("java.io.tmpdir") + File.separator
				+ "stratus-store") + File.separator + zuid + File.separator + modelId + File.separator + object;
	}

	private static void copy(String source, String target) throws MLException {
		try {
			Files.copy(Paths.get(source), FileUtils.createParent(target), StandardCopyOption.REPLACE_EXISTING);
		} catch (NoSuchFileException e) {
			throw new MLException(StatusCode.BAD_REQUEST, "Not available in Stratus: " + source, e);
		} catch (IOException e) {
			throw new MLException("Stratus transfer failed: " + source, e);
		}
	}
}
