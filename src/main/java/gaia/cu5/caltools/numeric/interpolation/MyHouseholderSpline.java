/*
 * Extends the inherited one-dimensional Householder spline so that its fit can be merged with
 * another exported Householder solution. Once addSolution has merged, the coefficient and value
 * methods read from the merger. The solution export, standard deviation and square-root covariance
 * still come from the inherited solver.
 */
package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.interpolation.HouseholderSpline;
import gaia.cu1.tools.numeric.leastsquares.HouseholderCommonLeastSquares;
import gaia.cu1.tools.numeric.leastsquares.HouseholderMerger;
import gaia.cu1.tools.numeric.leastsquares.HouseholderMergerImpl;

public class MyHouseholderSpline extends HouseholderSpline {

    private final int nPar;

    private HouseholderMerger hhm;

    private final int obsMax;
    private final int splineOrder;

    public MyHouseholderSpline( int obsMax, double[] knots, int splineOrder ) {
        super( obsMax, knots, splineOrder );
        // One parameter per basis function: order + 1 + knot count, for example 3 + 1 + 5 = 9.
        nPar = splineOrder + 1 + knots.length;

        this.obsMax = obsMax;
        this.splineOrder = splineOrder;

        hhm = null;
    }

    /**
     * Row 0 holds the parameters and row 1 their errors, taken from the merger when one exists and
     * otherwise from the inherited solver.
     */
    public double[][] getCoefficients() {

        double[] pars = new double[nPar];
        double[] errs = new double[nPar];

        double[][] result = new double[2][nPar];

        if( hhm == null ) {
            ls.getSolution( pars, errs );
        } else {
            pars = hhm.getParameters();
            errs = hhm.getParameterErrors();
        }

        for( int i = 0; i < nPar; ++i ) {
            result[0][i] = pars[i];
            result[1][i] = errs[i];
        }
        return result;
    }

    /**
     * Returns this spline's own exported solution from before merging; passing null leaves any
     * earlier merger in place.
     */
    public HouseholderSolution addSolution( HouseholderSolution copySolutions ) {

        extractSolution();
        HouseholderSolution currentSolution = ls.exportSolution();
        if( copySolutions != null ) {
            hhm = new HouseholderMergerImpl( obsMax, currentSolution );
            hhm.addSolutions( new HouseholderSolution[] { copySolutions } );
            hhm.solve();
        }

        return currentSolution;
    }

    @Override
    public double getValue(double x) throws GaiaInvalidDataException {
        double value;
        if( hhm == null ) {
            value = super.getValue( x );
        } else {
            // Evaluates the basis functions at x and dots them with the merged parameters.
            double[] spCoeffs = spline.getSplineCoef( x, 0 );
            final double[] params = hhm.getParameters();

            value = HouseholderCommonLeastSquares.dotQuick( spCoeffs, params );
        }

        return value;
    }

    public HouseholderSolution getHouseholderSolution() {
        return ls.exportSolution();
    }

    public double getStd() {
        return ls.getStd();
    }

    public double[][] getSqrtCovar() {
        return ls.getSqrtCov().clone();
    }

}
