package gaia.cu5.caltools.numeric.svd.solver;

import org.apache.commons.math4.legacy.linear.Array2DRowRealMatrix;
import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.commons.math4.legacy.linear.RealVector;
import org.apache.commons.math4.legacy.linear.SingularValueDecomposition;

/**
 * <p>
 * Calculates the solution of an overdetermined linear system as well as
 * the covariance matrix, built using the decomposition of the system matrix as provided by the 
 * {@link SingularValueDecomposition} class.
 * 
 * <p>
 * Singular values whose ratio to the largest singular value does not exceed the
 * tolerance get an inverse of zero.
 * 
 * @see <a href="http://mathworld.wolfram.com/MoorePenroseMatrixInverse.html" >Moore-Penrose
 * inverse (MathWorld)</a>
 */
public class MySingularValueDecompositionSolver {
    
    /** Transpose of the V matrix. */
    private final RealMatrix vt;
    
    /** Inverted singular values (zero where below the tolerance). */
    private final double[] work;
    
    /** Transpose of the U matrix with each row scaled by the inverted singular value. */
    private final double[][] suT;
    
    /** The V matrix. */
    private final RealMatrix v;
    
    /** Default tolerance when calculating the inverse of the singular values.
     *  If a singular value is not larger than the largest singular value times this tolerance
     *  its inverse is set to zero. */    
    private static final double EPS = 1.0e-10;

    /**
     * Calls the solver with a default value for the tolerance (1.0e-10).
     * @param svd SingularValueDecomposition
     */
    public MySingularValueDecompositionSolver(final SingularValueDecomposition svd) {
        this(svd, EPS);
    }

    /**
     * Initialize the decomposition matrix.
     * @param svd the previously factored matrix.
     * @param tolerance minimum value of the, to be inverted, singular values relative to
     * the max singular value.
     */
    public MySingularValueDecompositionSolver(final SingularValueDecomposition svd, final double tolerance) {
        // The U-transpose rows are scaled in place by the inverse singular values, so suT holds
        // Σ⁺Uᵀ and V·suT is the pseudo-inverse.
        this.suT = svd.getUT().getData();
        // The norm is the largest singular value, so the tolerance is relative; for example, with
        // norm 100 and tolerance 1e-10, values at or below 1e-8 get zero.
        final double norm = svd.getNorm();
        final double[] singularValues = svd.getSingularValues();
        this.v = svd.getV();
        this.vt = svd.getVT();
        this.work = new double[singularValues.length];
        for (int i = 0; i < singularValues.length; ++i) {
            final double s = singularValues[i];
            
            // Zeroing rather than inverting small singular values keeps rank-deficient systems
            // finite; this is the Moore-Penrose truncation.
            final double a = ( (Math.abs(s) / norm) > tolerance) ? (1. / s) : 0.;
            final double[] suTi = this.suT[i];
            for (int j = 0; j < suTi.length; j++) {
                suTi[j] *= a;
            }
            // The same inverse values are kept for the covariance, V·diag(1/s)·Vᵀ.
            this.work[i] = a;
        }
    }

    /**
     * Solve the linear equations A &times; X = B.
     * @param b vector
     * @return a vector X that minimizes the two norms of A &times; X - B
     */
    public RealVector solve(final RealVector b) {
        // This builds the full pseudo-inverse on every call; when solving repeatedly, getInverse
        // can be called once and reused.
        return this.getInverse().operate(b);
    }

    /**
     * Solve the linear equations A &times; X = B.
     * @param b matrix
     * @return a matrix X that minimizes the two norms of A &times; X - B
     */
    public RealMatrix solve(final RealMatrix b) {
        return this.getInverse().multiply(b);
    }

    /**
     * Get the inverse (or pseudo-inverse).
     * @return inverse matrix
     */
    public RealMatrix getInverse() {
        // suT is wrapped without copying, so changes to the returned matrix may alter this
        // solver's state.
        return this.v.multiply(new Array2DRowRealMatrix(this.suT, false));
    }
    
    /**
     * 
     * @return covariance matrix, built from the inverted singular values
     * (zero for the ones not larger than the tolerance)
     */
    public RealMatrix getCovariance() {
        // Uses 1/s and not 1/s², so this equals (AᵀA)⁻¹ only if that is what the caller expects
        // from these inverse values.
        return this.v.multiply(MatrixUtils.createRealDiagonalMatrix(this.work).multiply(this.vt));
    }
    
}
