package com.norvatia.ml.wrapper.api;

/**
 * Identifies a user's model and the algorithm it was trained with. The tag, when set, selects a
 * part of the model, such as one season.
 */
public class ModelKey {
	private final String zuid;
	private final String modelId;
	private final String algorithm;
	private String modelTag = null;

	public ModelKey(String zuid, String modelId, String algorithm) {
		this.zuid = zuid;
		this.modelId = modelId;
		this.algorithm = algorithm;
	}

	public String getZUID() {
		return zuid;
	}

	public String getModelId() {
		return modelId;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getModelTag() {
		return modelTag;
	}

	public ModelKey setModelTag(String modelTag) {
		this.modelTag = modelTag;
		return this;
	}
}
