package com.norvatia.ml.wrapper.api.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TrainerTest {

	@Test
	void aModelIsRefusedUnderAnotherAlgorithm() throws MLException {
		String modelId = "trainer-" + UUID.randomUUID();
		List<String> observations = new ArrayList<>();
		for (int point = 0; point < 30; point++) {
			observations.add(point + "," + (2 * point + 1) + "," + (point % 5));
		}
		MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject());
		new MatrixSketchingTrainer().train(new TrainerParameters(new ModelKey("user", modelId, "MATRIX_SKETCHING"),
				new TimeSeriesData().setList(observations)), parameters, Storage.STRATUS);

		TrainerParameters otherAlgorithm = new TrainerParameters(new ModelKey("user", modelId, "SEASONAL_RPCA"),
				new TimeSeriesData().setList(observations));
		MLException refused = assertThrows(MLException.class, () -> new MatrixSketchingTrainer().update(otherAlgorithm,
				parameters, UpdateType.APPEND, Storage.STRATUS));
		assertEquals(StatusCode.BAD_REQUEST, refused.getStatusCode());
	}
}
