package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.outageprediction.preprocess.OutagePredictionPreprocess;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Class that maintains the data related to a particular attribute like its name and the
// distribution information of its episodes
public class Attribute implements Serializable{

  private static final long serialVersionUID = 1L;

  /**
   * Number of standard deviations from the mean within which an episode is scored
   */
  private static final double SIGMA_FACTOR = 2.5;

  // Attribute's name
  private String name = null;

  // Attribute's distribution information
  private BasicStatistics slopeStatistics = null;

  protected Attribute(String name) {
    this.name = name;
  }

  protected Attribute setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * Returns the name of the attribute
   * 
   * @return
   */
  protected String getName() {
    return name;
  }

  /**
   * Creates an episode for the current attribute using the latest episode snapshot
   * 
   * @param episodeSnapshot
   * @return
   * @throws MLException
   */
  protected Attribute setEpisodeSnapshot(JSONArray episodeSnapshot) throws MLException {
    // A null or empty snapshot is rejected before it is reduced to one equivalent value.
    if (episodeSnapshot == null || episodeSnapshot.length() == 0)
      throw new MLException(getName() + " does not have any events recorded ! ", null);
    // Episode snapshot combined to one equivalent
    return setEpisodeSnapshot(OutagePredictionPreprocess.episodeEquivalent(episodeSnapshot));
  }

  /**
   * Initializes the episode with the equivalent
   * 
   * @param equivalent
   * @return
   * @throws MLException
   */
  protected Attribute setEpisodeSnapshot(double equivalent) throws MLException {
    // Replaces any learned statistics with a single-value profile; addEpisodeSnapshot extends the
    // profile instead.
    slopeStatistics = new BasicStatistics(new double[] {equivalent});
    return this;
  }

  /**
   * Appends the current episode to already generated attribute profile
   * 
   * @param currentEpisodeSnapshot
   * @throws MLException
   */

  protected void addEpisodeSnapshot(JSONArray currentEpisodeSnapshot) throws MLException {
    if (currentEpisodeSnapshot == null || currentEpisodeSnapshot.length() == 0)
      throw new MLException(getName() + " does not have any events recorded ! ", null);
    // Episode snapshot combined to one equivalent
    addEpisodeSnapshot(OutagePredictionPreprocess.episodeEquivalent(currentEpisodeSnapshot));
  }

  /**
   * Appends the equivalent to already present profile of the attribute
   * 
   * @param equivalent
   * @throws MLException
   */
  protected void addEpisodeSnapshot(double equivalent) throws MLException {
    // The first value starts the profile, and later values update the running statistics.
    if (slopeStatistics == null)
      slopeStatistics = new BasicStatistics(new double[] {equivalent});
    else
      slopeStatistics.updateStatistics(equivalent);
  }

  /**
   * Checks for the degree of membership of the current episode w.r.t to the learned episode
   * behaviour
   * 
   * @param currentEpisodeSnapshot
   * @return
   * @throws MLException
   */
  protected double checkCurrentEpisode(JSONArray currentEpisodeSnapshot) throws MLException {
    if (currentEpisodeSnapshot == null || currentEpisodeSnapshot.length() == 0)
      throw new MLException(getName() + " does not have any events recorded ! ", null);
    // Episode snapshot combined to one equivalent
    return checkCurrentEpisode(OutagePredictionPreprocess.episodeEquivalent(currentEpisodeSnapshot));
  }

  /**
   * Checks for the degree of membership of the current episode equivalent w.r.t to the learned
   * episode behaviour
   * 
   * @param equivalent
   * @return
   * @throws MLException
   */
  protected double checkCurrentEpisode(double equivalent) throws MLException {
    // If no previous history to check, may happen when only current events train the attribute
    if (slopeStatistics == null)
      return -1;

    // The -1 result covers both no history and a value outside the band, so callers cannot tell
    // those cases apart from the score alone.
    double distributionMu = slopeStatistics.getMean();
    /**
     * Fallback standard deviation of a quarter of the mean when the observed one is zero
     */
    double distributionSigma =
        slopeStatistics.getStandardDeviation() == 0 ? 0.25 * distributionMu : slopeStatistics
            .getStandardDeviation();
    // For example, a mean of 8 with zero deviation gives sigma 2, so only values with |equivalent
    // - 8| below 5 are scored. A zero or negative mean gives a non-positive sigma, which no
    // deviation can fall below, so the result is -1.
    double zError = Math.abs(equivalent - distributionMu);

    // Score only when the current value lies within SIGMA_FACTOR sigma of the mean
    // zError is non-negative after Math.abs
    if (zError < SIGMA_FACTOR * distributionSigma) {
      // Reaching here implies sigma is positive, because zError is at least 0 and below 2.5 times
      // sigma. NormalDistribution requires a positive deviation.
      NormalDistribution normalDistribution = new NormalDistribution(distributionMu,
          distributionSigma);
      // The tail beyond the mean plus the deviation: 0.5 at the mean, falling as the value moves
      // off. The small constant keeps an in-band score above zero even when the tail probability
      // rounds to 0.
      return (1 - normalDistribution.cumulativeProbability(distributionMu + zError) + 0.000001);
    }
    return -1;
  }

  /**
   * Validates the snapshot of the accumulated episode
   * 
   * @param currentEpisodeSnapshot
   * @return
   * @throws JSONException
   * @throws MLException
   */
  protected static boolean validateEpisodeSnapshot(JSONObject currentEpisodeSnapshot)
      throws JSONException, MLException {
    // The snapshot must carry "BEFORE" and "AFTER" arrays; getJSONArray throws JSONException if
    // either is missing or is not an array.
    return OutagePredictionPreprocess.validateEpisodeSnapshot(
        currentEpisodeSnapshot.getJSONArray("BEFORE"), currentEpisodeSnapshot.getJSONArray("AFTER"));
  }
}
