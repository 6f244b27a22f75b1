package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForecastParametersTest {

	@Test
	void jsonKeysReachTheirSettersAndToJSONWritesThem() throws MLException {
		ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", "24")
				.put("frequencies", "7,24").put("forecastModels", "ETS_MODELS,STL_MODELS")
				.put("validateFrequencies", "true,false").put("zoneId", "Europe/Paris").put("interdependent", true));

		assertEquals(24, parameters.getForecast());
		assertArrayEquals(new int[] { 7, 24 }, parameters.getFrequencies());
		assertArrayEquals(new ForecastModel[] { ForecastModel.ETS_MODELS, ForecastModel.STL_MODELS },
				parameters.getForecastModels());
		assertArrayEquals(new boolean[] { true, false }, parameters.getValidateFrequencies());
		assertEquals(ZoneId.of("Europe/Paris"), parameters.getZoneId());

		JSONObject json = parameters.toJSON();
		assertEquals("24", json.getString("forecast"));
		assertEquals("[7, 24]", json.getString("frequencies"));
		assertEquals("true", json.getString("interdependent"));
		assertEquals("Europe/Paris", json.getString("zoneId"));
	}

	@Test
	void refusesWhatTheSettersRefuseAndUnknownKeys() {
		for (JSONObject json : new JSONObject[] { new JSONObject().put("forecast", "-1"),
				new JSONObject().put("forecastHorizon", "5") }) {
			MLException refused = assertThrows(MLException.class, () -> new ForecastParameters(json));
			assertEquals(StatusCode.BAD_REQUEST, refused.getStatusCode());
		}
	}
}
