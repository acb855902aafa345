package gaia.cu5.caltools.elsf.algo;

import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.ComponentAmplitudeSolutionImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.util.FloatPacker;

/**
 * Abstract base class of all Optimal Correction algorithms.
 * These perform a fit of the differential LSF which is the difference
 * between data and model and thus needs of course the specification
 * of a model to work with.
 */
public abstract class OptCorAlgo {

    /**
     * Start of the time range in OBMT nanoseconds; it is stored here and read by the concrete
     * algorithm classes.
     */
    protected long startObmtNs;
    protected long endObmtNs;
    protected CalibrationUnit calUnit;
    /**
     * The ids are kept in the same order as the input solutions, and that order also sets the
     * layout of the flat coefficient array.
     */
    protected short[] enabledComponentIds;
    
    protected CalibrationName calibrationName;
    /**
     * Taken from the first solution only, so every component is assumed to share the same
     * dimension ranges.
     */
    protected double[][] dimensionRanges;
    
    /**
     * Indexed as [component][dimension][knot].
     */
    protected double[][][] multiDimSplineKnotsSet;
    protected byte[][] multiDimSplineOrderSet;
    
    protected int numComponents;
    /**
     * Total number of coefficients across all components; it is only valid after setNPar has run.
     */
    protected int nPar;

    /** Runs the fit on the data set before. */
    public abstract void invoke() throws GaiaException;
    
    
    public void setStartTime(final long startTime) {
        this.startObmtNs = startTime;
    }
    
    public void setEndTime(final long endTime) {
        this.endObmtNs = endTime;
    }
    
    public void setCalibrationUnit(final CalibrationUnit calUnit) {
        this.calUnit = calUnit;
    }
    
    public void setCalibrationName(final CalibrationName calibrationName) {
        this.calibrationName = calibrationName;
    }

    /**
     * Takes a set of ComponentAmplitudeSolutions that specify the LSF model and stores
     * the knots and spline orders for the different components.
     * @param componentAmplitudeSolutions
     */
    protected  void extractSplineInfo(final ComponentAmplitudeSolution[] componentAmplitudeSolutions) {
        // An empty input array fails here with an index exception; calibrationName must also be
        // set first, or the next lines fail on null.
        dimensionRanges = componentAmplitudeSolutions[0].getDimensionRanges();
        
        numComponents = componentAmplitudeSolutions.length;
        enabledComponentIds = new short[numComponents];
        final int nDims = calibrationName.dimensionNames.length;
        multiDimSplineKnotsSet = new double[numComponents][nDims][];
        multiDimSplineOrderSet = new byte[numComponents][nDims];
        
        for (int enabledComponentIndex = 0; enabledComponentIndex < numComponents; enabledComponentIndex++) {
            final ComponentAmplitudeSolution componentSol = componentAmplitudeSolutions[enabledComponentIndex];
            enabledComponentIds[enabledComponentIndex] = componentSol.getComponentId();
            
            for (int dim = 0; dim < nDims; dim++) {
                // The knot arrays are stored by reference, so the output solutions share them with
                // the input solutions.
                multiDimSplineKnotsSet[enabledComponentIndex][dim] = componentSol.getSplineNodes()[dim]; 
                multiDimSplineOrderSet[enabledComponentIndex][dim] = componentSol.getSplineOrders()[dim];
            }
        }
        
        // find total number of parameters (for a flat array)
        setNPar();
    }
    
    /**
     * The layout rule is that each dimension has order+1+nKnots coefficients, and a component has
     * the product of these over all dimensions. For example, order 3 with 2 knots in each of two
     * dimensions gives 6*6 = 36 coefficients.
     */
    protected void setNPar() {
        final int nDims = calibrationName.dimensionNames.length;
        nPar = 0;
        for (int enabledComponentIndex = 0; enabledComponentIndex < numComponents; enabledComponentIndex++) {
            int numComponentPar = 1; 
            for (int dim = 0; dim < nDims; dim++) {
                final int order = multiDimSplineOrderSet[enabledComponentIndex][dim];
                final int nKnots = multiDimSplineKnotsSet[enabledComponentIndex][dim].length;
                final int nParamThisDim = order + 1 + nKnots;
                
                numComponentPar *= nParamThisDim;
            }
            // The components follow one another in the flat array, so nPar is the sum of the
            // per-component counts.
            nPar += numComponentPar;
        }
    }
    

    /**
     * Takes a flat array of spline coefficients and their errors
     * and converts them into a set of ComponentAmplitudeSolutions
     * 
     * @param fittedSplineCoeffs
     * @param sqrtCov
     * @param std
     * @return the component amplitude solutions
     */
    protected ComponentAmplitudeSolution[] extractSolutions(final double[] fittedSplineCoeffs,
            double[][] sqrtCov, final double std) {
        
        final ComponentAmplitudeSolution[] componentAmplitudeSolutions = new ComponentAmplitudeSolution[numComponents];
        
        final int nDims = calibrationName.dimensionNames.length;
        final String[] dimensionNames = DimensionName.getDimensionNames(calibrationName.dimensionNames); 
        
        // This walks the flat array with the same per-component layout that setNPar uses; the two
        // must match, or the coefficients end up assigned to the wrong components.
        int coeffIndex = 0; // index to keep track of where we are in the flattened list of coefficients
        for (int enabledComponentIndex = 0; enabledComponentIndex < numComponents; enabledComponentIndex++) {
            final short componentId = enabledComponentIds[enabledComponentIndex];
            
            int numComponentPar = 1; // reset for the current component
            for (int dim = 0; dim < nDims; dim++) {
                final int order = multiDimSplineOrderSet[enabledComponentIndex][dim];
                final int nKnots = multiDimSplineKnotsSet[enabledComponentIndex][dim].length;
                final int nParamThisDim = order + 1 + nKnots;
                numComponentPar *= nParamThisDim;
            }
            
            final double[] componentFittedSplineCoeffs = new double[numComponentPar];
            for (int i=0; i < numComponentPar; i++) {
                componentFittedSplineCoeffs[i] = fittedSplineCoeffs[coeffIndex + i]; 
            }
            coeffIndex += numComponentPar;
            
            // create the componentAmplitudeSolution DM that will be output
            final ComponentAmplitudeSolution componentAmplitudeSolution = new ComponentAmplitudeSolutionImpl();
            
            componentAmplitudeSolution.setComponentId(componentId);
            componentAmplitudeSolution.setDimensionNames(dimensionNames);
            componentAmplitudeSolution.setMultiSplineDimension((byte) nDims);
            // Long.MIN_VALUE marks a solution id that has not yet been assigned.
            componentAmplitudeSolution.setSolutionId(Long.MIN_VALUE);

            // The error encoding depends on position: index 0 gets the full square-root
            // covariance, index 1 gets only the background standard deviation, and later
            // components get no errors.
            if (enabledComponentIndex == 0) {
                // first component = window amplitude
                // Store the square root covariance matrix as spline coefficient errors,
                // each row float packed into a double array
                double[][] packed = new double[sqrtCov.length][];
                for (int i=0; i < sqrtCov.length; i++) {
                    float[] unpacked = new float[sqrtCov[i].length];
                    for (int j =0; j < sqrtCov[i].length; j++) {
                        // The values are narrowed to float, which loses precision, and FloatPacker
                        // then stores each row as doubles.
                        unpacked[j] = (float)sqrtCov[i][j];
                    }
                    packed[i] = FloatPacker.pack(unpacked);
                }
                componentAmplitudeSolution.setSplineCoeffErrors(packed);
            }
            else if (enabledComponentIndex == 1) {
                // second component = background value
                // fill in the uncertainty of the calculated background
                componentAmplitudeSolution.setSplineCoeffErrors(new double[][]{{std}});
            }
            else {
                componentAmplitudeSolution.setSplineCoeffErrors(null);
            }
            componentAmplitudeSolution.setSplineCoeffs(new double[][]{componentFittedSplineCoeffs});
            // Knots and orders are shared by reference with this object's state, not copied.
            componentAmplitudeSolution.setSplineNodes(multiDimSplineKnotsSet[enabledComponentIndex]);
            
            componentAmplitudeSolution.setSplineOrders(multiDimSplineOrderSet[enabledComponentIndex]);
            
            componentAmplitudeSolution.setDimensionRanges(dimensionRanges);
            componentAmplitudeSolutions[enabledComponentIndex] = componentAmplitudeSolution;
        }
        
        return componentAmplitudeSolutions;
    }
    
    

}
