package com.norvatia.ml.timeseries.ets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.timeseries.ets.ETSParameters.ComponentType;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ETSParametersTest {

	@Test
	void jsonKeysReachTheirSettersAndToJSONWritesThem() throws MLException {
		ETSParameters parameters = new ETSParameters(new JSONObject().put("levelSmoothingCoefficient", "0.5")
				.put("seasonType", "ADDITIVE").put("frequency", 12).put("seasonalStarters", "1.5,2.5")
				.put("models", "SIMPLE_ES,SIMPLE_ADDITIVE_SEASON_ES"));

		assertEquals(0.5, parameters.getLevelSmoothingCoefficient());
		assertEquals(ComponentType.ADDITIVE, parameters.getSeasonType());
		assertEquals(12, parameters.getFrequency());
		assertArrayEquals(new double[] { 1.5, 2.5 }, parameters.getSeasonalStarters());
		assertArrayEquals(new ETSModel[] { ETSModel.SIMPLE_ES, ETSModel.SIMPLE_ADDITIVE_SEASON_ES },
				parameters.getModels());

		JSONObject json = parameters.toJSON();
		assertEquals("0.5", json.getString("levelSmoothingCoefficient"));
		assertEquals("ADDITIVE", json.getString("seasonType"));
		assertEquals("[1.5, 2.5]", json.getString("seasonalStarters"));
		assertEquals("[SIMPLE_ES, SIMPLE_ADDITIVE_SEASON_ES]", json.getString("models"));
	}

	@Test
	void refusesWhatTheSettersRefuseAndUnknownKeys() {
		for (JSONObject json : new JSONObject[] { new JSONObject().put("levelSmoothingCoefficient", "1.0"),
				new JSONObject().put("seasonType", "BROWN"), new JSONObject().put("alpha", "0.3") }) {
			MLException refused = assertThrows(MLException.class, () -> new ETSParameters(json));
			assertEquals(StatusCode.BAD_REQUEST, refused.getStatusCode());
		}
	}
}
