package gaia.cu5.caltools.elsf.slc.util;

import Jama.LUDecomposition;
import Jama.Matrix;

import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Arrays;

/**
 * Assorted linear algebra utilities. 
 */
public final class LinearAlgebraUtil {

    private LinearAlgebraUtil() {
    }

    /**
     * Solves an overdetermined linear least squares system A . x = b for x using
     * Jama, in a sigma clipping loop until neither new rejections nor new
     * inliers occur in a clipping iteration or until max iterations are
     * reached, computes the parameter covariance if required, and returns the
     * chi squared. The chi squared is normalised per degree of freedom.
     * 
     * @param a array defining system a
     * @param b array defining vector b
     * @param std standard deviation of values in vector b
     * @param outliers membership vector for rejected (true) and pass (false)
     *            data points
     * @param sol the solution of the least squares fit containing the measured
     *            parameters
     * @param model model of data points
     * @param covar array for the parameter covariance OR null to skip
     *            computation of covariance
     * @param provideInvCov if true covariance array content contains matrix
     *            ATA, so that inversion of the array yields the covariance of
     *            the fitted parameters; the inversion is the responsibility of
     *            the caller. If false covariance array content contains the
     *            covariance matrix (i.e. inverse of ATA). Ignored if covariance
     *            array is null.
     * @param clip clipping threshold in multiples of sigmas
     * @param maxIter maximum number of clipping iterations
     * @return normalised chi-squared value
     */
    public static double solveLlsqOutliers( double[][] a, double[] b, double[] std, boolean[] outliers,
                    double[] sol, double[] model, double[][] covar, boolean provideInvCov, double clip, int maxIter ) {

        int nData = b.length;
        int nPar = a[0].length;
       
        Arrays.fill( outliers, false );
        Matrix aMat = null;
        double redChiSq = 0;

        int nIter = 0;
        int newInliers, newOutliers;
        boolean converged = false;

        // initial iteration to solve system, populate model, and compute chi2
        // subsequent iterations to detect new outliers and return to inliers
        while ( nIter++ < maxIter && !converged ) {
        	
		    int[] inlierIdxs = ArrayUtil.getIndices( outliers, false );
		    int nInliers = inlierIdxs.length;

            // A square or underdetermined system has no least squares solution, so the fit stops
            // once clipping leaves fewer inliers than parameters.
            if ( nInliers < nPar ) {
                 throw new RuntimeException(
                     "Insufficient inliers! No solution possible. nData = " + nData + "; nInliers = " + nInliers + "; nPar = " + nPar );
            }
            
            double[][] aArray = new double[nInliers][nPar];
	        double[] bArray = new double[nInliers];

            for ( int i = 0; i < inlierIdxs.length; i++ ) {

                // Rows are weighted by 1/std, which turns the solve into a weighted least squares
                // fit; a std of zero would give infinite weights.
                double w = 1.d / std[inlierIdxs[i]];
                bArray[i] = b[inlierIdxs[i]] * w;
                for ( int j = 0; j < nPar; j++ ) {
                    aArray[i][j] = a[inlierIdxs[i]][j] * w;
                }
            }

            aMat = new Matrix( aArray );
            Matrix bMat = new Matrix( bArray, bArray.length );
            // For a non-square matrix, Jama's solve returns the least squares solution through QR.
            Matrix xhat = aMat.solve( bMat );

            // get parameter values
            for ( int j = 0; j < nPar; j++ ) {
                sol[j] = xhat.get( j, 0 );
            }

            // populate model
            for ( int i = 0; i < nData; i++ ) {

                model[i] = 0;
                for ( int j = 0; j < nPar; j++ ) {
                    model[i] += a[i][j] * sol[j];
                }
            }

            // compute chi2 of inliers
            double chiSq = 0;
            for ( int i = 0; i < inlierIdxs.length; i++ ) {

                int idx = inlierIdxs[i];
                double sigmas = Math.abs( ( model[idx] - b[idx] ) / std[idx] );
                chiSq += sigmas * sigmas;
            }

            int dof = nInliers - nPar;
            // no degrees of freedom left: report zero
            redChiSq = ( nInliers == nPar ) ? 0 : chiSq / dof;

            // On the last allowed iteration the loop exits before reclassifying, so the returned
            // solution and outliers match each other.
            if ( nIter == maxIter ) {
                break;
            }
            
            // compute median absolute deviation
            double[] absDev = new double[nInliers];

            for ( int i = 0; i < inlierIdxs.length; i++ ) {
                absDev[i] = Math.abs( model[inlierIdxs[i]] - b[inlierIdxs[i]] );
            }
            // 1.48 scales the median absolute deviation to a Gaussian sigma equivalent.
            double mad = 1.48 * CtSimpleStatistics.getMedian( absDev );

            // in this latest fit detect ill-behaving points
            newInliers = 0;
            newOutliers = 0;

            for ( int i = 0; i < nData; i++ ) {

                // Each point's clip scale combines the spread of the fit with its own error in
                // quadrature.
                double scaledSigma = Math.sqrt( mad * mad + std[i] * std[i] );
                double sigmasClip = Math.abs( ( model[i] - b[i] ) / scaledSigma );
                
                if ( !outliers[i] ) {
                    if ( sigmasClip > clip ) {
                        outliers[i] = true;
                        newOutliers++;
                    }
                } else {
                    // A point exactly at the threshold keeps its current state in both directions.
                    if ( sigmasClip < clip ) {
                        outliers[i] = false;
                        newInliers++;
                    }
                }
            }
        
            converged = newOutliers == 0 && newInliers == 0;
        }
        
        if ( covar != null ) {

            // aMat holds the whitened inlier rows from the final fit, so ATA already includes the
            // weights.
            Matrix aTa = aMat.transpose().times( aMat );

            if ( provideInvCov ) {

                for ( int i = 0; i < nPar; i++ ) {
                    for ( int j = 0; j < nPar; j++ ) {
                        covar[i][j] = aTa.get( i, j );
                    }
                }
            } else { // compute covariance

                LUDecomposition lu = new LUDecomposition( aTa );
                if ( !lu.isNonsingular() ) {
                    throw new RuntimeException( "Encountered singular ATA matrix! Cannot compute parameter covariance!" );
                }

                Matrix xCovMat = lu.solve( Matrix.identity( nPar, nPar ) );

                for ( int i = 0; i < nPar; i++ ) {
                    for ( int j = 0; j < nPar; j++ ) {
                        covar[i][j] = xCovMat.get( i, j );
                    }
                }
            }
        }

        return redChiSq;
    }
    
}
