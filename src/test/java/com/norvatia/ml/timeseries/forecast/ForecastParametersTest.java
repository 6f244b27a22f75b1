/*
 * Checks that the ForecastParameters JSON constructor parses its keys into the forecast horizon,
 * the frequency, model and validation arrays and a time zone. It also checks that the output of
 * toJSON builds an equal copy, and that a negative forecast or an unknown key fails with
 * BAD_REQUEST.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForecastParametersTest {

	@Test
	void jsonKeysReachTheirSettersAndToJSONReadsBack() throws MLException {
		// Values come as strings, comma lists included, except interdependent, which is a JSON
		// boolean.
		ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", "24")
				.put("frequencies", "7,24").put("forecastModels", "ETS_MODELS,STL_MODELS")
				.put("validateFrequencies", "true,false").put("zoneId", "Europe/Paris").put("interdependent", true));

		assertEquals(24, parameters.getForecast());
		assertArrayEquals(new int[] { 7, 24 }, parameters.getFrequencies());
		assertArrayEquals(new ForecastModel[] { ForecastModel.ETS_MODELS, ForecastModel.STL_MODELS },
				parameters.getForecastModels());
		assertArrayEquals(new boolean[] { true, false }, parameters.getValidateFrequencies());
		assertEquals(ZoneId.of("Europe/Paris"), parameters.getZoneId());

		// What toJSON writes reads back through the JSON constructor.
		ForecastParameters copy = new ForecastParameters(parameters.setSuppressNegatives(true).toJSON());
		assertEquals(24, copy.getForecast());
		assertArrayEquals(parameters.getFrequencies(), copy.getFrequencies());
		assertArrayEquals(parameters.getForecastModels(), copy.getForecastModels());
		assertArrayEquals(parameters.getValidateFrequencies(), copy.getValidateFrequencies());
		assertTrue(copy.isInterdependent() && copy.isSuppressNegatives());
		assertEquals(ZoneId.of("Europe/Paris"), copy.getZoneId());
		// STL models left unset stay null through toJSON and back.
		assertNull(new ForecastParameters(new ForecastParameters().toJSON()).getSTLModels());
	}

	@Test
	void refusesWhatTheSettersRefuseAndUnknownKeys() {
		// forecastHorizon is not a key the constructor knows, so it is refused just as a forecast
		// of -1 is.
		for (JSONObject json : new JSONObject[] { new JSONObject().put("forecast", "-1"),
				new JSONObject().put("forecastHorizon", "5") }) {
			MLException refused = assertThrows(MLException.class, () -> new ForecastParameters(json));
			assertEquals(StatusCode.BAD_REQUEST, refused.getStatusCode());
		}
	}
}
