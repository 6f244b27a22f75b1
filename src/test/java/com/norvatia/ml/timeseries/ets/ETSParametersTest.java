/*
 * Checks that the ETSParameters JSON constructor sends each key to its setter, parsing string
 * values and comma lists into numbers, enums and arrays. It also checks that the output of toJSON
 * builds an equal copy, and that bad values or unknown keys fail with BAD_REQUEST.
 */
package com.norvatia.ml.timeseries.ets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.timeseries.ets.ETSParameters.ComponentType;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ETSParametersTest {

	@Test
	void jsonKeysReachTheirSettersAndToJSONReadsBack() throws MLException {
		// Numbers may arrive as strings or as JSON numbers, and list settings arrive as one
		// comma-separated string.
		ETSParameters parameters = new ETSParameters(new JSONObject().put("levelSmoothingCoefficient", "0.5")
				.put("seasonType", "ADDITIVE").put("frequency", 12).put("seasonalStarters", "1.5,2.5")
				.put("models", "SIMPLE_ES,SIMPLE_ADDITIVE_SEASON_ES"));

		assertEquals(0.5, parameters.getLevelSmoothingCoefficient());
		assertEquals(ComponentType.ADDITIVE, parameters.getSeasonType());
		assertEquals(12, parameters.getFrequency());
		assertArrayEquals(new double[] { 1.5, 2.5 }, parameters.getSeasonalStarters());
		assertArrayEquals(new ETSModel[] { ETSModel.SIMPLE_ES, ETSModel.SIMPLE_ADDITIVE_SEASON_ES },
				parameters.getModels());

		// What toJSON writes reads back through the JSON constructor, unset starters included.
		ETSParameters copy = new ETSParameters(parameters.toJSON());
		assertEquals(0.5, copy.getLevelSmoothingCoefficient());
		assertEquals(ComponentType.ADDITIVE, copy.getSeasonType());
		assertArrayEquals(parameters.getSeasonalStarters(), copy.getSeasonalStarters());
		assertArrayEquals(parameters.getModels(), copy.getModels());
		// A default instance has no seasonal starters, and that null survives the trip through
		// toJSON and back.
		assertNull(new ETSParameters(new ETSParameters().toJSON()).getSeasonalStarters());
	}

	@Test
	void refusesWhatTheSettersRefuseAndUnknownKeys() {
		// A coefficient of 1.0, a season type with no matching ComponentType constant and the
		// unknown key alpha are each refused.
		for (JSONObject json : new JSONObject[] { new JSONObject().put("levelSmoothingCoefficient", "1.0"),
				new JSONObject().put("seasonType", "BROWN"), new JSONObject().put("alpha", "0.3") }) {
			MLException refused = assertThrows(MLException.class, () -> new ETSParameters(json));
			assertEquals(StatusCode.BAD_REQUEST, refused.getStatusCode());
		}
	}
}
