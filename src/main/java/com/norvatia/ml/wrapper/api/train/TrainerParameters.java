package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;

/**
 * What a trainer is given: the model's key and its data.
 */
public class TrainerParameters {
	private final ModelKey modelKey;
	private final Object data;

	public TrainerParameters(ModelKey modelKey, Object data) {
		this.modelKey = modelKey;
		this.data = data;
	}

	public ModelKey getModelKey() {
		return modelKey;
	}

	public Object getData() {
		return data;
	}
}
