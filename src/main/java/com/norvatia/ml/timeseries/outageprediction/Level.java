package com.norvatia.ml.timeseries.outageprediction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Tracks, for one level, which pattern entities occurred at which capacities and timestamps, how
 * often each set of entities occurred together, and the state of the window being accumulated.
 */
public class Level implements Serializable{

  private static final long serialVersionUID = 1L;

  private boolean status = false;
  private boolean predictNumerically = false;
  private boolean matchCapacities = false;
  private int totalEvents = 0;
  private double currentCapacity = 0;
  private String name = null;
  /**
   * Maps entity to capacity to timestamp to meta values. Capacities are Double keys compared by
   * equals, so 0.0 and -0.0 are distinct keys.
   */
  private HashMap<String, HashMap<Double, HashMap<Long, HashSet<String>>>> patternEntities = null;
  /**
   * Maps each distinct set of entities seen together to the number of windows in which it
   * occurred.
   */
  private HashMap<HashSet<String>, Integer> patternCollection = null;
  private HashMap<String, Double> currentPattern = null;
  private HashSet<String> currentMeta = null;
  private JSONObject currentPredictions = null;

  protected Level(String name) {
    this.name = name;
  }

  protected Level markStatus(boolean status) {
    this.status = status;
    return this;
  }

  /**
   * Returns the state of the current level. Basically, its value is determined by the occurrence of
   * attributes and their state measurements within the specified time interval
   * 
   * @return
   */
  protected boolean isStatus() {
    return status;
  }

  /**
   * To predict numerical values regarding expected patterns
   * 
   * @param markAs
   */
  protected void markNumericalPrediciton(boolean markAs) {
    predictNumerically = markAs;
  }

  /**
   * Returns whether numerical predictions are enabled for the current level
   * 
   * @return
   */
  protected boolean isNumericalPredictionEnabled() {
    return predictNumerically;
  }

  /**
   * Marks the current level to match capacities
   */
  protected void enableMatchCapacities() {
    matchCapacities = true;
  }

  /**
   * Returns whether capacities should be matched for current level
   * 
   * @return
   */
  protected boolean isMatchCapacitiesEnabled() {
    return matchCapacities;
  }

  /**
   * To set state values for a level at a particular point in time
   */
  protected void setCurrentCapacity(double currentCapacity) {
    this.currentCapacity = currentCapacity;
  }

  /**
   * To increase the current capacity by one at a particular point in time
   */
  protected void updateCurrentCapacity() {
    this.currentCapacity += 1;
  }

  /**
   * Returns the current capacity for the current level
   * 
   * @return
   */
  protected double getCurrentCapacity() {
    return currentCapacity;
  }

  /**
   * Returns the name of the level
   * 
   * @return
   */
  protected String getName() {
    return name;
  }

  /**
   * Accepts the pattern entity with its capacity which influenced the level state change at
   * specific timestamp
   * 
   * @param patternEntity : name of the pattern
   * @param capacity : capacity at particular timestamp
   */
  protected void updateCapacity(String patternEntity, double capacity) {
    // patternEntities starts as null. On the first call the lookup throws NullPointerException,
    // the map is created, and the call is retried once.
    try {
      if (patternEntities.containsKey(patternEntity)) {
        HashMap<Double, HashMap<Long, HashSet<String>>> capacitiesMap =
            patternEntities.get(patternEntity);
        if (!capacitiesMap.containsKey(capacity))
          capacitiesMap.put(capacity, new HashMap<>());
      } else
        patternEntities.put(patternEntity, new HashMap<Double, HashMap<Long, HashSet<String>>>() {
          private static final long serialVersionUID = 1L;
          {
            put(capacity, new HashMap<>());
          }
        });
    } catch (NullPointerException nPException) {
      patternEntities = new HashMap<>();
      updateCapacity(patternEntity, capacity);
    }
    // Every accepted entity also joins the current window, replacing any capacity recorded for it
    // earlier in that window.
    accumulateCurrentPattern(patternEntity, capacity);
  }

  /**
   * Accepts the meta entity of the pattern at specific point of time for the current pattern
   * 
   * @param patternEntity
   * @param capacity
   * @param timestamp
   * @param meta
   */
  protected void updateMeta(String patternEntity, double capacity, long timestamp, String meta) {
    // Requires an earlier updateCapacity call for the same entity and capacity; otherwise a get
    // returns null and this throws NullPointerException.
    HashMap<Long, HashSet<String>> metaMap = patternEntities.get(patternEntity).get(capacity);
    if (metaMap.containsKey(timestamp))
      metaMap.get(timestamp).add(meta);
    else
      metaMap.put(timestamp, new HashSet<>(Arrays.asList(meta)));
  }

  /**
   * Accept multiple meta entities at specific point of time related to a pattern
   * 
   * @param patternEntity
   * @param capacity
   * @param timestamp
   * @param meta
   */
  protected void updateMeta(String patternEntity, double capacity, long timestamp,
      HashSet<String> meta) {
    // A null set is ignored. A new set is stored as given rather than copied, so later additions
    // at this timestamp also change the caller's set.
    if (meta == null)
      return;
    HashMap<Long, HashSet<String>> metaMap = patternEntities.get(patternEntity).get(capacity);
    if (metaMap.containsKey(timestamp))
      metaMap.get(timestamp).addAll(meta);
    else
      metaMap.put(timestamp, meta);
  }

  /**
   * To store the meta entities at current timestamp for the current level
   * 
   * @param eachMeta
   */
  protected void accumulateMeta(String eachMeta) {
    // Uses the same lazy creation on NullPointerException as updateCapacity.
    try {
      currentMeta.add(eachMeta);
    } catch (NullPointerException nPException) {
      currentMeta = new HashSet<>();
      accumulateMeta(eachMeta);
    }
  }

  /**
   * To get the current meta entities for the level
   */
  protected HashSet<String> getCurrentMeta() {
    return currentMeta;
  }

  /**
   * Add pattern entity to the list of current pattern entities which has occurred within the
   * specified window
   * 
   * @param patternEntity
   * @param capacity
   */
  protected void accumulateCurrentPattern(String patternEntity, double capacity) {
    try {
      currentPattern.put(patternEntity, capacity);
    } catch (NullPointerException nPException) {
      currentPattern = new HashMap<>();
      accumulateCurrentPattern(patternEntity, capacity);
    }
  }

  /**
   * Checks whether current pattern contains the pattern entity
   * 
   * @param patternEntity
   * @return
   */
  protected boolean doesPatternHave(String patternEntity) {
    if (currentPattern == null)
      return false;
    if (currentPattern.containsKey(patternEntity))
      return true;
    return false;
  }

  /**
   * Get the full list of pattern entities that have occurred within the current window for the
   * level
   * 
   * @return
   */
  protected HashMap<String, Double> getCurrentPattern() {
    return currentPattern;
  }

  /**
   * Updates the occurrences for the current pattern (list of pattern entities)
   */
  protected void updatePatternCollection() {
    // If current pattern is null or empty return back without updating the collection
    if (currentPattern == null || currentPattern.isEmpty())
      return;
    // A copy is used as the key, so later changes to currentPattern cannot alter keys already
    // stored in patternCollection.
    HashSet<String> currentPatternSet = new HashSet<>(currentPattern.keySet());

    try {
      if (patternCollection.containsKey(currentPatternSet))
        patternCollection.put(currentPatternSet, patternCollection.get(currentPatternSet) + 1);
      else
        patternCollection.put(currentPatternSet, 1);
      // totalEvents counts every recorded window and is the denominator in getRelatedPredictions.
      totalEvents++;
    } catch (NullPointerException nPE) {
      patternCollection = new HashMap<>();
      updatePatternCollection();
    }
  }

  /**
   * To store the predictions that were made for a specific level, partial predictions are merged
   * later
   * 
   * @param meta : meta value on which predictions are to be learned
   * @param attributePredictions : attribute's prediction values
   */
  protected void updateCurrentPredictions(String meta, JSONObject attributePredictions) {
    try {
      currentPredictions.put(meta, attributePredictions);
    } catch (NullPointerException nPException) {
      currentPredictions = new JSONObject();
      updateCurrentPredictions(meta, attributePredictions);
    }
  }

  /**
   * To get the current predictions that were made for a specific level
   * 
   * @return
   */
  protected JSONObject getCurrentPredictions() {
    return currentPredictions;
  }

  /**
   * Returning list of related patterns and their confidences for the current pattern
   * 
   * @return
   */
  protected HashMap<HashSet<String>, Double> getRelatedPredictions() {
    if (currentPattern == null)
      return new HashMap<>();
    HashMap<HashSet<String>, Double> relatedPredictions = new HashMap<>();
    HashSet<String> currentPatternSet = new HashSet<>(currentPattern.keySet());
    // Requires updatePatternCollection to have run at least once. The confidence is each
    // containing set's share of all recorded windows. For example, with {A,B} seen 3 times and {A}
    // once out of 4, a current pattern of {A} gives 0.75 and 0.25.
    for (HashSet<String> eachPattern : patternCollection.keySet())
      if (eachPattern.containsAll(currentPatternSet))
        relatedPredictions.put(eachPattern, (patternCollection.get(eachPattern) * 1.0)
            / totalEvents);
    return relatedPredictions;
  }

  /**
   * Returns a list of timestamps that match the capacity related to the pattern entity specified
   * 
   * @param patternEntity
   * @param capacity
   * @return
   */
  protected TreeSet<Long> getMatchedTimestamps(String patternEntity, double capacity) {
    if (patternEntities.containsKey(patternEntity)
        && patternEntities.get(patternEntity).containsKey(capacity))
      return new TreeSet<Long>(patternEntities.get(patternEntity).get(capacity).keySet());
    return new TreeSet<Long>();
  }

  /**
   * To fetch proof for the prediction made for a specific timestamp
   * 
   * @param timestamp
   * @return
   */
  protected JSONObject getProof(long timestamp) {
    JSONObject proof = new JSONObject();
    // Requires a current pattern. Each entity is looked up at its current capacity and is included
    // only if it has meta for this timestamp.
    Set<String> currentPatternSet = currentPattern.keySet();
    for (String eachPatternEntity : currentPatternSet)
      if (patternEntities.containsKey(eachPatternEntity)
          && patternEntities.get(eachPatternEntity).containsKey(
              currentPattern.get(eachPatternEntity))
          && patternEntities
              .get(eachPatternEntity)
              .get(currentPattern.get(eachPatternEntity))
              .containsKey(timestamp))
        proof.put(
            eachPatternEntity,
            patternEntities.get(eachPatternEntity).get(currentPattern.get(eachPatternEntity))
                .get(timestamp));
    return proof;
  }

  /**
   * Reset current level's pattern when new set of entities are to be accumulated
   */
  protected void cleanCurrentPattern() {
    // Clears only the accumulated entities; status, capacity, predictions and meta are kept,
    // unlike in forgetCurrentState.
    currentPattern = null;
  }

  /**
   * Forget the state for current pattern, so that new set of state can be accumulated
   */
  protected void forgetCurrentState() {
    // Keeps the learned history (patternEntities, patternCollection, totalEvents) and resets only
    // the window state.
    status = false;
    currentCapacity = 0;
    currentPattern = null;
    currentPredictions = null;
    currentMeta = null;
  }
}
