package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation to model outage episodes and predict outages.
 **/
public class OutagePredictor implements Serializable {
    /**
     * Kept fixed so that serialized models stay readable for as long as the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Represents the different phases of an outage predict.
     **/
    private static enum Phase {TRAIN, UPDATE, PREDICT};

    /**
     * Represents the age of time-window the model is being updated with.
     **/
    private long timestamp = 0l;

    /**
     * Represents the current phase.
     **/
    private Phase phase = null;

    /**
     * Represents the model for outage episodes.<br>
     * A tree representing the levels and attributes in an outage episode.<br>
     **/
    private DefaultMutableTreeNode outageModel = null;

    /**
     * A collection of timestamp(s) at where match exists for the outage episode being predicted.<br>
     * To be populated when model tree is skimmed during predict phase.<br>
     * Timestamps are arranged in ascending order.<br>
     **/
    private TreeSet<Long> proofTimestamps = null;

    /**
     * Used to build the prediction for the current outage episode during predict phase.
     **/
    private transient JSONObject prediction = null;

    /**
     * Used to store the children predictions for the current outage.
     **/
    private transient JSONObject childPredictions = null;

    /**
     * Used as a temporary storage to hold the proof for a match.
     **/
    private transient JSONObject childMatchProof = null;

    /**
     * Used to store padded matchProof
     * Uses proofTimestamps as the key and a JSONObject as value.<br>
     **/
    private transient JSONObject proof = null;

    /**
     * Initializes the model with details.
     * @param episodeDetails - Represents a single outage episode data
     * @throws MLException - When some exception occurs
     **/
    protected OutagePredictor (final String episodeDetails) throws MLException {
        if(!Utils.hasValue(episodeDetails)) {
            throw new MLException(StatusCode.BAD_REQUEST, " No details to model outage episode ! ", null);
        }

        // Attribute nodes created during TRAIN hold no snapshot; values are recorded on UPDATE.
        phase = Phase.TRAIN;
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Level("OUTAGE_MODEL"));
        outageModel = frameEpisode(episodeDetails, root);
    }

    /**
     * Sets the trained model to use.
     **/
    protected OutagePredictor(final DefaultMutableTreeNode trainedOutageModel) throws MLException {
        if(trainedOutageModel == null) {
            throw new MLException(StatusCode.BAD_REQUEST, " Model read failed ! ", null);
        }

        // phase stays null here; updateOutageModel or predictOutage sets it before any framing.
        outageModel = trainedOutageModel;
    }

    /**
     * Model is updated with the attributes of the given outage episode.
     * @param currentEpisodeDetails - represents a single outage episode data.
     * @param timestamp - represents the age of time-window the model is being updated with.
     * @throws MLException - When some exception occurs.
     **/
    protected void updateOutageModel(final String currentEpisodeDetails, final long timestamp) throws MLException {
        if(!Utils.hasValue(currentEpisodeDetails)) {
            throw new MLException(StatusCode.BAD_REQUEST, " No details to model outage episode ! ", null);
        }

        this.timestamp = timestamp;
        // Must be set before framing, since frameEpisode and organizeAttributes branch on the
        // phase.
        phase = Phase.UPDATE;

        frameEpisode(currentEpisodeDetails, outageModel);
        // Clears per-episode state on every level so that the next update starts fresh.
        forgetCurrentState(outageModel);
    }

    /**
     * Moves through the configured model attributes and checks if the outage of the given level is a match or not
     * If a match occurs, then the corresponding level is marked positive as status
     * During the process, all levels and their attributes are examined. Matching occurs at two levels,
     * higher and lower, in which different sets of attributes are checked for a match.
     * @param currentEpisodeDetails - represents a single outage episode data.
     * @return QueryResult - a QueryResult object with the result of query details.
     * @throws MLException - When some exception occurs.
     **/
    protected QueryResult predictOutage(final String currentEpisodeDetails) throws MLException {
        if(!Utils.hasValue(currentEpisodeDetails)) {
            throw new MLException(StatusCode.BAD_REQUEST, " No details to model outage episode ! ", null);
        }

        // Initialize required attributes for the prediction
        phase = Phase.PREDICT;
        // Must exist before framing, because matched timestamps are intersected into it while the
        // tree is walked.
        proofTimestamps = new TreeSet<Long>();
        frameEpisode(currentEpisodeDetails, outageModel);
        // Reset after framing, because the numerical-prediction branch in frameEpisode reuses
        // prediction as a scratch buffer.
        prediction = new JSONObject();
        proof = new JSONObject();
        if(((Level)outageModel.getUserObject()).isStatus()) {
            childPredictions = new JSONObject();
            framePredictions(outageModel);
            // Proof is only built when some timestamp survived every intersection. Otherwise
            // "proofs" is returned as an empty object.
            if(!proofTimestamps.isEmpty()){
                childMatchProof = new JSONObject();

                // Frame a key value pairs with each possible timestamp and emtpy JSONObject
                for(Long eachProofTimestamp : proofTimestamps) {
                    // Keys are timestamps as decimal strings, in ascending order. Both maps get an
                    // empty object per timestamp so that frameProof can nest into them without
                    // checking whether a key exists.
                    proof.put(String.valueOf(eachProofTimestamp), new JSONObject());

                    // This is for intermediate nesting
                    childMatchProof.put(String.valueOf(eachProofTimestamp), new JSONObject());
                }

                // now call the proof framer
                frameProof(outageModel);
            }

            // Runs after frameProof because proof building reads each level's status and
            // capacities.
            forgetCurrentState(outageModel);
        }

        // The result always has the keys "currentPredictions" and "proofs", even when the root did
        // not match.
        return new QueryResult(new JSONObject()
                .put("currentPredictions", prediction)
                .put("proofs", proof));
    }

    /**
     * Returns the DefaultMutableTreeNode representing the model<br>
     **/
    protected DefaultMutableTreeNode getOutageModel() {
        return outageModel;
    }

    /**
     * Sets the DefaultMutableTreeNode representing the model<br>
     **/
    protected void setOutageModel(final DefaultMutableTreeNode outageModel) {
        this.outageModel = outageModel;
    }

    /**
     * Frames/Updates/Predicts the data into the outage model<br>
     * @param episodeDetails - represents a single outage episode data.
     * @param parent - a DefaultMutableTreeNode representing a single level.
     * @return DefaultMutableTreeNode - a DefaultMutableTreeNode representing the tree constructed from the data.
     * @throws MLException - When some exception occurs.
     **/
    private DefaultMutableTreeNode frameEpisode(final String episodeDetails,
            final DefaultMutableTreeNode parent) throws MLException {
        double capacity = 1.0;
        String meta = null;
        JSONObject jObject = null;
        JSONArray jArray = null;
        Set<String> levelMembers = null;
        Set<String> keySet = null;
        Level currentLevel = null;
        Level parentLevel = null;

        // Find if there are levelMembers in this parent if required.
        if((!phase.equals(Phase.TRAIN)) && (parent.getDepth() != 0)) {
            // a node with depth 0 has no children
            levelMembers = scanLevelMembers(parent);
        }

        try {
            jObject = new JSONObject(episodeDetails);

            // check any attribute details are present
            if(jObject.has("ATTRIBUTES")) {
                return organizeAttributes(jObject, parent);
            }

            // set levels for a TreeNode only if it is not at attribute level
            keySet = jObject.keySet();
            switch(phase) {
            case TRAIN: {
                DefaultMutableTreeNode child = null;
                for(String eachKey : keySet) {
                    child = new DefaultMutableTreeNode(new Level(eachKey));
                    frameEpisode(jObject.getJSONObject(eachKey).toString(), child);
                    parent.add(child);
                }
                break;
            }

            case UPDATE :
                currentLevel = (Level)parent.getUserObject();
                if(parent.getLevel() > 0) {
                    parentLevel = (Level)((DefaultMutableTreeNode)parent.getParent()).getUserObject();
                }

                // check if levels are present
                if(keySet.contains("MEMBERS")) {
                    // A level holding MEMBERS predicts numerically. Its parent keeps the pattern
                    // used to match siblings.
                    currentLevel.markNumericalPrediciton(true);
                    /* if there is an array of members, then the parent of those members hold its pattern.
                     * during prediction, the current pattern would be then used against the pattern
                     * present at its parent level to predict for its siblings too.
                     */
                    if(parentLevel != null) {
                        parentLevel.enableMatchCapacities();
                    }

                    // check if capacity is appropriate
                    if(keySet.contains("CAPACITY")) {
                        capacity = jObject.getDouble("CAPACITY");
                        if(capacity < 1) {
                            // CAPACITY below 1 is rejected, since it divides the member count.
                            throw new MLException(StatusCode.BAD_REQUEST, "Invalid CAPACITY at " + currentLevel.getName(), null);
                        }
                    } else {
                        throw new MLException(StatusCode.BAD_REQUEST, "CAPACITY is to be specified for " + currentLevel.getName(), null);
                    }

                    // Capacity is always talked in the context of MEMBERS
                    jArray = jObject.getJSONArray("MEMBERS");
                    // Effective capacity is the member count divided by CAPACITY. For example, 6
                    // members with CAPACITY 3 give 2.0, and 6 members with CAPACITY 4 give 1.5.
                    // Because CAPACITY is at least 1, the result never exceeds the member count.
                    capacity = jArray.length() / capacity;

                    currentLevel.setCurrentCapacity(capacity);
                    if(parentLevel != null) {
                        parentLevel.updateCapacity(currentLevel.getName(), capacity);
                    }

                    // Organize the MEMBERS
                    frameEpisode(jArray.toString(), parent);
                }

                else {
                    // check if a META is present
                    if(keySet.contains("ID")) {
                        // this marks the segregation on different members on the same level
                        if(parentLevel != null) {
                            parentLevel.updateMeta(
                                    currentLevel.getName(),
                                    currentLevel.getCurrentCapacity(),
                                    timestamp,
                                    jObject.getString("ID"));
                        }

                        // at top level, the meta is accumulated at the current level
                        else {
                            currentLevel.accumulateMeta(jObject.getString("ID"));
                        }
                        // keySet is a live view of the object's keys. Removing "ID" here keeps it
                        // out of the loop below, so it is never treated as a child level.
                        jObject.remove("ID");
                    }

                    for(String eachKey : keySet) {
                        // for levels already present
                        if(levelMembers != null && levelMembers.contains(eachKey)) {
                            // Found an equivalent level
                            // accumulate the names of levels for pattern matching on future outages
                            currentLevel.accumulateCurrentPattern(eachKey, 1);

                            // check with its equivalent child level and update its details if required
                            frameEpisode(
                                    jObject.getJSONObject(eachKey).toString(),
                                    getChildTree(eachKey, parent));
                        }

                        // for sub-Level nodes
                        else {
                            // This is new member at this current level
                            // won't be any meta present for it from any of its sub nodes
                            // hence update its current meta
                            DefaultMutableTreeNode child = new DefaultMutableTreeNode(new Level(eachKey));
                            // The child is framed before it is attached, so inside that call it
                            // has level 0 and depth 0. No members are scanned, every key becomes a
                            // new node, and any ID is accumulated on the child itself. That ID is
                            // read back through getCurrentMeta just below.
                            frameEpisode(jObject.getJSONObject(eachKey).toString(), child);
                            parent.add(child);
                            Level childLevel = (Level)child.getUserObject();

                            // accumulate the capacity of children within parent
                            currentLevel.updateCapacity(childLevel.getName(), childLevel.getCurrentCapacity());

                            // enable capacity matching if the child has members
                            if(jObject.getJSONObject(eachKey).has("MEMBERS")) {
                                currentLevel.enableMatchCapacities();
                            }

                            currentLevel.updateMeta(
                                    childLevel.getName(),
                                    childLevel.getCurrentCapacity(),
                                    timestamp,
                                    childLevel.getCurrentMeta());
                        }
                    }
                }

                // update levels pattern for the current episode
                currentLevel.updatePatternCollection();
                break;

            case PREDICT :
                currentLevel = (Level)parent.getUserObject();
                if(parent.getLevel() > 0) {
                    parentLevel = (Level)((DefaultMutableTreeNode)parent.getParent()).getUserObject();
                }

                // check if levels are present, only then they are scanned.
                if(keySet.contains("MEMBERS")) {
                    jArray = jObject.getJSONArray("MEMBERS");

                    // Frame the MEMBERS to create their parent's pattern
                    frameEpisode(jArray.toString(), parent);
                    // CAPACITY is only validated and used once the members produced predictions at
                    // this level.
                    if(currentLevel.getCurrentPredictions() != null) {
                        currentLevel.markStatus(true);

                        // check if capacity is appropriate
                        if(keySet.contains("CAPACITY")) {
                            capacity = jObject.getDouble("CAPACITY");

                            if(capacity < 1) {
                                throw new MLException(StatusCode.BAD_REQUEST, "Invalid CAPACITY at " + currentLevel.getName(), null);
                            }

                            if(parentLevel != null) {
                                parentLevel.accumulateCurrentPattern(
                                        currentLevel.getName(),
                                        (currentLevel.getCurrentCapacity() / capacity));

                                if(parentLevel.isMatchCapacitiesEnabled()) {
                                    intersectTimestamps(parentLevel.getMatchedTimestamps(
                                            currentLevel.getName(),
                                            (currentLevel.getCurrentCapacity() / capacity)));
                                }
                            }
                        } else {
                            throw new MLException(StatusCode.BAD_REQUEST, "CAPACITY is to be specified for " + currentLevel.getName(), null);
                        }
                    }
                }

                else {
                    // check if a META is present
                    if(keySet.contains("ID")) {
                        meta = jObject.getString("ID");
                        // remove the meta
                        jObject.remove("ID");
                    }

                    DefaultMutableTreeNode childNode = null;
                    Level childLevel = null;
                    for(String eachKey : keySet) {
                        // Only keys already known to the model are matched. Unknown keys are
                        // ignored during prediction.
                        if(levelMembers.contains(eachKey)) {
                            // frame the matching child level
                            childNode = getChildTree(eachKey, parent);
                            frameEpisode(jObject.getJSONObject(eachKey).toString(), childNode);

                            // possible leaf level
                            childLevel = (Level)childNode.getUserObject();

                            // check if the child level is positive
                            if(childLevel.isStatus()) {
                                // check if the member is already present
                                if(!currentLevel.doesPatternHave(eachKey)) {
                                    currentLevel.accumulateCurrentPattern(eachKey, 1);
                                }
                            }
                        }
                    }

                    // A non-null pattern means at least one child matched, which marks this level
                    // and its parent positive.
                    if(currentLevel.getCurrentPattern() != null) {
                        currentLevel.markStatus(true);

                        if(parentLevel != null) {
                            parentLevel.markStatus(true);

                            if(parentLevel.isMatchCapacitiesEnabled()) {
                                // A matched non-member level counts with a pattern value of 1 when
                                // looking up timestamps.
                                intersectTimestamps(parentLevel.getMatchedTimestamps(currentLevel.getName(), 1));
                            }
                        }

                        // apply patterns with numerical prediction
                        if(currentLevel.isNumericalPredictionEnabled()) {

                            // clean predictions
                            childPredictions = new JSONObject();
                            // Both buffers are reset so that only this subtree's predictions are
                            // stored under meta. predictOutage resets prediction again once
                            // framing is done.
                            prediction = new JSONObject();

                            // switch off numerial prediction
                            currentLevel.markNumericalPrediciton(false);
                            // The clone's root has level 0, so framePredictions treats it as a
                            // root and files its level-1 children directly into prediction.
                            // Because the clone shares the Level objects, the flag switched off
                            // above makes framePredictions descend into the children instead of
                            // emitting this level's own predictions.
                            framePredictions(getSubTree(parent, new DefaultMutableTreeNode()));

                            // meta stays null when the object carried no "ID".
                            currentLevel.updateCurrentPredictions(meta, prediction);
                            currentLevel.updateCurrentCapacity();

                            // switch on numerical prediction
                            currentLevel.markNumericalPrediciton(true);

                            // clean values from currentPattern
                            currentLevel.cleanCurrentPattern();
                        }
                    }
                }

                break;
            }

            return parent;
        } catch(final JSONException parseException) {
            // handle JSONArray
            try {
                currentLevel = (Level)parent.getUserObject();

                // Reached when the text is not a JSON object, such as a MEMBERS array. It is also
                // reached when a JSONException is thrown while an object is being processed, for
                // example by a missing "ID" or a member that is not an object; such input then
                // fails here as badly structured. Each element is framed against the same parent
                // node, so all members merge into one level.
                jArray = new JSONArray(episodeDetails);
                for(int index = 0; index < jArray.length(); index++) {
                    frameEpisode(jArray.get(index).toString(), parent);
                }

                return parent;
            } catch(final JSONException arrayParseException) {
                throw new MLException(StatusCode.BAD_REQUEST, " episodeDetails not structured properly ! ", arrayParseException);
            }
        }
    }

    /**
     * Organizes the attributes in a parent level<br>
     * @param jObject - JSONObject with details about the attribute.
     * @param parent - a DefaultMutableTreeNode representing a single level.
     * @return DefaultMutableTreeNode - a DefaultMutableTreeNode representing the tree constructed from the data.
     * @throws MLException - When some exception occurs.
     **/
    private DefaultMutableTreeNode organizeAttributes(
            final JSONObject jObject, final DefaultMutableTreeNode parent) throws MLException {
        if(parent == null) {
            throw new MLException(StatusCode.BAD_REQUEST, " Episode details not structured properly ! ", null);
        }

        JSONObject attributes = null;
        try {
            attributes = jObject.getJSONObject("ATTRIBUTES");
        } catch(final JSONException missingAttributesException) {
            throw new MLException(StatusCode.BAD_REQUEST,
                    parent.getUserObject() + " does not have any attributes ! ",
                    missingAttributesException);
        }

        Level currentLevel = (Level)parent.getUserObject();
        Level parentLevel = null;
        if(parent.getLevel() > 0) {
            parentLevel = (Level)((DefaultMutableTreeNode)parent.getParent()).getUserObject();
        }

        Set<String> levelMembers = null;
        if((!phase.equals(Phase.TRAIN)) && (parent.getDepth() != 0)) {
            levelMembers = scanLevelMembers(parent);
        }

        switch(phase) {
        case TRAIN:
            // Organize the attributes present for the levels
            for(String eachAttribute : attributes.keySet()) {
                // Attribute nodes do not allow children, so they always stay leaves.
                parent.add(new DefaultMutableTreeNode(new Attribute(eachAttribute), false));
            }
            break;

        // doing an update
        case UPDATE:
            // Mark the monitor_details level for predicting numerical values
            if(currentLevel.getName().equals("monitor_details")) {
                // Fixed level name; this name also routes predictions in framePredictions.
                currentLevel.markNumericalPrediciton(true);
            }

            // check if a ID is present, levels can show group segregation
            if(jObject.keySet().contains("ID")) {
                if(parentLevel != null) {
                    parentLevel.updateMeta(
                            currentLevel.getName(),
                            currentLevel.getCurrentCapacity(),
                            timestamp,
                            jObject.getString("ID"));
                } else {
                    currentLevel.accumulateMeta(jObject.getString("ID"));
                }
            }

            double equivalent = 0l;
            for(String eachAttribute : attributes.keySet()) {
                try {
                    // check if an equivalent is present in the attribute
                    equivalent = attributes.getDouble(eachAttribute);

                    if(levelMembers != null && levelMembers.contains(eachAttribute)) {
                        ((Attribute)getChildTree(eachAttribute, parent).getUserObject())
                        .addEpisodeSnapshot(equivalent);
                    }

                    else {
                        parent.add(new DefaultMutableTreeNode(
                                new Attribute(eachAttribute).setEpisodeSnapshot(equivalent),
                                false));
                    }
                } catch(final JSONException missingEquivalentException) {
                    throw new MLException(StatusCode.BAD_REQUEST,
                            eachAttribute + " does not have any episode equivalent recorded ! ",
                            missingEquivalentException);
                }
            }

            break;

        case PREDICT:
            double significance = -1;
            Attribute eachChildAttribute = null;
            JSONObject attributePredictions = new JSONObject();
            for(String eachAttribute : attributes.keySet()) {
                if(levelMembers.contains(eachAttribute)) {
                    eachChildAttribute = (Attribute)getChildTree(eachAttribute, parent).getUserObject();
                    try {
                        significance = eachChildAttribute.checkCurrentEpisode(attributes.getDouble(eachAttribute));
                    } catch(final JSONException missingEpisodeException) {
                        throw new MLException(StatusCode.BAD_REQUEST,
                                eachAttribute + " does not have any episode recorded ! ",
                                missingEpisodeException);
                    }

                    // A significance of -1 means the attribute did not match and is left out of
                    // the predictions.
                    if(significance != -1) {
                        attributePredictions.put(eachAttribute, significance);
                    }
                }
            }

            if(attributePredictions.length() == 0) {
                // The level is positive only if at least one attribute matched.
                currentLevel.markStatus(false);
            }

            else {
                currentLevel.markStatus(true);
                currentLevel.updateCurrentCapacity();

                // accumulate values for prediction
                if(currentLevel.getName().equals("monitor_details")) {
                    parentLevel.accumulateCurrentPattern("monitor_details", 1);
                }

                // check if a META is present
                if(jObject.has("ID")) {
                    // Predictions are keyed by the episode's ID, or by the level name when no ID
                    // is given.
                    currentLevel.updateCurrentPredictions(jObject.getString("ID"), attributePredictions);
                } else {
                    // update predictions, meta equivalent node's level
                    currentLevel.updateCurrentPredictions(currentLevel.getName(), attributePredictions);
                }
            }

            break;
        }

        return parent;
    }

    /**
     * Finds the level members nested at this level<br>
     * @param parent - a DefaultMutableTreeNode representing a single level.
     * @return Set(String) - Set with names of the members nested at this level.
     * @throws MLException - When some exception occurs.
     **/
    private Set<String> scanLevelMembers(final DefaultMutableTreeNode parent) throws MLException {
        int depth = parent.getDepth();
        int childCount = parent.getChildCount();

        // find level members at this level
        Set<String> levelMembers = new HashSet<String>();
        for(int eachChild = 0; eachChild < childCount; eachChild++) {
            // Depth 1 means every child is a leaf, and leaves are Attribute nodes. Otherwise the
            // children are Level nodes.
            if(depth == 1) {
                // next levels are attributes, check those
                levelMembers.add(((Attribute)
                        ((DefaultMutableTreeNode)parent.getChildAt(eachChild))
                        .getUserObject()).getName());
            }

            else {
                levelMembers.add(((Level)
                        ((DefaultMutableTreeNode)parent.getChildAt(eachChild))
                        .getUserObject()).getName());
            }
        }

        return levelMembers;
    }

    /**
     * Search for an equivalent child tree node representing the key and returns it.<br>
     * @param key - represents the key word
     * @param currentLevel - DefaultMutableTreeNode representing the level in which search is to be conducted.
     * @return DefaultMutableTreeNode - DefaultMutableTreeNode representing the equivalent present in the model for the key.
     **/
    private DefaultMutableTreeNode getChildTree(final String key, final DefaultMutableTreeNode currentLevel) {
        int depth = currentLevel.getDepth();
        int children = currentLevel.getChildCount();
        for(int eachChild = 0; eachChild < children; eachChild++) {
            // Same rule as scanLevelMembers: at depth 1 the children are Attributes. Callers only
            // ask for keys already found by scanLevelMembers, so the null return below is not hit
            // by them.
            if(depth == 1) {
                if(key.equals(((Attribute)((DefaultMutableTreeNode)currentLevel.getChildAt(eachChild))
                        .getUserObject()).getName())) {
                    return ((DefaultMutableTreeNode)currentLevel.getChildAt(eachChild));
                }
            }

            else {
                if(key.equals(((Level)((DefaultMutableTreeNode)currentLevel.getChildAt(eachChild))
                        .getUserObject()).getName())) {
                    return ((DefaultMutableTreeNode)currentLevel.getChildAt(eachChild));
                }
            }
        }

        return null;
    }

    /**
     * Builds a subtree   <br>
     * @param node - DefaultMutableTreeNode reperesenting the model and its nodes <br>
     * @param subTree - DefaultMutableTreeNode to populate the contents of sub tree   <br>
     * @return subTree - DefaultMutableTreeNode reperesenting the nested levels from the given node   <br>
     **/
    private DefaultMutableTreeNode getSubTree(
            final DefaultMutableTreeNode node, DefaultMutableTreeNode subTree) {
        // clones the node along with its user object
        subTree = (DefaultMutableTreeNode) node.clone();

        // check if there are any children
        if(node.getChildCount() != 0) {
            // copy the children recursively
            final Enumeration<?> children = node.children();
            while(children.hasMoreElements()) {
                subTree.add(getSubTree((DefaultMutableTreeNode)children.nextElement(),
                        new DefaultMutableTreeNode()));
            }
        }

        return subTree;
    }

    /**
     * Frames a JSONObject to represent the predictions for an outage   <br>
     **/
    private void framePredictions(final DefaultMutableTreeNode node) {
        // Attribute leaves hold no predictions.
        if(node.isLeaf()) {
            // leaf nodes are attributes and hold no predictions
            return;
        }

        Level currentLevel = (Level)node.getUserObject();

        if(currentLevel.isStatus()) {
            if(currentLevel.isNumericalPredictionEnabled()) {
                if(currentLevel.getName().equals("monitor_details")) {
                    prediction.put("monitor_details",
                            currentLevel.getCurrentPredictions().getJSONObject("monitor_details"));
                } else {
                    childPredictions.put(
                            currentLevel.getName(),
                            currentLevel.getCurrentPredictions()); 
                }
            } else {
                // tranverse through the children
                final Enumeration<?> children = node.children();
                while(children.hasMoreElements()) {
                    framePredictions((DefaultMutableTreeNode)children.nextElement());
                }

                childPredictions.put("predictions", currentLevel.getRelatedPredictions());
                if(node.getLevel() == 1) {
                    // A level-1 entry is complete here, so the buffer is reset for the next
                    // sibling.
                    prediction.put(currentLevel.getName(), childPredictions);
                    childPredictions = new JSONObject();
                } else if(node.getLevel() == 0) {
                    // Only the first root-level value is kept, so a cloned subtree root does not
                    // overwrite it.
                    if(!prediction.has("predictions")) {
                        prediction.put("predictions", currentLevel.getRelatedPredictions());
                    }
                } else {
                    // Below level 1, the collected children are wrapped under this level's name,
                    // so nesting builds up as the recursion returns.
                    childPredictions = new JSONObject()
                    .put(currentLevel.getName(),
                            childPredictions);
                }
            }
        }
    }

    /**
     *  Frames a JSONObject to represent the proof for a predicted outage<br>
     **/
    private void frameProof(final DefaultMutableTreeNode node) {
        Level currentLevel = (Level)node.getUserObject();
        if(currentLevel.isStatus()) {
            // tranverse through the children if the depth is more than 2
            if(node.getDepth() > 2) {
                final Enumeration<?> children = node.children();
                while(children.hasMoreElements()) {
                    frameProof((DefaultMutableTreeNode)children.nextElement());
                }

                // nest the children proof of each timestamp under this level's name,
                // except for the root and the first level
                if(node.getLevel() > 1 && !currentLevel.isMatchCapacitiesEnabled()) {
                    for(Long eachProofTimestamp : proofTimestamps) {
                        childMatchProof.put(
                                String.valueOf(eachProofTimestamp),
                                new JSONObject().put(
                                        currentLevel.getName(),
                                        childMatchProof.getJSONObject(String.valueOf(eachProofTimestamp))));
                    }
                }
            }

            // build proof with the capacities
            if(currentLevel.isMatchCapacitiesEnabled()) {
                JSONObject currentProof = null;
                for(Long eachProofTimestamp : proofTimestamps) {
                    // The proof of one timestamp maps child names to their meta. A child already
                    // present in the buffer gets "meta" added to it instead of being replaced.
                    currentProof = currentLevel.getProof(eachProofTimestamp);
                    for(String eachChild : currentProof.keySet()) {
                        // check if the matchProof is already has the children at same level
                        if(childMatchProof.getJSONObject(String.valueOf(eachProofTimestamp)).has(eachChild)) {
                            childMatchProof.getJSONObject(String.valueOf(eachProofTimestamp))
                            .getJSONObject(eachChild)
                            .put("meta", currentProof.get(eachChild));
                        }

                        else {
                            childMatchProof
                            .getJSONObject(String.valueOf(eachProofTimestamp))
                            .put(eachChild,
                                    new JSONObject().put("meta",
                                            currentProof.get(eachChild)));
                        }
                    }

                    // levels below the first level are nested under their name
                    if(node.getLevel() > 1) {
                        childMatchProof.put(
                                String.valueOf(eachProofTimestamp),
                                new JSONObject().put(
                                        currentLevel.getName(),
                                        childMatchProof.getJSONObject(String.valueOf(eachProofTimestamp))));
                    }
                }
            }

            // at the first level below the root, move the collected proof into the proof of each timestamp
            if(node.getLevel() == 1) {
                // Moves each timestamp's collected proof under the first-level name, then empties
                // the buffer so that the next first-level sibling starts clean.
                for(Long eachProofTimestamp : proofTimestamps) {
                    // nest the childMatchProof under respective timestamp
                    proof.getJSONObject(String.valueOf(eachProofTimestamp))
                    .put(currentLevel.getName(),
                            childMatchProof.getJSONObject(String.valueOf(eachProofTimestamp)));

                    // empty that used proof timestamps from childMatchProof
                    childMatchProof.put(String.valueOf(eachProofTimestamp), new JSONObject());
                }
            }
        }
    }

    /**
     * Intersects proofTimestamps either with empty set or currentProofTimestamps <br>
     * @param currentProofTimestamps - a TreeSet with the timestamps check for a match <br>
     **/
    private void intersectTimestamps(final TreeSet<Long> currentProofTimestamps) {
        // check if the currentProofTimestamps are not empty
        if(!currentProofTimestamps.isEmpty()) {
            // The first non-empty set seeds the collection, and later ones narrow it. For example,
            // {1,2,3} then {2,3,4} gives {2,3}. An empty set is ignored rather than clearing
            // matches. If the intersection becomes empty, the next non-empty set seeds it again.
            if(proofTimestamps.isEmpty()) {
                proofTimestamps.addAll(currentProofTimestamps);
            } else {
                // discard non-matches
                proofTimestamps.retainAll(currentProofTimestamps);
            }
        }
    }

    /**
     * Cleans the current state of all levels.<br>
     *
     * @param tree - DefaultMutableTreeNode representing the tree.
     **/
    protected void forgetCurrentState(final DefaultMutableTreeNode tree) {
        // search all the nodes from parent
        final Enumeration<?> treeEnumeration = tree.breadthFirstEnumeration();
        DefaultMutableTreeNode eachNode = null;
        while(treeEnumeration.hasMoreElements()) {
            eachNode = (DefaultMutableTreeNode)treeEnumeration.nextElement();

            // leaves are attributes, only levels hold a current state
            if(!eachNode.isLeaf()) {
                ((Level)eachNode.getUserObject()).forgetCurrentState();
            }
        }
    }
}
