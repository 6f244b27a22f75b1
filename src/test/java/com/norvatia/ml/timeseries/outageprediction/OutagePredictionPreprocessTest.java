/*
 * Checks the two static episode helpers of OutagePredictionPreprocess on small arrays whose
 * results are worked by hand, and checks that short, all-zero or null input throws MLException.
 */
package com.norvatia.ml.timeseries.outageprediction;

import static com.norvatia.ml.timeseries.outageprediction.preprocess.OutagePredictionPreprocess.episodeEquivalent;
import static com.norvatia.ml.timeseries.outageprediction.preprocess.OutagePredictionPreprocess.validateEpisodeSnapshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class OutagePredictionPreprocessTest {

	@Test
	void equivalentIsTheScaledSlopeAndValidationNeedsAFivePercentDrop() throws MLException {
		// scaled by the maximum 4, in recorded order: 1, 0.75, 0.5, 0.25
		assertEquals(-0.25, episodeEquivalent(new JSONArray("[4,3,2,1]")), 1e-9);
		JSONArray before = new JSONArray("[1,3,1,3]");
		// deviation 1.1547 falls to 1.0954 (5.1%), then to 1.1331 (1.9%)
		assertTrue(validateEpisodeSnapshot(before, new JSONArray("[1,3]")));
		// With 0.9 and 3.1 the squared deviations sum to 6.42, a variance of 1.284, which is a
		// drop of under 5%.
		assertFalse(validateEpisodeSnapshot(before, new JSONArray("[0.9,3.1]")));
		JSONArray one = new JSONArray("[1]");
		List<Executable> refused = List.of(() -> episodeEquivalent(one), () -> episodeEquivalent(new JSONArray("[0,0]")),
				() -> episodeEquivalent(null), () -> validateEpisodeSnapshot(one, before), () -> validateEpisodeSnapshot(before, one),
				() -> validateEpisodeSnapshot(null, before), () -> validateEpisodeSnapshot(before, null));
		for (Executable call : refused) {
			assertThrows(MLException.class, call);
		}
	}
}
