/*
 * Detects anomalous columns in a features-by-points matrix by keeping a small sketch of normal
 * data and scoring each new column by how much of it lies outside the sketch's leading directions.
 * train scales rows by their maxima, normalizes columns to unit length, builds the first sketch
 * and sets two thresholds. detect then scores, labels and explains a batch and feeds its normal
 * columns back into the sketch, while addToSketch feeds a batch in without labelling it. All three
 * share the SketchMatrix held in sketch, so train or setSketch must run first. With deep
 * explanation on, a per-weekday lookup of raw hourly values is kept alongside and used to tell
 * rises from falls.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.OutOfRangeException;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.util.Precision;

/**
 * 
 * Streaming anomaly detection using (randomized) matrix sketching.
 *
 */
public class MatrixSketching implements Serializable
{

	private static final long serialVersionUID = 1L;
	
	//Minimum number of training points needed is 7 days of hourly points
	private static final int MIN_TRAIN_POINTS = 168;
	/**
	 * Number of points in one day block of the lookup; with the 168-point training minimum, seven
	 * such blocks fill Calendar days 1 to 7.
	 */
	private static final int MIN_SEASON = 24;
	/**
	 * Count of oldest entries dropped from a weekday lookup list by updateLookUp when the stored
	 * hour is 0.
	 */
	private static final int DAY_CLEAN_WINDOW = 48;
	/**
	 * Per-column scores of the most recent projection; emptied by projection and refilled by
	 * computeScores on every call.
	 */
	private List<Double> scores = null;
	/**
	 * Column positions of the last detect batch scoring at or below the threshold, or outside the
	 * top share in percentage mode.
	 */
	private List<Integer> normalIndices = null;
	private List<Integer> anomalyIndices = null;
	/**
	 * Anomalous column index to the feature rows judged to contribute, filled when deep
	 * explanation is off.
	 */
	private Map<Integer, List<Integer>> explanation = null;
	/**
	 * Anomalous column index to feature row to a label of Rise, Fall or Combinatorial effect, each
	 * mapped to the first entry of the outlier detector's lower or upper list, or to an empty map
	 * for the combinatorial label.
	 */
	private Map<Integer, Map<Integer, Map<String, Map<String, Double>>>> deepExplanation = null;
	
	
	/**
	 * Holds all persistent model state: basis, sketch, scaling ranges, running score statistics
	 * and the lookup.
	 */
	private SketchMatrix sketch;
	
	
	protected List<Double> getAnomalyScores()
	{
		return this.scores;
	}
	
	protected List<Integer> getNormalIndices()
	{
		return this.normalIndices;
	}

	protected List<Integer> getAnomalyIndices()
	{
		return this.anomalyIndices;
	}
    
    protected Map<Integer, List<Integer>> getExplanation()
	{
		return this.explanation;
	}
    
    protected Map<Integer, Map<Integer, Map<String, Map<String, Double>>>> getDeepExplanation()
	{
		return this.deepExplanation;
	}
    
    protected SketchMatrix getSketch()
    {
    	return this.sketch;
    }
    
    /**
     * Replaces all model state; detect and addToSketch throw when it is null.
     */
    protected void setSketch(SketchMatrix sketch)
    {
    		this.sketch = sketch;
    }
    
    /**
     * Builds a fresh sketch from a features-by-points training matrix. Sizes follow the feature
     * count: for 10 features reducedDimension is 10/3 = 3 and ell is floor(sqrt(10)) = 3, and up
     * to 3 features both are 1. The rows of trainingMatrix itself are divided in place by their
     * maxima, so the caller's matrix is changed.
     */
    protected void train(RealMatrix trainingMatrix, StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm, boolean deepExplain) throws MLException
    {
    		this.sketch = new SketchMatrix();
    		this.sketch.setSketchingAlgorithm(sketchingAlgorithm);
    		this.sketch.setDeepExplain(deepExplain);
    		    		
    		int featureSpace = trainingMatrix.getRowDimension();
    		this.sketch.setNoOfFeatures(featureSpace);
    		
    		int reducedDimension = 1;
    		if(featureSpace > 3)
    			reducedDimension = featureSpace/3;
    		
    		this.sketch.setReducedDimension(reducedDimension);
    		
    		int ell = (int) Math.sqrt(featureSpace);
    		this.sketch.setEll(ell);
    		
    		// Runs before scaling, so the lookup keeps raw values in the units detect later
    		// appends for outlier checks; it also enforces the 168-column minimum.
    		if(deepExplain)
    			this.frameLookUp(trainingMatrix);
    		
       	double[] scalingRanges = new double[featureSpace];
    		double scale = 0.0;
    		
    		//Scaling the training matrix within the range of 0.0 - 1.0
    		for(int eachRow = 0; eachRow < featureSpace; eachRow++)
    		{
    			// A row is divided by its own maximum, e.g. [2, 5, 10] becomes [0.2, 0.5, 1.0]; a
    			// row whose maximum is 0 is left as is, and its 0 range is stored so preNormalize
    			// skips it too.
    			scale = trainingMatrix.getRowVector(eachRow).getMaxValue();
    			if(scale != 0.0)
	    			trainingMatrix.setRowVector(eachRow, trainingMatrix.getRowVector(eachRow).mapDivideToSelf(scale));
    			
    			scalingRanges[eachRow] = scale;
    		}
    		
    		this.sketch.setScalingRanges(scalingRanges);
    		
    		//Normalizing the training points
    		RealMatrix normalisedTrainingMatrix = this.normalize(trainingMatrix.copy());
		
    		// The null past sketch makes frameSketch use the training columns alone as the first
    		// sketch input.
    		if(sketchingAlgorithm == StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE)
    		{
    			this.sketchUpdate(null, normalisedTrainingMatrix, featureSpace, ell, reducedDimension);
    		}
    		else
    		{
    			this.randomizedSketchUpdate(null, normalisedTrainingMatrix, featureSpace, ell, reducedDimension);
    		}
       	
    		//Finding anomaly scores using (U_T(I - UU_T))
    		RealMatrix projection = this.projection(normalisedTrainingMatrix);
    		// Training points are scored against the basis just built from them.
    		this.computeScores(projection);
       	// AUTO_SET_THRESHOLD uses the largest training score, so it flags only columns scoring
       	// above every training column.
       	this.sketch.setCurrentThreshold(Collections.max(this.scores));
       	
    		//Intialise the iterative updates with the mean and variance of the current training points
    		double[] anomalyScoresArray = scores.stream().mapToDouble(x -> x).toArray();
    		double mean = StatUtils.mean(anomalyScoresArray);
       	// StatUtils.variance divides by n - 1; the custom threshold is mean plus one standard
       	// deviation, e.g. mean 0.2 and variance 0.01 give 0.3.
       	double variance = StatUtils.variance(anomalyScoresArray, mean);
       	double threshold = mean + Math.sqrt(variance);

       	// The count seeds the running mean and variance that updateThreshold advances.
       	this.sketch.setCurrentSize(anomalyScoresArray.length);
       	this.sketch.setCurrentMean(mean);
       	this.sketch.setCurrentVariance(variance);
       	this.sketch.setCurrentCustomThreshold(threshold); //1 standard deviation
    }
    
    /**
     * Scores a batch of columns, splits them into anomalous and normal positions, explains each
     * anomaly, then folds the normal columns into the sketch. timestamp is in seconds, 0 meaning
     * the current clock. pastWeek, when given, becomes the lookup for the current weekday, and it
     * is required when deep explanation is on and no lookup exists.
     */
    protected void detect(RealMatrix currentPoints, StreamingAnomalyDetector.MatrixSketchingCriterion criterion, double criterionValue, RealMatrix pastWeek, long timestamp) throws MLException
    {    		
    		if(this.sketch == null)
    			throw new MLException("Matrix Sketch is null ! ",null);
    		
    		CurrentTime currentTime = null;
    		
    		// An unset flag is treated as true and written back, so later calls see it set.
    		Boolean deepExplain = this.sketch.isDeepExplain();		
		if(deepExplain == null)
		{
			deepExplain = true;
			this.sketch.setDeepExplain(true);
		}
	
		if(deepExplain)
    			currentTime = (timestamp == 0L) ? new CurrentTime() : new CurrentTime(timestamp);
    		
    		// The batch column count is used only for the percentage anomaly count.
    		int n = currentPoints.getColumnDimension();
    		int featureSpace = this.sketch.getNoOfFeatures();
    		int ell = this.sketch.getEll();
    		int reducedDimension = this.sketch.getReducedDimension();
    		double threshold = 0.0;
    		StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm = this.sketch.getSketchingAlgorithm();
    		// Scaling and normalizing work in place, so they run on a copy; the raw currentPoints
    		// are still needed for the lookup and the rise/fall check.
    		RealMatrix currentPointsCopy = currentPoints.copy();
    		
    		//Scaling current points within the range at the time of training 
    		double[] scalingRanges = this.sketch.getScalingRanges();
    		// Divides by the training maxima so new points share the training scale; values above
    		// a training maximum give entries above 1.0.
    		if(scalingRanges != null)
    			this.preNormalize(currentPointsCopy, scalingRanges);
    		
    		this.normalIndices = new ArrayList<>();
    		this.anomalyIndices = new ArrayList<>();
    		    		
    		// Column norms are made 1, so scores reflect direction rather than magnitude.
    		RealMatrix normalizedLatestInput = this.normalize(currentPointsCopy);
    		
    		//Calculating the anomaly scores (U_T(I - UU_T))
    		RealMatrix projection = this.projection(normalizedLatestInput);
    		// computeScores fills scores with one Euclidean norm per residual column.
    		this.computeScores(projection);
    		
    		//Finding the anomalous points
    		if(criterion != StreamingAnomalyDetector.MatrixSketchingCriterion.PERCENTAGE)
    		{
    			switch(criterion)
    			{
    				case AUTO_SET_THRESHOLD  :
    					threshold = this.sketch.getCurrentThreshold();
    					break;
    					
    				case CUSTOM_AUTO_SET_THRESHOLD :
    					threshold = this.sketch.getCurrentCustomThreshold();
					break;
						
    				case MANUALLY_SET_THRESHOLD :
    					threshold = criterionValue;
					break;
						
    				default :
						threshold = this.sketch.getCurrentThreshold();
					break;
    			}
    					
    			// A score equal to the threshold counts as normal.
    			for(int eachScore = 0; eachScore < this.scores.size(); eachScore++)
    			{
    				if(this.scores.get(eachScore) > threshold)
    					this.anomalyIndices.add(eachScore);
    				else
    					this.normalIndices.add(eachScore);
    			}
    		}
    		else
    		{
    			// The cast truncates: 7 columns at 0.3 give 2.1, so 2 anomalies, and a product
    			// below 1 flags none.
    			int netAnomalyCount = (int) (n * criterionValue);
    			ArrayList<Double> sortedList = new ArrayList<>(scores);
    			ArrayList<Double> anomalyScoresCopy = new ArrayList<>(scores);
    			Collections.sort(sortedList, Collections.reverseOrder());
    			
    			//Setting anomalies and normal points based on percentile
    			for(int eachScore = 0; eachScore < sortedList.size(); eachScore++)
    			{
    				double value  = sortedList.get(eachScore);
    				// indexOf finds the first column holding this score, and raising that entry by
    				// 1 afterwards hides it; an equal score later in the sorted list then maps to
    				// the next column with that value, e.g. scores [0.4, 0.4] map to columns 0
    				// then 1.
    				int index = anomalyScoresCopy.indexOf(value);
    				
    				if(eachScore < netAnomalyCount)
    					this.anomalyIndices.add(index);
    				else
    					this.normalIndices.add(index);
    				
    				anomalyScoresCopy.set(index, value + 1);
    			}
    		}
    		
    		// In percentage mode anomalies arrive in score order; sorting makes the LinkedHashMap
    		// explanations follow column order.
    		Collections.sort(this.anomalyIndices);
    		
    		int anomalyIndex = 0;
    		int precisionScale = 0;
    		List<Integer> identifiedAttributes = null;
    		Map<Integer,Map<String, Map<String, Double>>> contributingAttributes = null;
    		Map<String, Map<String, Double>> riseOrFall = null;
    		
    		//Finding the anomalous features (or time series)
    		/* Steps:
    			1). Calculate the precision scale for the anomaly scores
    			2). Round off the anomaly scores to the precision scale
    			3). Using the elements with value greater than zero as the contributing features
    		    */
    		if(deepExplain)
    		{
    			// The rise/fall check reads the lookup for the current weekday, so either a stored
    			// lookup or pastWeek must exist.
    			if(this.sketch.getLookUp() == null && pastWeek == null)
        			throw new MLException("pastWeek data unavailable",null);
    			
    			//Populating the last seven days data in case the current day is absent
    			if(pastWeek != null)
    				this.populateDay(currentTime.getDayOFWeek(), pastWeek);
    		}
    		if(this.anomalyIndices != null)
    		{
    			// Only the map for the active mode is rebuilt; the other keeps whatever an earlier
    			// call left.
    			if(deepExplain)
    				this.deepExplanation = new LinkedHashMap<>(); 
    			else
    				this.explanation = new LinkedHashMap<>();
    		
    		    for(int eachAnomaly = 0; eachAnomaly < this.anomalyIndices.size(); eachAnomaly++)
    		    {
    			    if(deepExplain)
    				    contributingAttributes = new LinkedHashMap<>();
        		    else
        			    identifiedAttributes = new ArrayList<>();
        		    
        		    anomalyIndex = this.anomalyIndices.get(eachAnomaly);
        		    // The residual column shows how far each feature lies outside the basis for
        		    // this point.
        		    RealVector columnProjection = projection.getColumnVector(anomalyIndex);
	    		
        		    //Finding the precision scale
			    precisionScale = this.precisionScale(columnProjection.copy());
	    		
			    for(int eachAttribute = 0; eachAttribute < columnProjection.getDimension(); eachAttribute++)
			    {
				    // Each residual entry is rounded to the decimal place of the column's largest
				    // absolute entry; e.g. [0.375, 0.02, -0.3] has scale 1 and rounds to [0.4,
				    // 0.0, -0.3], so only feature 0 counts, and negative entries never pass.
				    double eachElement = Precision.round(columnProjection.getEntry(eachAttribute), precisionScale);
				
			    		//Checking whether the derived element can be treated as anomalous
				    if(eachElement > 0.0)
				    {
				    		if(deepExplain)
				    		{
				    			riseOrFall = new HashMap<>();
						
				    			//Look up points of the current day followed by the current point
				    			List<Double> lookUp = new ArrayList<>();
					    		// The weekday's stored raw values form the history, the anomalous
					    		// point's raw value is appended last, and trainingPoints marks
					    		// where the history ends.
					    		lookUp.addAll(this.sketch.getLookUp().get(currentTime.getDayOFWeek()).get(eachAttribute));
					    		int trainingPoints = lookUp.size();
					    		lookUp.add(currentPoints.getEntry(eachAttribute, anomalyIndex));
					    	
					    		//Outlier detection to find potential spikes / dips
					    		com.norvatia.ml.algo.anomalydetection.rpca.QueryResult result = new OutlierDetector().detectOutlier(
		    						lookUp, false, true, trainingPoints, 1, 12, 3, 0.0, 0.0, 0.0, 0.0);
					    	
					    		//Identifying the kind of anomaly (if any)
					    		if(Utils.hasValue(result.getAnomalies()))
		    					{
					    			// A point can get both keys, each taking the first entry of
					    			// its list; when the detector finds nothing, the feature is
					    			// labelled as contributing only jointly with others.
					    			if(!result.getLowerAnomalies().isEmpty())
		    						riseOrFall.put("Fall", result.getLowerAnomalies().get(0));
		    					
					    			if(!result.getUpperAnomalies().isEmpty())
		    						riseOrFall.put("Rise", result.getUpperAnomalies().get(0));
					    		}
					    		else
					    			riseOrFall.put("Combinatorial effect", new HashMap<>());
					    	
					    		contributingAttributes.put(eachAttribute, riseOrFall);
				    		}
				    		else
				    			identifiedAttributes.add(eachAttribute);
				    }
			    }
			
			    if(deepExplain)
				    this.deepExplanation.put(anomalyIndex, contributingAttributes);
			    else
				    this.explanation.put(anomalyIndex, identifiedAttributes);
    		    }
    		}
    		
    		// Only normal columns advance the sketch, thresholds and lookup, so flagged columns do
    		// not enter the basis.
    		if(normalIndices.size() > 0 )
    		{
			//Background update with the normal points using the current epoch
    			RealMatrix normalPoints = normalizedLatestInput.getSubMatrix(0, featureSpace - 1, 0, normalIndices.size() - 1);
		    List<Double> normalPointScores = IntStream.range(0,normalIndices.size()).mapToDouble(
		    			i -> {
		    					// The mapping lambda both copies normal column i into place and
		    					// returns its score, so the matrix and the score list line up by
		    					// position.
		    					normalPoints.setColumnMatrix(i, normalizedLatestInput.getColumnMatrix(normalIndices.get(i)));
		    					return this.scores.get(normalIndices.get(i));
		    				 }
		    			).boxed().collect(Collectors.toList());
			
			// Running statistics advance only under the custom criterion, so other criteria leave
			// the custom threshold at its last value.
			if(criterion.equals(StreamingAnomalyDetector.MatrixSketchingCriterion.CUSTOM_AUTO_SET_THRESHOLD))
	    			this.updateThreshold(normalPointScores);
			
			// The lookup receives raw values, matching the raw training values stored by
			// frameLookUp.
			if(deepExplain)
	    			this.updateLookUp(currentPoints, normalIndices, currentTime);
			
			// The stored sketch of the chosen algorithm is merged with the new normal columns.
			if(sketchingAlgorithm == StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE)
			{
				RealMatrix sketchUpdateMatrix = this.sketch.getSketchUpdateMatrix();
	    			this.sketchUpdate(sketchUpdateMatrix, normalPoints, featureSpace, ell, reducedDimension);
			}
			else
			{
				RealMatrix randomizedSketchUpdateMatrix = this.sketch.getRandomizedSketchUpdateMatrix();
	    			this.randomizedSketchUpdate(randomizedSketchUpdateMatrix, normalPoints, featureSpace, ell, reducedDimension);
			}
    		}
    }
    
    /**
     * Folds a batch into the sketch without labelling it. With deep explanation, one random column
     * goes into the lookup first; then the batch is scaled, normalized, merged into the sketch and
     * scored against the updated basis, and all its scores advance the custom threshold
     * statistics. timestamp is in seconds, and updateMatrix is scaled and normalized in place, so
     * the caller's matrix is changed.
     */
    protected void addToSketch(RealMatrix updateMatrix, long timestamp) throws MLException
    {
    		if(this.sketch == null)
    			throw new MLException("Matrix Sketch is null ! ",null);
    		
    		Boolean deepExplain = this.sketch.isDeepExplain();
    		if(deepExplain == null)
		{
			deepExplain = true;
			this.sketch.setDeepExplain(deepExplain);
		}
    		
    		StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm = this.sketch.getSketchingAlgorithm();
    		int featureSpace = this.sketch.getNoOfFeatures();
		int ell = this.sketch.getEll();
		int reducedDimension = this.sketch.getReducedDimension();
		
		// Runs before scaling, so the lookup gets raw values.
		if(deepExplain)
		    this.addToLookUp(updateMatrix, new CurrentTime(timestamp));
		
		//Scaling update matrix within the range at the time of training 
    		double[] scalingRanges = this.sketch.getScalingRanges();
    		if(scalingRanges != null)
    			this.preNormalize(updateMatrix, scalingRanges);
    		
    		if(sketchingAlgorithm == StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE)
			this.sketchUpdate(this.sketch.getSketchUpdateMatrix(), this.normalize(updateMatrix), featureSpace, ell, reducedDimension);
		else
			this.randomizedSketchUpdate(this.sketch.getRandomizedSketchUpdateMatrix(), this.normalize(updateMatrix), featureSpace, ell, reducedDimension);
    		
		// Scoring after the update measures the batch against a basis that already includes it.
		this.computeScores(this.projection(updateMatrix));
		this.updateThreshold(this.scores);
		
    }
    
   
    
	/**
	 * Merges the stored sketch with new columns and takes the SVD. The first reducedDimension left
	 * singular vectors become the projection basis, and the first ell are shrunk into the next
	 * sketch, so the stored sketch is always features by ell.
	 */
	private void sketchUpdate(RealMatrix sketchUpdateMatrix, RealMatrix currentPoints, int featureSpace, 
			int ell, int reducedDimension) throws MLException
	{
		try
		{
			RealMatrix sketchMatrix = this.frameSketch(sketchUpdateMatrix, currentPoints, featureSpace, ell);
	
			
			//Finding the significant ell dimensions using deterministic svd
			SingularValueDecomposition svd = new SingularValueDecomposition(sketchMatrix);
			// The library returns the compact U, features by min(features, columns); when the
			// framed matrix has fewer columns than ell or reducedDimension, getSubMatrix throws
			// OutOfRangeException, which becomes an MLException.
			RealMatrix u = svd.getU();
			
			//Selecting the reducedDimension dimensions
			RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
			this.sketch.setUReducedDimension(uReducedDimension);
			
			RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);
			double[] singularValues = svd.getSingularValues();	
			double[] singularValues_Ell = new double[ell];
	          
			for (int eachValue = 0; eachValue < ell; eachValue++)
	        	{
				// Each kept singular value is shrunk by the ell-th one: values [5, 3, 2] with ell
				// 3 give [4.58, 2.24, 0], so the last sketch column is always zero.
				singularValues_Ell[eachValue] = Math.sqrt(singularValues[eachValue] * singularValues[eachValue] - singularValues[ell - 1] * singularValues[ell - 1]);
	        	}
			
			DiagonalMatrix s_Ell = new DiagonalMatrix(singularValues_Ell);
			// DiagonalMatrix.preMultiply(m) computes m times the diagonal, scaling column i of
			// U_ell by shrunk value i.
			sketchUpdateMatrix = s_Ell.preMultiply(u_Ell);
			this.sketch.setSketchUpdateMatrix(sketchUpdateMatrix);
		}
		catch(OutOfRangeException exception)
		{
			throw new MLException("Could not update sketch", exception);
		}
	}
	
	/**
	 * Same contract as sketchUpdate, but the basis comes from an eigen decomposition of the sketch
	 * times its transpose after a random projection. The Gaussian matrix comes from an unseeded
	 * Random, so it differs between calls.
	 */
	private void randomizedSketchUpdate(RealMatrix randomizedSketchUpdateMatrix, RealMatrix currentPoints, int featureSpace, int ell, int reducedDimension)
	{
		RealMatrix sketchMatrix = this.frameSketch(randomizedSketchUpdateMatrix, currentPoints, featureSpace, ell);

		//Finding the significant ell dimensions using random svd
		RealMatrix random = MatrixUtils.createRealMatrix(featureSpace, 100 * ell);
		Random r = new Random();
		
		for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++)
		{
			for(int eachPoint = 0; eachPoint < (100 * ell); eachPoint++)
			{
				random.setEntry(eachFeature, eachPoint, r.nextGaussian() * 0.1);
			}
		}
		
		//Sketch times its transpose
		RealMatrix matrixT = sketchMatrix.multiply(sketchMatrix.transpose());
		
		//Random projection of the product
		RealMatrix matrixTRandom = matrixT.multiply(random);
		
		//Orthonormal basis of the projected range
		QRDecomposition qrd = new QRDecomposition(matrixTRandom);
		// getQ returns the full square orthogonal factor, so Q^T A Q below has the same
		// eigenvalues as A.
		RealMatrix q = qrd.getQ();
		
		//Q_T * A
		RealMatrix qTMatrixT = q.transpose().multiply(matrixT);
		
		//Q_T * A * Q
		RealMatrix qTMatrixTQ = qTMatrixT.multiply(q);
		
		//Eigen vectors sorted by descending eigen values
		EigenDecomposition ed = new EigenDecomposition(qTMatrixTQ);
		Double[] eigenValuesArray = ArrayUtils.toObject(ed.getRealEigenvalues());
		ArrayList<Double> eigenValues = new ArrayList<>(Arrays.asList(eigenValuesArray));
		ArrayList<Double> eigenValuesCopy = new ArrayList<>(eigenValues);
		ArrayList<Double> sortedList = new ArrayList<>(eigenValues); 
       	Collections.sort(sortedList, Collections.reverseOrder());
       	
       	RealMatrix v = ed.getV();
       	RealMatrix vSort= v.copy();
       	double value = 0.0;
       	int index = 0;
       	
       	for(int i = 0; i < sortedList.size(); i++)
        	{
       			value = sortedList.get(i);
       			// Same marker step as in detect: each used eigenvalue is raised by 1 so repeated
       			// values map to distinct columns of V.
       			index = eigenValuesCopy.indexOf(value);
       			vSort.setColumnMatrix(i, v.getColumnMatrix(index));
       			eigenValuesCopy.set(index, value + 1);
        	}
       	
       	//Mapping the eigen vectors back with Q
       	RealMatrix u = q.multiply(vSort);
       	
       	//Selecting the important dimensions
       	RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
       	this.sketch.setUReducedDimension(uReducedDimension);
       	
       	//First ell columns of U
       	RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);
       	
       	//Shrinking the first ell eigen values by the ell-th one
       	double[] singularValues_Ell = new double[ell];
       	for(int i = 0; i < ell; i++)
       	{
       		// Eigenvalues are already squares, so sqrt(lambda_i - lambda_ell) matches the singular
       		// value form in sketchUpdate; e.g. [25, 9, 4] with ell 3 give [4.58, 2.24, 0].
       		singularValues_Ell[i] = Math.sqrt(sortedList.get(i) - sortedList.get(ell - 1));
       	}
       	
       	DiagonalMatrix s_Ell = new DiagonalMatrix(singularValues_Ell);
       	
       	//New sketch is U_ell * S_ell
       	randomizedSketchUpdateMatrix = s_Ell.preMultiply(u_Ell);
       	
       	this.sketch.setRandomizedSketchUpdateMatrix(randomizedSketchUpdateMatrix);
	}
	
	//Appending current points to the sketch matrix to try updating it appropriately
	private RealMatrix frameSketch(RealMatrix pastSketch, RealMatrix currentPoints, int featureSpace, int ell)
	{
		// With no past sketch the new columns are copied as they are; otherwise each row is the
		// past row followed by the new row, e.g. a 9 by 3 sketch and 5 new columns give 9 by 8.
		// The width assumes the past sketch has exactly ell columns, which both update methods
		// store.
		RealMatrix currentSketch = null;
		
		if(pastSketch == null)
		{
			currentSketch = currentPoints.copy();
		}
		else
		{
			currentSketch = MatrixUtils.createRealMatrix(featureSpace, currentPoints.getColumnDimension() + ell);
			// getSubMatrix over the full range yields a copy, so the stored sketch is not changed
			// here.
			RealMatrix pastMatrix = pastSketch.getSubMatrix(0, pastSketch.getRowDimension() - 1, 0, pastSketch.getColumnDimension() - 1); 
			RealVector vector;
			
       		for(int eachRow = 0; eachRow < pastMatrix.getRowDimension(); eachRow++)
       		{
       			vector = pastMatrix.getRowVector(eachRow);
				vector = vector.append(currentPoints.getRowVector(eachRow));
				currentSketch.setRowVector(eachRow, vector);
       		}
		}
		
		return currentSketch;
	}
	
	//Calculating (I - UU_T) applied to the new points and returning the same
	private RealMatrix projection(RealMatrix normalizedNewPoints) throws MLException
	{
		if(this.sketch == null)
    			throw new MLException("Sketch Matrix is null!",null);
		
		// scores is emptied here and refilled by computeScores after the projection.
		this.scores = new ArrayList<>(); 
    		int featureSpace = this.sketch.getNoOfFeatures();
       	RealMatrix identityMatrix = MatrixUtils.createRealIdentityMatrix(featureSpace);
       	RealMatrix uReducedDimension = this.sketch.getUReducedDimension();
       	
       	try
       	{
       		// The basis columns are orthonormal, so U U^T projects onto their span and (I - U U^T)
       		// x is the part of x the basis cannot explain; the points' row count must equal the
       		// feature count, otherwise the MLException below is thrown.
       		RealMatrix product = uReducedDimension.multiply(uReducedDimension.transpose());
           	RealMatrix identityProductDiff = identityMatrix.subtract(product);
           	RealMatrix projection = identityProductDiff.multiply(normalizedNewPoints);
           	
           	return projection;
       	}
       	catch(DimensionMismatchException dMException)
       	{
       		throw new MLException("Incompatible data dimensions", dMException);
       	}
	}
	
	/**
	 * Advances the stored count, mean and sample variance one score at a time, then sets the
	 * custom threshold to mean plus one standard deviation. E.g. size 2, mean 1 and variance 2
	 * (scores 0 and 2) with new score 4 give size 3, mean 2 and variance (1 * 2 + 2 * 3) / 2 = 4,
	 * the sample variance of 0, 2 and 4.
	 */
	private void updateThreshold(List<Double> scores)
	{
		double previousSize = this.sketch.getCurrentSize();
		double previousMean = this.sketch.getCurrentMean();
		double previousVariance = this.sketch.getCurrentVariance();
		
		double currentSize = previousSize;
		double currentMean = 0.0;
		double currentVariance = 0.0;
		double newPoint = 0.0;
		
		for(int i = 0; i < scores.size(); i++)
		{
			newPoint = scores.get(i);
			currentSize = currentSize + 1; 
			
			currentMean = (previousMean * previousSize + newPoint)/currentSize;
			
			currentVariance = ((currentSize - 2) * previousVariance + (newPoint - currentMean) * 
					(newPoint - previousMean))/(currentSize - 1);
			
			previousSize = currentSize;
			previousMean = currentMean;
			previousVariance = currentVariance;
		}
		
		double currentThreshold = currentMean + Math.sqrt(currentVariance);
		
		this.sketch.setCurrentSize(currentSize);
		this.sketch.setCurrentMean(currentMean);
		this.sketch.setCurrentVariance(currentVariance);
		this.sketch.setCurrentCustomThreshold(currentThreshold);
	}
	
	//Finding the anomalous scores
	private void computeScores(RealMatrix projection)
	{
		//Column wise tabulation of the projection matrix to find the anomaly scores
		this.scores = IntStream.range(0,projection.getColumnDimension()).
				mapToObj(projection::getColumnVector).
				mapToDouble(RealVector::getNorm).
				map(score -> {
								// A NaN norm is scored 0.0, so that column is never above a
								// positive threshold.
								if(Double.isNaN(score))
									score = 0.0;
								
								return score;
							}
					).
				boxed().collect(Collectors.toList());
	}
	
	//Finding the precision scale
	private int precisionScale(RealVector vector)
	{
		// Works on a copy passed in by detect, because mapToSelf changes the vector.
		vector.mapToSelf(Math::abs);
		BigDecimal maxValue = new BigDecimal(vector.getMaxValue(), MathContext.UNLIMITED);
		// Gives the decimal place of the leading digit of the largest absolute entry: 0.375 has
		// scale 3 and precision 3, giving 1; 12.5 gives 1 - 3 + 1 = -1, which rounds to tens. The
		// BigDecimal holds the double's exact binary value.
		return maxValue.scale() - maxValue.precision() + 1;
	}
	
	private void preNormalize(RealMatrix matrix, double[] scalingRanges)
	{
		// Divides each feature row in place by its training maximum; rows with a 0 range are left
		// unchanged.
		for(int eachRow = 0; eachRow < this.sketch.getNoOfFeatures(); eachRow++)
		{
			if(scalingRanges[eachRow] != 0.0)
				matrix.setRowVector(eachRow, matrix.getRowVector(eachRow).mapDivideToSelf(scalingRanges[eachRow]));
		}
	}
	
	//Transforming the test data sets to find their relative distribution....that is, X norm
	private RealMatrix normalize(RealMatrix matrix)
	{
		//Column wise normalization
		for(int eachColumn = 0; eachColumn < matrix.getColumnDimension(); eachColumn++)
		{
			// Each column is divided by its Euclidean norm in place, e.g. [3, 4] becomes [0.6,
			// 0.8]; an all-zero column stays zero, and the same matrix is returned.
			RealVector vector = matrix.getColumnVector(eachColumn);
			double norm = vector.getNorm();
			double val = 0;
			
			if (norm != 0.0)
			{
				for(int eachFeature = 0; eachFeature < this.sketch.getNoOfFeatures(); eachFeature++)
				{
					val = matrix.getEntry(eachFeature, eachColumn)/norm;
					matrix.setEntry(eachFeature, eachColumn, val);
				}
			}
		}
		
		return matrix;
	}
	
	//Framing look up which will contain the training points after splitting them into day wise time series slots 
	private void frameLookUp(RealMatrix trainingPoints) throws MLException
	{
		// Needs at least 168 columns, seven blocks of 24. The last 24 go to day 7 and each earlier
		// block to the day before, so with 200 columns day 7 gets 176 to 199, day 1 gets 32 to 55,
		// and earlier columns are unused. Keys follow Calendar's 1 to 7 numbering, but blocks are
		// assigned by position, not by real dates.
		int reverseIndex = trainingPoints.getColumnDimension();
		
		if(reverseIndex < MIN_TRAIN_POINTS)
			throw new MLException("Insufficient training data",null);
		
		
		HashMap<Integer,HashMap<Integer,ArrayList<Double>>> lookUp = new HashMap<>();
		HashMap<Integer, ArrayList<Double>> featureWiseLookUp = null;
		int featureSpace = trainingPoints.getRowDimension();
		double[] dailyLookUp = null;
		
		//Mapping each day's last points of every feature, from the end backwards, to the corresponding day of the week
		for(int dayOfWeek = 7; dayOfWeek > 0; dayOfWeek--)
		{
			featureWiseLookUp = new HashMap<>();
			
			for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++)
			{
				dailyLookUp = Arrays.copyOfRange(trainingPoints.getRow(eachFeature), reverseIndex - MIN_SEASON, reverseIndex);
				featureWiseLookUp.put(eachFeature,new ArrayList<>(DoubleStream.of(dailyLookUp).boxed().collect(Collectors.toList())));
			}
			//Setting the reverse index for next cycle
			reverseIndex = reverseIndex - MIN_SEASON;
			lookUp.put(dayOfWeek, featureWiseLookUp);
		}
		
		this.sketch.setLookUp(lookUp);
	}
	
	//Refreshing the look up with current normal data points
	private void updateLookUp(RealMatrix currentPoints, List<Integer> normalIndices, CurrentTime currentTime) throws MLException
	{
		// Adds one raw value per feature from a single random normal column, at most once per
		// hour: nothing happens while the hour matches the stored currentHour. When the stored
		// hour is 0, each grown list then loses its 48 oldest entries, or none if it holds fewer
		// than 48.
		int weekDay = currentTime.getDayOFWeek();
		int hourOfDay = currentTime.getHourOfDay();
		int featureSpace = this.sketch.getNoOfFeatures();
       	int currentHour = this.sketch.getCurrentHour();
       	int dailyCleanWindow = DAY_CLEAN_WINDOW;
       	
       	/*Retrieving the index of a normal point to be randomly picked up from among all the normal indices 
       	 * (also the same to be used for retrieving its corresponding elements in every feature)
       	 */
       	int normalSampleIndex = normalIndices.get((int) Math.floor(Math.random() * normalIndices.size()));
       	
       	HashMap<Integer, HashMap<Integer,ArrayList<Double>>> previousPoints = this.sketch.getLookUp();
       	HashMap<Integer, ArrayList<Double>> currentDayPoints = previousPoints.get(weekDay);
       	
       	if(hourOfDay != currentHour)
       	{
       		for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++)
       		{
       			if(Utils.hasValue(currentDayPoints.get(eachFeature)))
       			{
       				currentDayPoints.get(eachFeature).add(currentPoints.getEntry(eachFeature, normalSampleIndex));
	       	       		
	       			if(currentHour == 0)
	       			{
	       				ArrayList<Double> weekDaySplit = new ArrayList<>(currentDayPoints.get(eachFeature));
		       			if(weekDaySplit.size() < dailyCleanWindow)
		       				dailyCleanWindow = 0;
		       			
	       				currentDayPoints.put(eachFeature, new ArrayList<>(weekDaySplit.subList(dailyCleanWindow, weekDaySplit.size())));
	       			}
       			}
       		}
       		
       		// Storing the hour blocks further additions until the hour changes.
       		this.sketch.setCurrentHour(hourOfDay);
	       	previousPoints.put(weekDay, currentDayPoints);
       	}
	}
	
	/**
	 * Puts one random column's raw values into the weekday lists at the hour position, offset by
	 * 24 once more than 24 values are stored: 30 stored and hour 5 give position 29, and 24 stored
	 * and hour 23 give 23. List.add with an index inserts and shifts later entries, so each list
	 * grows by one. Feature 0's list size decides the position for all features.
	 */
	private void addToLookUp(RealMatrix updatePoints, CurrentTime timestamp) throws MLException
	{
		int addPointIndex = (int) Math.floor(Math.random() * updatePoints.getColumnDimension());
		HashMap<Integer,ArrayList<Double>> weekDayLookUp = this.sketch.getLookUp().get(timestamp.getDayOFWeek());
		
		//Points collected so far on the look up for this day
		int lookUpPointsCollected  = weekDayLookUp.get(0).size();
		int replaceAtIndex = timestamp.getHourOfDay();
		
		if(lookUpPointsCollected > MIN_SEASON)
			replaceAtIndex += MIN_SEASON;
		
		// A position at or past the end is rejected, e.g. 20 stored values and hour 21.
		if(replaceAtIndex >= lookUpPointsCollected)
			throw new MLException("Inappropriate update timestamp",null);
			
		for(int eachFeature = 0; eachFeature < this.sketch.getNoOfFeatures(); eachFeature++)
		{
			weekDayLookUp.get(eachFeature).add(replaceAtIndex, updatePoints.getEntry(eachFeature, addPointIndex));
		}
	}
	
	/**
	 * Replaces the given weekday's lookup with every value of each pastWeek row and creates the
	 * lookup when none exists; the row count must equal the feature count.
	 */
	private void populateDay(int dayOfWeek, RealMatrix pastWeek) throws MLException
	{
		int featureSpace = this.sketch.getNoOfFeatures();
		
		if(pastWeek.getRowDimension() != featureSpace)
			throw new MLException("Dimension mismatch in feature space",null);
		
		HashMap<Integer, ArrayList<Double>> featureWiseLookUp = new HashMap<>();
		ArrayList<Double> points = null;
		
		for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++)
		{
			points = new ArrayList<>(DoubleStream.of(pastWeek.getRow(eachFeature)).boxed().collect(Collectors.toList()));
			featureWiseLookUp.put(eachFeature,points);
		}
		
		HashMap<Integer, HashMap<Integer,ArrayList<Double>>> lookUp ;
		
		if(this.sketch.getLookUp() == null)
			lookUp = new HashMap<>();
		else
			lookUp = this.sketch.getLookUp();
		
		lookUp.put(dayOfWeek, featureWiseLookUp);
		this.sketch.setLookUp(lookUp);
	}
	
	//Updating the upper bound for each feature in the data set
	private double[] updateScalingRanges(RealMatrix updatePoints)
	{
		// Raises each stored range to the new row maximum where that is larger and writes the same
		// array back, e.g. ranges [10, 5] and row maxima [8, 7] give [10, 7].
		double[] scalingRanges = this.sketch.getScalingRanges();
		double currentMaxValue = 0.0;
		
		for(int eachRow = 0; eachRow < this.sketch.getNoOfFeatures(); eachRow++)
		{
			currentMaxValue = updatePoints.getRowVector(eachRow).getMaxValue();
			
			if(scalingRanges[eachRow] < currentMaxValue)
			{
				scalingRanges[eachRow] = currentMaxValue;
			}
		}
		
		this.sketch.setScalingRanges(scalingRanges);
		
		return scalingRanges;
	}
	
	private void updateScalingRangesWithNormalPoints(RealMatrix currentPoints)
	{
		// Raises each feature's range to the largest value in columns 0 to normalIndices.size() -
		// 1 of currentPoints; the array from the sketch is changed in place before being set back.
		int normalPoints = this.normalIndices.size();
		double[] scalingRanges = this.sketch.getScalingRanges();
		
		for(int eachFeature = 0; eachFeature < this.sketch.getNoOfFeatures(); eachFeature++)
		{
			for(int eachNormalIndex = 0; eachNormalIndex < normalPoints; eachNormalIndex++)
			{
				if(scalingRanges[eachFeature] < currentPoints.getEntry(eachFeature, eachNormalIndex))
				{
					scalingRanges[eachFeature] = currentPoints.getEntry(eachFeature, eachNormalIndex);
				}
			}
		}
		
		this.sketch.setScalingRanges(scalingRanges);
	}
	
	/**
	 * Holds a day of week in Calendar numbering (1 to 7) and an hour (0 to 23) in the JVM default
	 * time zone, used as lookup keys and hour markers.
	 */
	class CurrentTime
	{
		private int dayOfWeek;
		private int hourOfDay;
		
        public CurrentTime()
        {
        		this.dayOfWeek = -1;
        		this.hourOfDay = -1;
            Calendar currentTime = Calendar.getInstance(TimeZone.getDefault());
            this.dayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK);
            this.hourOfDay = currentTime.get(Calendar.HOUR_OF_DAY);
        }
        
        public CurrentTime(long timestamp)
        {
        		this.dayOfWeek = -1;
        		this.hourOfDay = -1;
        		
            Calendar currentTime = Calendar.getInstance(TimeZone.getDefault());
            // The timestamp is taken as seconds since the epoch, hence the factor of 1000.
            currentTime.setTimeInMillis(timestamp * 1000);
            this.dayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK);
            this.hourOfDay = currentTime.get(Calendar.HOUR_OF_DAY);
        }
        
        public int getDayOFWeek() throws MLException
        {
            if(this.dayOfWeek == -1)
            		throw new MLException("Could not get current time instance.",null);
            
            return this.dayOfWeek;
        }

        public int getHourOfDay() throws MLException
        {
            if(this.hourOfDay == -1)
            		throw new MLException("Could not get current time instance.",null);
            
            return this.hourOfDay;
        }
    }
	
}
