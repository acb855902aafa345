/*
 * Fits a tensor-product spline surface f(x, y) to weighted samples by linear least squares and
 * evaluates the fitted surface. The inherited setBisplineCoeffs turns each sample into a row of
 * basis products, which goes to either a Householder or an SVD solver chosen once at construction.
 * Only that solver is created, so the other solver field stays null. Solving is lazy: setSample
 * clears isSolved, and the first evaluator or statistics getter called afterwards runs solve,
 * whose result is reused until more samples arrive.
 */
package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;
import gaia.cu5.caltools.numeric.leastsquares.SvdLeastSquares;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bispline fitted to a sample of points by least squares, using either a
 * Householder or an SVD solver.
 */
public class LeastSquaresBispline extends Bispline implements
        InterpolatorTwoD {

    /**
     * Selects which least-squares backend receives the observations; the choice is fixed for the
     * life of the object.
     */
    public enum Solver {
        SVD,
        Householder
    }

    private static Logger logger = LoggerFactory.getLogger( LeastSquaresBispline.class );

    protected HouseholderLeastSquares hls;
    protected SvdLeastSquares svdls;

    /**
     * Set by solve and cleared by setSample, so each accessor that needs the solution checks it
     * and solves only when new data has arrived.
     */
    private boolean isSolved = false;
    
    private final Solver solver;

    private double xLow, xHigh, yLow, yHigh;
    private int nSolveMax = 65536;
    private final int nPar;
    private double sd;

    private static final double yNorm = 1, xZpt = 0, xNorm = 1, yZpt = 0;

    /**
     * Becomes true after the first setSample; getValue throws IllegalStateException until then.
     */
    private boolean modelDefined = false;

    public LeastSquaresBispline( int nObsMax, double[] xKnots, double[] yKnots, int xSplineOrder, int ySplineOrder ) {
        this(nObsMax, xKnots, yKnots, xSplineOrder, ySplineOrder, Solver.Householder);
    }
    
    public LeastSquaresBispline( int nObsMax, double[] xKnots, double[] yKnots, int xSplineOrder, int ySplineOrder, Solver requiredSolver ) {
        super( xKnots, yKnots, xSplineOrder, ySplineOrder );
        
        solver = requiredSolver;

        
        xLow = Double.MAX_VALUE;
        xHigh = Double.NEGATIVE_INFINITY;
        yLow = Double.MAX_VALUE;
        yHigh = Double.NEGATIVE_INFINITY;
        
        // One parameter per pair of x and y basis functions, each axis having order + 1 + knot
        // count functions; for example, cubic splines with four knots on each axis give 8 * 8 = 64
        // parameters.
        nPar = (xSplineOrder + 1 + xKnots.length) * 
               (ySplineOrder + 1 + yKnots.length);

        if( solver == Solver.Householder ) {
                int nMax = Math.min( nSolveMax, nObsMax );
                hls = new HouseholderLeastSquares( nMax, nPar );
        } else if( solver == Solver.SVD ) {
                svdls = new SvdLeastSquares(nPar);
        }

        logger.trace("new instance with solver = " + requiredSolver.toString());
    }


    @Override
    public double getValue( double xp, double yp) throws GaiaInvalidDataException {
    		
            if (!modelDefined) {
                throw new IllegalStateException( "The sampled function has not been defined yet." );
            }

            return getF(yNorm*(xp+xZpt), yNorm*(yp+yZpt));
    }

    @Override
    public double[] getValues(double[] x, double[] y) {
            // Evaluates point by point with x and y taken pairwise, so y must be at least as long
            // as x; a point whose evaluation throws GaiaInvalidDataException yields 0.0 instead of
            // aborting the whole batch.
            double[] out = new double[x.length];
            for (int i = 0; i < x.length; i++) {
                try {
                    out[i] = this.getValue(x[i], y[i]);
                } catch (GaiaInvalidDataException e) {
                    out[i] = 0.0;
                }
            }
            return out;
    }

    /** 
     * Sets the sample of data points to be interpolated. 
     * 
     * @param x the independent variable values.
     * @param y the independent variable values.
     * @param f the function values.
     * @param w the function weights.
     */
    @Override
    public void setSample(double[] x, double[] y, double[] f, double[] w) {

        for (int i = 0; i < x.length; i++) {

            double xValue = (x[i]-xZpt)/xNorm;
            double yValue = (y[i]-yZpt)/yNorm;
            // Weights are inverse variances, so the error passed to the solver is 1/sqrt(w); for
            // instance w = 4 gives an error of 0.5.
            double err = Math.sqrt(1/w[i]);

            xLow  = Math.min(xLow,  xValue);
            xHigh = Math.max(xHigh, xValue);
            yLow  = Math.min(yLow,  yValue);
            yHigh = Math.max(yHigh, yValue);

            // Fills the inherited bisplineCoeffsArray with the basis products at this sample,
            // which form one design-matrix row for the solver.
            this.setBisplineCoeffs(xValue, yValue, 0, 0);
            if( solver == Solver.Householder ) { 
                hls.inputObs(super.bisplineCoeffsArray, f[i], err);
            } else if( solver == Solver.SVD ) {
                svdls.inputObs(super.bisplineCoeffsArray, f[i], err);
            }
        }
        // Samples are accumulated into the solver and are not reset; calling setSample again after
        // a solve marks the model as unsolved so the next evaluation re-solves.
        isSolved = false;
        modelDefined = true;
    }

    private double getF(double x, double y) {
            return interpolation(x, y, 0);
    }


    /**
     * Solves on demand, then dots the basis products at (x, y) with the solved parameters; order
     * is the derivative order on both axes, and getF passes 0 for the plain value.
     */
    private double interpolation( final double x, final double y, final int order ) {
     
        if (!isSolved) {
                solve();
        }

        this.setBisplineCoeffs(x, y, order, order);

        double result = 0;

        if( solver == Solver.Householder ) {
                result = hls.applySolution(super.bisplineCoeffsArray);
        } else if( solver == Solver.SVD ) {
                result = svdls.applySolution(super.bisplineCoeffsArray);
        }

        return result;
    }

    public void solve() {
        if (!isSolved) {
            if( solver == Solver.Householder ) {
                hls.solve();
                sd = hls.getStd();
            } else if( solver == Solver.SVD ) {
                svdls.solve();
                // svdls gives no error estimate, leave it NaN
                sd = Double.NaN; 
            }
            isSolved = true;
        }
    }

    /**
     * The solver writes the parameters into x and their errors into e; the return value is the
     * Householder fit standard deviation, or NaN with SVD.
     */
    public double setFittedParameters( final double[] x, final double[] e ) {

        if (!isSolved) {
            solve();
        }
        if( solver == Solver.Householder ) {
                sd = hls.getSolution(x, e);
        } 
        else if( solver == Solver.SVD ) {
                sd = Double.NaN;
                svdls.getSolution(x, e);
        }

        return sd;
    }
    
    public void setNSolveMax(final int n) {
            nSolveMax = n;
    }
    
    /**
     * Only the SVD solver provides a full covariance here; with Householder this returns null.
     */
    public double[][] getCovar() {
            double[][] covar = null;
            if( solver == Solver.SVD ) {
                    if( !isSolved ) {
                            solve();
                    }
                    covar = svdls.getCovariance();
            }
            return covar;
    }

    /**
     * Counterpart of getCovar for the Householder solver, returning its square-root covariance;
     * with SVD this returns null.
     */
    public double[][] getSqrtCovar() {
            double[][] covar = null;
            if( solver == Solver.Householder ) {
                    if( !isSolved ) {
                            solve();
                    }
                    covar = hls.getSqrtCov();
            }
            return covar;
    }

    public HouseholderSolution getHouseholderSolution() {
        if (!isSolved) {
            solve();
        }
        return hls.exportSolution();
    }

    public double getStd() {
            if (!isSolved) {
                    solve();
            }
            return sd;
    }

    public double getChiSq() {
            if (!isSolved) {
                    solve();
            }
            return hls.getChi2();
    }

    public int getDoF() {
            if (!isSolved) {
                    solve();
            }
            return hls.getNumOfDegOfFreedom();
    }

    public int getNPar() {
            return nPar;
    }
}
