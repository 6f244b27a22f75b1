package com.norvatia.ml.algo.anomalydetection.rpca;

import org.apache.commons.math3.linear.DefaultRealMatrixChangingVisitor;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Robust PCA: splits the grid X into a low-rank part L, a sparse part S and the error E = X - L - S,
 * minimising 0.5 ||E||^2 + lpenalty ||L||_* + spenalty ||S||_1. L and S are found in turn, L by
 * singular-value thresholding and S by soft thresholding, until neither moves.
 */
public class RPCA {
	private static final int MAX_ITERATIONS = 1000;
	private static final double TOLERANCE = 1e-7;

	private RealMatrix lowRankMatrix;
	private RealMatrix sparseMatrix;
	private RealMatrix errorMatrix;

	public RPCA(double[][] data, double lpenalty, double spenalty) {
		RealMatrix x = MatrixUtils.createRealMatrix(data);
		RealMatrix lowRank = x.scalarMultiply(0.0);
		RealMatrix sparse = lowRank.copy();
		double stop = TOLERANCE * x.getFrobeniusNorm();

		for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
			RealMatrix nextLowRank = thresholdSingularValues(x.subtract(sparse), lpenalty);
			RealMatrix nextSparse = softThreshold(x.subtract(nextLowRank), spenalty);
			double change = nextLowRank.subtract(lowRank).getFrobeniusNorm()
					+ nextSparse.subtract(sparse).getFrobeniusNorm();
			lowRank = nextLowRank;
			sparse = nextSparse;
			if (change <= stop) {
				break;
			}
		}

		lowRankMatrix = lowRank;
		sparseMatrix = sparse;
		errorMatrix = x.subtract(lowRank).subtract(sparse);
	}

	/**
	 * Shrinks every singular value by penalty, down to 0.
	 */
	private static RealMatrix thresholdSingularValues(RealMatrix matrix, double penalty) {
		SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
		double[] singularValues = svd.getSingularValues();
		for (int index = 0; index < singularValues.length; index++) {
			singularValues[index] = Math.max(singularValues[index] - penalty, 0.0);
		}
		return svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(singularValues)).multiply(svd.getVT());
	}

	/**
	 * Moves every entry penalty closer to 0, stopping at 0.
	 */
	private static RealMatrix softThreshold(RealMatrix matrix, double penalty) {
		RealMatrix shrunk = matrix.copy();
		shrunk.walkInOptimizedOrder(new DefaultRealMatrixChangingVisitor() {
			@Override
			public double visit(int row, int column, double value) {
				return Math.signum(value) * Math.max(Math.abs(value) - penalty, 0.0);
			}
		});
		return shrunk;
	}

	public RealMatrix getLowRankMatrix() {
		return lowRankMatrix;
	}

	public RealMatrix getSparseMatrix() {
		return sparseMatrix;
	}

	public RealMatrix getErrorMatrix() {
		return errorMatrix;
	}
}
