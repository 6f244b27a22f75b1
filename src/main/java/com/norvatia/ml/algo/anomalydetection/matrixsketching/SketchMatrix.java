/*
 * Holds the whole state of one matrix-sketching model as plain fields with getters and setters. It
 * is the object the trainer caches in REDIS or serializes to a file. It does no computation
 * itself; StreamingAnomalyDetector creates and updates it. Getters hand back the stored matrices,
 * maps and arrays themselves, so a caller that changes them changes the model before it is saved.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.math3.linear.RealMatrix;

public class SketchMatrix implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized copies readable after compatible field
	 * changes. Changing this value makes those copies fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The field is boxed and stays null until setDeepExplain is called. A caller that unboxes
	 * isDeepExplain on an unset object gets a NullPointerException.
	 */
	private Boolean deepExplain = null;
	/**
	 * RealMatrix is not itself Serializable, so saving works only if the matrix stored here is a
	 * serializable implementation; the same holds for the two matrices below.
	 */
	private RealMatrix sketchUpdateMatrix;
	private RealMatrix randomizedSketchUpdateMatrix;
	private RealMatrix uReducedDimension;
	private int ell = 0;
	private int noOfFeatures = 0;
	private int reducedDimension = 0;
	private double currentThreshold = 0.0;
	private double currentCustomThreshold = 0.0;
	private double currentSize = 0.0;
	private double currentMean = 0.0;
	private double currentVariance = 0.0;
	/**
	 * Starts at -1 rather than 0, so an object whose hour was never set can be told apart from one
	 * set to 0.
	 */
	private int currentHour = -1;
	/**
	 * The concrete HashMap and ArrayList types are Serializable, unlike the Map and List
	 * interfaces, which keeps this field saveable with the rest of the object; it stays null until
	 * set.
	 */
	private HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp = null;
	private double[] scalingRanges = null;
	/**
	 * Defaults to SKETCH_UPDATE, the same default the parameters class uses.
	 */
	private MatrixSketchingType sketchingAlgorithm = MatrixSketchingType.SKETCH_UPDATE;

	public Boolean isDeepExplain() {
		return deepExplain;
	}

	public void setDeepExplain(boolean deepExplain) {
		this.deepExplain = deepExplain;
	}

	public RealMatrix getSketchUpdateMatrix() {
		return sketchUpdateMatrix;
	}

	public void setSketchUpdateMatrix(RealMatrix sketchUpdateMatrix) {
		this.sketchUpdateMatrix = sketchUpdateMatrix;
	}

	public RealMatrix getRandomizedSketchUpdateMatrix() {
		return randomizedSketchUpdateMatrix;
	}

	public void setRandomizedSketchUpdateMatrix(RealMatrix randomizedSketchUpdateMatrix) {
		this.randomizedSketchUpdateMatrix = randomizedSketchUpdateMatrix;
	}

	public RealMatrix getUReducedDimension() {
		return uReducedDimension;
	}

	public void setUReducedDimension(RealMatrix uReducedDimension) {
		this.uReducedDimension = uReducedDimension;
	}

	public int getEll() {
		return ell;
	}

	public void setEll(int ell) {
		this.ell = ell;
	}

	public int getNoOfFeatures() {
		return noOfFeatures;
	}

	public void setNoOfFeatures(int noOfFeatures) {
		this.noOfFeatures = noOfFeatures;
	}

	public int getReducedDimension() {
		return reducedDimension;
	}

	public void setReducedDimension(int reducedDimension) {
		this.reducedDimension = reducedDimension;
	}

	public double getCurrentThreshold() {
		return currentThreshold;
	}

	public void setCurrentThreshold(double currentThreshold) {
		this.currentThreshold = currentThreshold;
	}

	public double getCurrentCustomThreshold() {
		return currentCustomThreshold;
	}

	public void setCurrentCustomThreshold(double currentCustomThreshold) {
		this.currentCustomThreshold = currentCustomThreshold;
	}

	public double getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(double currentSize) {
		this.currentSize = currentSize;
	}

	public double getCurrentMean() {
		return currentMean;
	}

	public void setCurrentMean(double currentMean) {
		this.currentMean = currentMean;
	}

	public double getCurrentVariance() {
		return currentVariance;
	}

	public void setCurrentVariance(double currentVariance) {
		this.currentVariance = currentVariance;
	}

	public HashMap<Integer, HashMap<Integer, ArrayList<Double>>> getLookUp() {
		return lookUp;
	}

	public void setLookUp(HashMap<Integer, HashMap<Integer, ArrayList<Double>>> previousPoints) {
		this.lookUp = previousPoints;
	}

	public int getCurrentHour() {
		return currentHour;
	}

	public void setCurrentHour(int currentHour) {
		this.currentHour = currentHour;
	}

	public double[] getScalingRanges() {
		return scalingRanges;
	}

	public void setScalingRanges(double[] scalingRanges) {
		this.scalingRanges = scalingRanges;
	}

	public MatrixSketchingType getSketchingAlgorithm() {
		return sketchingAlgorithm;
	}

	public void setSketchingAlgorithm(MatrixSketchingType sketchingAlgorithm) {
		this.sketchingAlgorithm = sketchingAlgorithm;
	}

}
