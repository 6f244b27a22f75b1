/*
 * Checks that MatrixSketchingParameters gives back the JSON it was built from, that the defaults
 * of an empty object survive a round trip with criterionValue 0, and that a criterionValue of zero
 * or below, or an unknown key such as threshold, is refused as BAD_REQUEST.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MatrixSketchingParametersTest {

	@Test
	void jsonRoundTripsAndNonPositiveCriterionValueOrUnknownKeyIsRefused() throws Exception {
		JSONObject json = new JSONObject().put("deepExplain", "true").put("criterionValue", "0.25")
				.put("timestamp", "1700000000").put("pastWeek", new JSONArray(List.of("1,2", "3,4")))
				.put("sketchingAlgorithm", "RANDOMIZED_SKETCH_UPDATE").put("criterion", "PERCENTAGE");
		MatrixSketchingParameters parameters = new MatrixSketchingParameters(json);
		// similar compares by content, not by key order; as every value here is a string or an
		// array, a match means each came back in the same form.
		assertTrue(json.similar(parameters.toJSON()), parameters.toJSON().toString());
		// Parsing the output again must give the same JSON, so nothing drifts over repeated round
		// trips.
		assertTrue(json.similar(new MatrixSketchingParameters(parameters.toJSON()).toJSON()));
		// Defaults read back too, criterionValue left unset.
		assertEquals(0.0, new MatrixSketchingParameters(new MatrixSketchingParameters(new JSONObject()).toJSON()).getCriterionValue());

		// threshold is not a known key, and it is refused like a bad value.
		for (JSONObject bad : List.of(new JSONObject().put("criterionValue", "0"),
				new JSONObject().put("criterionValue", "-0.5"), new JSONObject().put("threshold", "1")))
			assertEquals(StatusCode.BAD_REQUEST,
					assertThrows(MLException.class, () -> new MatrixSketchingParameters(bad)).getStatusCode(),
					bad.toString());
	}
}
