/*
 * Samples a PSF model built from generalised shapelets and integrates it over the TDI lines of an
 * exposure with Gauss-Legendre quadrature, so that AL and AC smearing are included. The
 * optical-correction amplitudes depend on TDI line, wavenumber and window AC position. The
 * constructor builds the 1D AL and AC shapelet samplers, the alpha weights that tie each 1D (AL,
 * AC) order pair to every basis component, and the quadrature points and weights. setObsKey then
 * fixes, for each quadrature step, the TDI line, the smear offsets dx and dy, and the combined
 * weights beta. The sampling, variance and design-matrix methods evaluate the 1D bases at the
 * smeared positions into the shared caches fi and gj, combine them with those weights, and take a
 * weighted sum over steps, so they all rely on setObsKey having run with a non-null key.
 */
package gaia.cu5.caltools.elsf.algoimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent2D;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.infra.exceptions.GaiaFailure;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrationSet;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.model.Ll088SubsetCore;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;
import gaia.cu5.caltools.elsf.util.NativeAcRateUtil;
import gaia.cu5.caltools.numeric.interpolation.MultipleTrispline;
import gaia.cu5.caltools.numeric.interpolation.Trispline;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math4.legacy.analysis.integration.gauss.GaussIntegrator;
import org.apache.commons.math4.legacy.analysis.integration.gauss.GaussIntegratorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generalised shapelets PSF sampler including the TDI line dependence of the optical corrections. The PSF and its
 * first derivatives are integrated over the TDI lines of the exposure using Gaussian quadrature, including the
 * AL/AC smearing.
 * <p>
 * Signal Level Corrections (SLC) are NOT supported by this implementation.
 */
public class EPSFGeneralisedShapeletsSamplerIncTdiLineDependence implements EPSFSampler {
	
    /** The static logger for all EPSFGeneralisedShapeletsSamplerIncTdiLineDependence instances. */
    protected static Logger logger = LoggerFactory.getLogger(EPSFGeneralisedShapeletsSamplerIncTdiLineDependence.class.getCanonicalName());

    /**
     * Logged when a variance or covariance is requested without amplitude covariance data; the
     * caller then receives an all-zero array of the usual size.
     */
    private static final String PSF_ERRORS = "PSF errors requested but no error information available; PSF errors will be set to zero.";
    
    /** Sampler for the along-scan 1D shapelet bases. */
    protected Ll088SubsetCore alSampler;
    /** Sampler for the across-scan 1D shapelet bases. */
    protected Ll088SubsetCore acSampler;
    /** The along-scan 1D component index for each 2D shapelet component index. */
    int[] al2d1dComponentIndex;
    /** The across-scan 1D component index for each 2D shapelet component index. */
    int[] ac2d1dComponentIndex;
    
    /** Total number of 2D shapelet components: s * s, where s is the number of 1D shapelets */
    int num2dBasisComponents;    
    /** Number of 1D shapelet components. */
    int num1dBasisComponents;
    
    /** Shift by which the mean deriv ALSF is moved to ensure zero-mean and continuity of the signed LSF. */
    private double alShift;
    /** Shift by which the mean deriv ACSF is moved to ensure zero-mean and continuity of the signed LSF. */
    private double acShift;
    
    /** Cache of values of 1d f bases - see prepareCache(). */
    double[][][] fi;
    /** Cache of values of 1d g bases - see prepareCache(). */
    double[][][] gj;
    
    /** Flag indicating whether the parameters are clamped to their valid parameter ranges. */
    private boolean parametersAreClamped;
    /** The clamped observation key (same as original if not clamped). */
    private ElsfObservationKey clampedObsKey;
    
    /** The calibration unit */
    protected CalibrationUnit calUnit;
    /** The native AC rate. */
    protected double nativeAcRate;
    /** The integration time. */
    protected double integrationTime;
    /** The ELSF Calibration Set that contains the optical corrections and various other parts. */
    protected ELSFCalibrationSet elsfCalibrationSet;
    /** Flag indicating whether AL smearing should be fixed at zero for SM window class 1. */
    protected boolean fixZeroAlSmearSmWc1;
    /** Along-scan valid range for smearing parameter. */
    protected int smAlValidRange = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.elsf.algo.EPSFSampler.smAlValidRange");

    /** Total number of components in the generalised shapelets basis. */
    int numGenComponents;
    
    /** The compound shapelets weights of the basis components (NB can be negative). 
     * Indices in order: alpha[basisCompIdx1dAl][basisCompIdx1dAc][basisId]
     */
    private final double[][][] alpha;
    
    /** beta[stepIdx][basisCompIdx1dAl][basisCompIdx1dAc].
     */
    private double[][][] beta;
    
    /** Basis component index for the mean deriv ALSF. */
    int derivMeanAlBasisComponentIndex;
    /** Basis component index for the mean deriv ACSF. */
    int derivMeanAcBasisComponentIndex;
    /** Flag indicating whether null mean deriv ALSF and ACSF should be applied. */
    boolean applyLsfPsfCalibrationConstraints;
    
    /** Flag indicating whether covariance information is present in the optical corrections. */
    boolean containsCovarianceInfo;

    /** Number of Gaussian quadrature points, with their abscissae x and weights w. */
    int numPointsGauss = 9;
    /**
     * Gauss-Legendre abscissae on [-1, 1]; setObsKey maps them onto TDI lines, so x, w and
     * numPointsGauss must always be rebuilt together.
     */
    double[] x;
    /**
     * Gauss-Legendre weights matching x. They sum to 2 over [-1, 1], which is why every integrated
     * result is halved to give an exposure average. The integration loops also rely on their
     * symmetry, w[j] equal to w[n-1-j].
     */
    double[] w;
    
    //--- parameter change-dependent local variables

    /** tdi line positions for Gaussian sample points */
    double[] l;
    /** array x offsets for sample points */
    double[] dx;
    /** array y offsets for sample points */
    double[] dy;
    
    /**
     * Constructs an EPSFGeneralisedShapeletsSamplerIncTdiLineDependence instance for the given calibration set and
     * specified observation parameters. 
     * @param elsfCalibrationSet
     * @param obsKey
     * @param calUnit  
     */
    public EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(ELSFCalibrationSet elsfCalibrationSet, ElsfObservationKey obsKey, CalibrationUnit calUnit) {
        
    	// The two component indices name which basis components are the mean derivative ALSF and
    	// ACSF; setObsKey subtracts their reference amplitudes when the constraint flag is set.
    	derivMeanAlBasisComponentIndex = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.elsf.derivMeanAlBasisComponentIndex");
    	derivMeanAcBasisComponentIndex = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.elsf.derivMeanAcBasisComponentIndex");
    	applyLsfPsfCalibrationConstraints = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints");
    	fixZeroAlSmearSmWc1 = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.elsf.algo.EPSFSampler.fixZeroAlSmearSmWc1");
    	
        this.elsfCalibrationSet =  elsfCalibrationSet;        
        this.calUnit = calUnit;
        
        // Needs calUnit, assigned just above. With no calibration unit the native AC rate and
        // integration time are zero, so both smears computed in setObsKey come out as zero.
        setNativeAcRateIntTime();
                
        // The mean LSF supplies the 1D AL and AC shapelet coefficients used for every basis
        // component; it must be a BasisComponent2D, or the cast fails.
        BasisComponent2D mean = (BasisComponent2D) elsfCalibrationSet.getMeanLsf().getBasisComponent();

        // Check that we have the same numbers of 1d AL and AC components
        
        int numAlComponents = mean.getAlBasisComponents().length;
        int numAcComponents = mean.getAcBasisComponents().length;
        // compute1d2dArrayMaps and all the i, j loops assume a square grid of 1D order pairs, so
        // unequal counts are rejected here.
        if (numAlComponents!= numAcComponents) {
            throw new GaiaFailure("Number of 1D AL and AC components must be the same! Found " + numAlComponents + " AL and " + numAcComponents + " AC");
        }
        
        num1dBasisComponents = numAlComponents;
        // For example, 3 1D shapelets per axis give 9 2D components.
        num2dBasisComponents = num1dBasisComponents * num1dBasisComponents;
        
        // 1D samplers
        
        double[] weights1d = new double[num1dBasisComponents];
        // Every 1D basis gets weight 1; the amplitudes are applied later through alpha and beta.
        Arrays.fill(weights1d, 1.0);
        
        alSampler= new Ll088SubsetCore();
        alSampler.setBasisCoefficients(mean.getAlBasisComponents());
        alSampler.setBasisWeights(weights1d);
        
        acSampler= new Ll088SubsetCore();
        acSampler.setBasisCoefficients(mean.getAcBasisComponents());
        acSampler.setBasisWeights(weights1d);

        // Index 0 is reserved for the mean LSF and indices 1 to n for the n components of the
        // basis set. Amplitude-solution component IDs index into this same range.
        numGenComponents = 1 + elsfCalibrationSet.getBasisComponentSet().getBasisComponents().length;
        
        // Setup the 1D-2D array maps _before_ setting up alpha.
        compute1d2dArrayMaps();
        // alpha[i][j][k] holds the compound shapelets weight of the 2D component with AL order i
        // and AC order j in basis component k. With 3 bases, 2D index s = 4 maps to (1, 1), so
        // wij[4] of component k lands in alpha[1][1][k].
        alpha = new double[num1dBasisComponents][num1dBasisComponents][numGenComponents];
        for (int k=0; k<numGenComponents; k++) {
            double[] wij = null;
            
            // k = 0 takes the mean LSF weights, and any other k takes the (k-1)th component of the
            // basis set, matching the layout of numGenComponents.
            if (k==0) {
                wij = ((BasisComponent2D) elsfCalibrationSet.getMeanLsf().getBasisComponent()).getCompoundShapeletsWeights();                                
            } else {
                wij = ((BasisComponent2D) elsfCalibrationSet.getBasisComponentSet().getBasisComponents()[k-1]).getCompoundShapeletsWeights();
            }
            
            // The maps send the s*s indices to distinct (i, j) pairs, so every alpha entry for
            // this k is written exactly once.
            for (int s=0; s<num2dBasisComponents; s++) {
                int i = al2d1dComponentIndex[s];
                int j = ac2d1dComponentIndex[s];
                alpha[i][j][k] = wij[s];
            }
        }

        // Fills x and w, which setObsKey needs to place the TDI lines of the steps.
        setNumberOfGaussQuadraturePoints(numPointsGauss);
        
        // Computed once; the variance and covariance methods return zero arrays unless this is
        // true.
        containsCovarianceInfo = elsfCalibrationSet.getOpticalCorrections() != null && ELSFUtil.containsCovarianceInfo(elsfCalibrationSet.getOpticalCorrections().getComponentAmplitudeSolutions());
                
        // One n-by-n weight matrix per quadrature step, filled by setObsKey.
        beta = new double[numPointsGauss][num1dBasisComponents][num1dBasisComponents];

        // Called last because it reads x, alpha, beta, calUnit and the smear rates set up above. A
        // null key leaves l, dx and dy unset and beta all zero until a later call.
        setObsKey(obsKey);
    }
   
    /**
     * Sets the number of Gaussian quadrature points, which must be at least 3.
     * 
     * @param numPointsGaussToSet
     */
    public void setNumberOfGaussQuadraturePoints(int numPointsGaussToSet)  {
    	
        // Counts below 3 are rejected.
        if (numPointsGaussToSet < 3) {
        	throw new IllegalArgumentException("Number of points in Gaussian quadrature must be greater than 3! Requested " + numPointsGaussToSet);
        }
        
        // Only x, w and the count change here. l, dx, dy and the size of beta are rebuilt by the
        // next setObsKey, which must run before sampling with the new count.
        this.numPointsGauss = numPointsGaussToSet;
        
        x = new double[numPointsGaussToSet];
        w = new double[numPointsGaussToSet];

        GaussIntegratorFactory gif = new GaussIntegratorFactory();
        // Legendre rule on [-1, 1], exact for polynomials up to degree 2n-1.
        GaussIntegrator gi = gif.legendre(numPointsGaussToSet);
        
        for (int i=0; i<gi.getNumberOfPoints(); i++) {
            x[i] = gi.getPoint(i);
            w[i] = gi.getWeight(i);
        }    	
    }
    
	/**
     * Sets native AC rate and integration time from the calibration unit, or to zero if there is none.
     */
	protected void setNativeAcRateIntTime() {
    	if (calUnit != null) {
            try {
                // The native AC rate depends on the selected FOV, CCD row and strip; a checked
                // failure is rethrown as a GaiaRuntimeException.
                this.nativeAcRate = NativeAcRateUtil.getNativeAcRate(calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip());
            }
            catch (GaiaException e) {
                throw new GaiaRuntimeException("Could not get native AC rate for non-nominal FOV/device combination!", e);
            }
            // Integration time in seconds, so each smear in setObsKey is a rate difference
            // multiplied by seconds.
            this.integrationTime = calUnit.getSelGate().getIntegrationTimeAsSecs();
    	} else {
    		logger.warn("No CalibrationUnit supplied; analytic AL/AC smearing will be fixed at zero."); 
    		integrationTime = 0.0;
    		nativeAcRate = 0.0;    		
    	}
    }
    
    /** 
     * Compute mapping from the 2d shapelet component index to the 1d AL and AC component indices.
     */
    protected void compute1d2dArrayMaps() {

        // The s*s pairs are ordered by anti-diagonals of total order i+j: first the diagonals with
        // i+j from 0 to s-1, then those from s to 2s-2.
        int totalNumComponents = num1dBasisComponents * num1dBasisComponents;
        
        al2d1dComponentIndex = new int[totalNumComponents];
        ac2d1dComponentIndex = new int[totalNumComponents];
       
        int idx2d = 0;

        // Lower triangle: for total order alIdx, the AC order rises from 0 while the AL order
        // falls. With 3 bases this gives (0,0), (1,0), (0,1), (2,0), (1,1), (0,2) as (AL, AC).
        for (int alIdx = 0; alIdx < num1dBasisComponents; alIdx++) {
        	for (int acIdx = 0; acIdx <= alIdx; acIdx++) {                        
        		al2d1dComponentIndex[idx2d] = alIdx - acIdx;
        		ac2d1dComponentIndex[idx2d] = acIdx;
        		idx2d++;
        	}
        }

        // Upper triangle: for each acIdx, the diagonal of total order acIdx+s-1 is walked from AL
        // order s-1 downward. With 3 bases this appends (2,1), (1,2), (2,2), ending at idx2d = 9.
        for (int acIdx = 1; acIdx < num1dBasisComponents; acIdx++) {
        	for (int alIdx = num1dBasisComponents - 1; alIdx >= acIdx; alIdx--) {                        
        		al2d1dComponentIndex[idx2d] = alIdx;
        		ac2d1dComponentIndex[idx2d] = acIdx + num1dBasisComponents - 1 - alIdx;
        		idx2d++;
            }
        }
    }

    @Override
    public void setObsKey(ElsfObservationKey obsKey) {
    	
    	// A null key is ignored and leaves every derived array as it was.
    	if (obsKey != null) {    					
			
			// Both smears are rate differences times the integration time: the AC one relative to
			// the device's native AC rate, the AL one relative to the nominal TDI rate. Both are
			// zero when integrationTime is zero.
			double acSmear = (obsKey.getAcRate() - this.nativeAcRate) * integrationTime;
    		double alSmear = (ELSFUtil.TDI1_PER_SECOND - obsKey.getAlRate()) * integrationTime;

    		// Optionally fix the AL smearing to 0 for WC 1 in the SM.
    	     
            if (calUnit.getSelCcdStrip().isSm() && calUnit.getSelWinClass() == 1) {
            	
            	// Zeroing applies only in an SM strip with window class 1 and only when the
            	// property flag is set. calUnit is dereferenced above, so a non-null key needs a
            	// calibration unit.
            	if (fixZeroAlSmearSmWc1) {            	
            		alSmear = 0;
            	}
            }
    		
    		// l, dx and dy are rebuilt on every call, so they follow any change of numPointsGauss;
    		// beta is reallocated only when its step count differs.
    		l = new double[numPointsGauss];    
    		if (beta.length != numPointsGauss) {
    			beta = new double[numPointsGauss][num1dBasisComponents][num1dBasisComponents];
    		}
        
    		dx = new double[numPointsGauss];
    		dy = new double[numPointsGauss];

    		// The smear offset is zero at the fiducial line; min..max is the range of TDI lines
    		// the gate integrates over.
    		double lF = calUnit.getSelGate().getFiducialLine();
    		double tdiLineMin = ELSFUtil.getMinTdiLine(calUnit.getSelGate());
    		double tdiLineMax = ELSFUtil.getMaxTdiLine(calUnit.getSelGate());
        
    		for (int i=0; i<numPointsGauss; i++) {
    			// x = -1 maps to tdiLineMax and x = +1 to tdiLineMin. With min 0 and max 100, x =
    			// 0 gives l = 100 + 0.5 * 1 * (-100) = 50.
    			l[i] = tdiLineMax + 0.5 * (x[i] + 1) * (tdiLineMin - tdiLineMax);
    		}        
   
    		for (int i=0; i<numPointsGauss; i++) {            
    			// Signed distance of step i from the fiducial line, in units of the exposure span.
    			// With min 0, max 100 and fiducial 50, l = 100 gives (50 - 100) / (-100) = 0.5 and
    			// l = 0 gives -0.5, so the offsets cover the whole smear and vanish at the
    			// fiducial line.
    			double lFactor = (lF - l[i]) / (tdiLineMin - tdiLineMax);
    			dx[i] = lFactor * alSmear;
    			dy[i] = lFactor * acSmear;
    		}
    		       
    		// Reset for every key. The copy starts equal to obsKey and changes only where a
    		// parameter falls outside the trispline ranges.
    		parametersAreClamped = false;
    		this.clampedObsKey = new ElsfObservationKeyImpl(obsKey);

    		// Amplitude of each generalised component at each step. Components without a solution
    		// stay at zero; index 0 starts at 1 but is overwritten by any solution with component
    		// ID 0.
    		double[][] basisAmpsPerStep = new double[numPointsGauss][numGenComponents];
    		
    		// The mean component always has unit amplitude.
    		
    		for (int stepIdx = 0; stepIdx < numPointsGauss; stepIdx++) {
    			basisAmpsPerStep[stepIdx][0] = 1;
    		}
    		
    		// Overwrite with actual data from optical corrections, if present.
    		
    		if (elsfCalibrationSet.getOpticalCorrections() != null) {
    			
    			// All solutions are taken to share the dimension names and ranges of the first; an
    			// empty solution array fails at cas[0].
    			ComponentAmplitudeSolution[] cas = elsfCalibrationSet.getOpticalCorrections().getComponentAmplitudeSolutions();
        
    			DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
    			double[][] dimRanges = cas[0].getDimensionRanges();

    			// Exactly three dimensions are accepted because the trisplines take three
    			// coordinates.
    			if (dimNames.length!=3) {
    				throw new GaiaRuntimeException("Dimensions (" + dimNames.length +") not implemented: only 3 supported!");
    			}        				    			
    			
    			// The dimension order comes from the data, so each coordinate is placed by its
    			// index rather than by a fixed position.
    			int tdiLineDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.TDILINE);
    			int nuEffDimIdx  = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);            
    			int winAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
    			
    			double[] nuEffRange = dimRanges[nuEffDimIdx];
    			double[] winAcPosRange = dimRanges[winAcPosDimIdx];
    			    			    			    			        
    			double nuEff = obsKey.getWaveNumber();
    			double winAcPos = obsKey.getWinAcPos();
    			
    			parametersAreClamped = false; // must be initialised prior to the following checks
    			
    			// Check for extrapolation and clamp if necessary

    			if (nuEff < nuEffRange[0] || nuEff > nuEffRange[1]) {
    				// For example, with range [1.2, 1.8] and nuEff = 2.0, nuEff becomes 1.8. The
    				// clamped value is used for the trispline, recorded in clampedObsKey, and
    				// reported through getObsParamsAreClamped.
    				nuEff = Math.min(Math.max(nuEff, nuEffRange[0]), nuEffRange[1]);
    				this.clampedObsKey.setWaveNumber(nuEff);
    				parametersAreClamped = true;
    			}
    			if (winAcPos < winAcPosRange[0] || winAcPos > winAcPosRange[1]) {
    				winAcPos = Math.min(Math.max(winAcPos, winAcPosRange[0]), winAcPosRange[1]);
    				// The key stores the AC position as a short, so a fractional bound is
    				// truncated there; the untruncated clamped value is still used for the
    				// normalisation below.
    				this.clampedObsKey.setWinAcPos((short) winAcPos);
    				parametersAreClamped = true;
    			}

    			// Normalise relevant variables

    			double nuEffNorm = (nuEff - nuEffRange[0]) / (nuEffRange[1]  - nuEffRange[0]);

    			// After clamping, both normalised values lie in [0, 1].
    			double winAcPosNorm = (winAcPos - winAcPosRange[0]) / (winAcPosRange[1]  - winAcPosRange[0]);

    			// The wavenumber and TDI line at which the mean derivative amplitudes are
    			// evaluated for subtraction.
    			double nuEffRef = BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT;

    			double tdiLineRef = calUnit.getSelGate().getFiducialLine();

    			// Normalised reference values for the mean derivative PSF subtraction

    			double nuEffRefNorm = (nuEffRef - nuEffRange[0]) / (nuEffRange[1]  - nuEffRange[0]);

    			// The reference line is normalised relative to tdiLineMin over the exposure span.
    			double tdiLineRefNorm = (tdiLineRef - tdiLineMin) / (tdiLineMax  - tdiLineMin);

    			// Calculate ELSF components, optionally removing the mean derivative PSFs at the reference values.
    			
    			double[] splineCoords = new double[dimNames.length];
    			
    			// Wavenumber and AC position are the same for every step; only the TDI coordinate
    			// changes inside the loop.
    			splineCoords[winAcPosDimIdx] = winAcPosNorm;
    			splineCoords[nuEffDimIdx] = nuEffNorm;

    			// One trispline per amplitude solution, in the same order as cas.
    			Trispline[] trisplines = ELSFUtil.getTrisplines(cas);

    			for (int stepIdx = 0; stepIdx < numPointsGauss; stepIdx++) {
    				
    				// The step's TDI line divided by the exposure span.
    				double tdiLineNorm = l[stepIdx] / (tdiLineMax  - tdiLineMin);
    				
    				splineCoords[tdiLineDimIdx] = tdiLineNorm;

    				for (int cIdx = 0; cIdx < cas.length; cIdx++) {

    					int basisComponentId = cas[cIdx].getComponentId();

    					// Each solution writes the slot of its own component ID, so a repeated ID
    					// keeps the last value written.
    					basisAmpsPerStep[stepIdx][basisComponentId] = trisplines[cIdx].getModelValue(splineCoords[0], splineCoords[1], splineCoords[2], false)[0];

    				}

    				// Now subtract null mean derivs, if requested

    				if (this.applyLsfPsfCalibrationConstraints) {

    					// The wavenumber and TDI coordinates switch to the reference values while
    					// the AC position keeps the observed value; both are restored below so the
    					// next step is unaffected.
    					splineCoords[nuEffDimIdx] = nuEffRefNorm;
    					splineCoords[tdiLineDimIdx] = tdiLineRefNorm;

    					for (int cIdx = 0; cIdx < cas.length; cIdx++) {

    						int basisComponentId = cas[cIdx].getComponentId();

    						// The reference coordinates do not depend on the step, so the same
    						// shift is subtracted at every step and alShift ends as its negative.
    						// If no solution has this ID, the shift fields keep their earlier
    						// values.
    						if (basisComponentId == this.derivMeanAlBasisComponentIndex) {
    							double shift = trisplines[cIdx].getModelValue(splineCoords[0], splineCoords[1], splineCoords[2], false)[0];
    							basisAmpsPerStep[stepIdx][this.derivMeanAlBasisComponentIndex]-=shift;
    							this.alShift = -shift;
    						} 

    						if (basisComponentId == this.derivMeanAcBasisComponentIndex) {
    							double shift = trisplines[cIdx].getModelValue(splineCoords[0], splineCoords[1], splineCoords[2], false)[0];
    							basisAmpsPerStep[stepIdx][this.derivMeanAcBasisComponentIndex]-=shift;
    							this.acShift = -shift;
    						}            
    					}

    					// Restoring matters: without it, the next step would be evaluated at the
    					// reference wavenumber and TDI line.
    					splineCoords[nuEffDimIdx] = nuEffNorm;
    					splineCoords[tdiLineDimIdx] = tdiLineNorm;

    				}            

    			}
    		}
        
    		// Compound shapelets.
    		
    		for (int i=0; i<num1dBasisComponents; i++) {
    			for (int j=0; j<num1dBasisComponents; j++) {            
    				double[] a = alpha[i][j];
    				for (int stepIdx=0; stepIdx<numPointsGauss; stepIdx++) {
    					// beta[step][i][j] is the sum over k of alpha[i][j][k] times amplitude k
    					// at that step. With the mean at amplitude 1 and one component at 0.2,
    					// beta = alpha[i][j][0] + 0.2 * alpha[i][j][1]. Without optical
    					// corrections only the mean term remains.
    					beta[stepIdx][i][j] = 0.0;
    					double[] basisAmps = basisAmpsPerStep[stepIdx];
    					for (int k=0; k<numGenComponents; k++) {                        
    						beta[stepIdx][i][j]+=a[k] * basisAmps[k];
    					}
    				}
    			}
    		}
    		
    	}
    }

    /**
     * Useful to allow this to be extracted outside of this core computation class.
     * 
     * @param shapeletComponentOrder the 2D shapelet component index
     * @return the along-scan component order.
     */
    public int getAlComponentOrder(int shapeletComponentOrder) {
        // The index must lie in [0, s*s).
        return al2d1dComponentIndex[shapeletComponentOrder];
    }

    /**
     * Useful to allow this to be extracted outside of this core computation class.
     * 
     * @param shapeletComponentOrder the 2D shapelet component index
     * @return the across-scan component order.
     */
    public int getAcComponentOrder(int shapeletComponentOrder) {
        return ac2d1dComponentIndex[shapeletComponentOrder];
    }
        
    @Override
    public void setALLocation(double alLocation) {
        // Every sampling path evaluates the bases through this sampler, so the location shifts all
        // later samples.
        alSampler.setLocation(alLocation);
    }

    @Override
    public double getALLocation() {
        return alSampler.getLocation();
    }

    @Override
    public void setACLocation(double acLocation) {
        acSampler.setLocation(acLocation);                
    }

    @Override
    public double getACLocation() {
        return acSampler.getLocation();
    }

    @Override
    public boolean getObsParamsAreClamped() {
        // True only if the last non-null setObsKey, with optical corrections present, clamped the
        // wavenumber or the AC position.
        return parametersAreClamped;
    }

    @Override
    public ElsfObservationKey getClampedObsKey() {
        // Null until setObsKey has run with a non-null key.
        return clampedObsKey;
    }

    @Override
    public String getModelName() {
        return "Generalised Shapelets (including TDI line dependence)";
    }
    
    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
    	// Both conditions are needed before computeCovarianceMatrix reads the amplitude solutions;
    	// otherwise a warning is logged and a zero matrix of total samples squared is returned.
    	if (elsfCalibrationSet.getOpticalCorrections() != null && containsCovarianceInfo) {
    		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
    		    		
    		// AL locations cover the sub-window only and AC locations the full window. cov is
    		// sized for the whole window, and the block is written at offset alOffset times the AC
    		// sample count.
    		double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
    		double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo.getAcSamples()); 

    		double[][] cov = new double[swsInfo.getTotalSamples()][swsInfo.getTotalSamples()];

    		// Samples outside the sub-window keep zero covariance.
    		computeCovarianceMatrix(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize(), alOffset, cov, null, true);

    		return cov;
    	}
    	else {
    		logger.warn(PSF_ERRORS);
    		return new double[swsInfo.getTotalSamples()][swsInfo.getTotalSamples()];
    	}
    }
    
    @Override
    public double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
    	if (elsfCalibrationSet.getOpticalCorrections() != null && containsCovarianceInfo) {
    		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
    		  		
    		double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
    		double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo.getAcSamples()); 
    		
    		double[] variance = new double[swsInfo.getTotalSamples()];

    		// Only the diagonal is computed on this path.
    		computeCovarianceMatrix(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize(), alOffset, null, variance, false);

    		return variance;
    	}
    	else {
    		logger.warn(PSF_ERRORS);
    		return new double[swsInfo.getTotalSamples()];
    	}
    }

    @Override
    public double[][] computeCovariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc) {
    	int numSamples = als.length * acs.length;
    	double[][] cov = new double[numSamples][numSamples];
    	// containsCovarianceInfo is true only if optical corrections were present at construction.
    	if (!containsCovarianceInfo) {
    		logger.warn(PSF_ERRORS);
    	}
    	else {
    		computeCovarianceMatrix(als, acs, pixPerSampleAl, pixPerSampleAc, 0, cov, null, true);
    	}
    	return cov;
    }
    
    @Override
    public double[] computeVariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc) {
    	int numSamples = als.length * acs.length;
    	double[] variance = new double[numSamples];
    	if (!containsCovarianceInfo) {
    		logger.warn(PSF_ERRORS);
    	}
    	else {
    		computeCovarianceMatrix(als, acs, pixPerSampleAl, pixPerSampleAc, 0, null, variance, false);
    	}
    	return variance;
    }
    
    @Override
    public double[] computeValueAndFirstDerivatives(double al, double ac, int pixPerSampleAl, int pixPerSampleAc) {
        // One AL and one AC location give a single sample; the result holds the value and the
        // terms built from the AL and AC basis derivatives.
        double[][] tmp = computeValueAndFirstDerivatives(new double[] {al}, new double[] {ac}, pixPerSampleAl, pixPerSampleAc);
        return new double[] {tmp[0][0], tmp[1][0], tmp[2][0]};        
    }
    
    @Override
    public double[][] computeValueAndFirstDerivatives(double[] alsPerSample, double[] acsPerSample, int pixPerSampleAl, int pixPerSampleAc) {
        // Row 0 holds the values, rows 1 and 2 the AL and AC derivative terms. Samples are ordered
        // AL-major: index al * acCount + ac.
        double[][] psf = new double[3][alsPerSample.length * acsPerSample.length];
        computePsfPerSample(alsPerSample, acsPerSample, pixPerSampleAl, pixPerSampleAc, psf, 0, true);
        return psf;        
    }
    
    @Override    
    public double[] computeValue(double[] alsPerSample, double[] acsPerSample, int pixPerSampleAl, int pixPerSampleAc) {
    	// Only the value row is allocated, so derivatives are neither sampled nor summed.
    	double[][] psf = new double[1][alsPerSample.length * acsPerSample.length];        
    	computePsfPerSample(alsPerSample, acsPerSample, pixPerSampleAl, pixPerSampleAc, psf, 0, false);
    	return psf[0];    
    }    

    @Override
    public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo) {
        // The sub-window is the whole window.
        return getModelSamplesAndDerivatives(swsInfo, 0, swsInfo.getAlSamples());        
    }    

    @Override
    public double[] getModelSamples(SwsInfo swsInfo) {        
        return getModelSamples(swsInfo, 0, swsInfo.getAlSamples());
    }

    @Override
    public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        
        // The sub-window is checked against the window before any sample locations are built.
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
 
        double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
        double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo.getAcSamples());
        
        // Sized for the whole window. Samples outside the sub-window stay zero because
        // computePsfPerSample writes at an index shifted by alOffset.
        double[][] psf = new double[3][swsInfo.getTotalSamples()];
        
        computePsfPerSample(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize(), psf, alOffset, true);
        return psf;
    }
    
    @Override
    public double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
        
        double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
        double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo.getAcSamples());
        
        double[][] psf = new double[1][swsInfo.getTotalSamples()];
        
        computePsfPerSample(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize(), psf, alOffset, false);
        return psf[0];
    }

    @Override
    public double[] getModelVariance(SwsInfo swsInfo) {
        return getModelVariance(swsInfo, 0, swsInfo.getAlSamples());
    }

    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo) {
        return getModelCovariance(swsInfo, 0, swsInfo.getAlSamples());
    }    

    @Override
    public boolean[] getModelMask(SwsInfo swsInfo) {
        return getModelMask(swsInfo, 0, swsInfo.getAlSamples());
    }    
    
    @Override
    public double[] getAlAcShifts() {
    	// Set by the most recent setObsKey that applied the calibration constraints; otherwise
    	// zero or earlier values.
    	return new double[]{alShift, acShift};
    }
    
    @Override
    public void setSlcEnabled(boolean slcEnabled) {
    	if (slcEnabled) {
    		// Only enabling is rejected; disabling does nothing.
    		throw new GaiaRuntimeException("Signal Level Corrections are not supported by the " + getClass().getSimpleName());
    	}
    	// Otherwise do nothing, as we use this as our default behaviour ...
    }
    
    /** Signal Level Corrections are always disabled. */
    @Override
    public boolean getSlcEnabled() {
    	return false;
    }
    
    /** Signal Level Corrections are always disabled. */
    @Override
    public boolean hasSlc() {
    	return false;
    }
    
    @Override
    public boolean[] getModelMask(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {        
                
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
                
        // All true initially     
        boolean[] mask = new boolean[swsInfo.getTotalSamples()];
        // Samples outside the sub-window start masked (true) and those inside are cleared below,
        // using sample index alSampleIdx * acSamples + acSampleIdx.
        Arrays.fill(mask, true);
        
        // Unmask the samples inside the sub-window
        
        for (int alSampleIdx = alOffset; alSampleIdx < alOffset+numAlSamplesSubWindow; alSampleIdx++) {
            for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {
                int sampleIdx = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
                mask[sampleIdx] = false;
            }
        }
        
        // Apply the model mask only if optical corrections are available
        if (elsfCalibrationSet!=null && elsfCalibrationSet.getOpticalCorrections() != null) {
            // The corrections' start time goes to setModelMask2d together with the current AL and
            // AC locations. Without optical corrections the mask marks only the samples outside
            // the sub-window.
            long obmtNs = elsfCalibrationSet.getOpticalCorrections().getStartTime();              
            ElsfSwsUtil.setModelMask2d(mask, swsInfo, alOffset, numAlSamplesSubWindow, calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(), calUnit.getSelGate(), alSampler.getLocation(), acSampler.getLocation(), obmtNs);
        }
        
        return mask;
    }

    /**
     * Compute the design matrix rows (one per masked sample) for the trispline coefficients of the enabled
     * components, integrated over the TDI lines.
     */
    public double[][] computeDesignMatrixRows(double[] alSampleLocs, double[] acSampleLocs, int pixPerSampleAl, int pixPerSampleAc, Trispline[] triSplines, short[] enabledComponentIds, double nuEffNorm, double acPosNorm, boolean[] mask, DimensionName[] dimNames) {

        // Pixels inside each sample, then numPointsGauss smeared positions per pixel offset by dx
        // and dy, so fi[alIdx * n + step] is pixel alIdx at that step.
        double[] alPixelLocs = ElsfSwsUtil.getSubSampleLocs(alSampleLocs, pixPerSampleAl, 1.0);
        double[] acPixelLocs = ElsfSwsUtil.getSubSampleLocs(acSampleLocs, pixPerSampleAc, 1.0);

        int nSamples = alSampleLocs.length * acSampleLocs.length;
        
        double[] alNumIntLocs = ElsfSwsUtil.getSubSampleLocs(alPixelLocs, dx, 1.0);
        double[] acNumIntLocs = ElsfSwsUtil.getSubSampleLocs(acPixelLocs, dy, 1.0);
        
        // The shared caches are reused when the sizes fit or reallocated otherwise, and only basis
        // values are sampled here.
        fi = prepareCache(fi, alNumIntLocs.length, num1dBasisComponents);
        gj = prepareCache(gj, acNumIntLocs.length, num1dBasisComponents);
                
        ELSFUtil.sample1dBases(fi, alSampler, alNumIntLocs, false, 0.0, false);
        ELSFUtil.sample1dBases(gj, acSampler, acNumIntLocs, false, 0.0, false);            
        
        int tdiLineDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.TDILINE);
        int nuEffDimIdx  = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);            
        int acPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
        
        // For each spline and step, the coefficient array that maps the trispline parameters to
        // the amplitude at that step's coordinates.
        double[][][] triSplinesCoeffsPerStep = new double[triSplines.length][numPointsGauss][];
        
        // Note that the coordinates are being reused.
        
        double[] splineCoords = new double[dimNames.length];
        
        splineCoords[acPosDimIdx] = acPosNorm;
        splineCoords[nuEffDimIdx] = nuEffNorm;

        double tdiLineMin = ELSFUtil.getMinTdiLine(calUnit.getSelGate());
	    double tdiLineMax = ELSFUtil.getMaxTdiLine(calUnit.getSelGate());

	    for (int step=0; step<numPointsGauss; step++) {
	    	// Uses the same TDI normalisation as setObsKey, so the rows match the amplitudes used
	    	// for sampling.
	    	splineCoords[tdiLineDimIdx] = l[step] / (tdiLineMax  - tdiLineMin);
	    	for (int cIdx = 0; cIdx < triSplines.length; cIdx++) {
	    		triSplines[cIdx].setTrisplineCoeffs(splineCoords[0], splineCoords[1], splineCoords[2], 0, 0, 0);
	    		triSplinesCoeffsPerStep[cIdx][step] = triSplines[cIdx].getTrisplineCoeffsArray();
    		}
	    }
	    	    
	    // Calculate total number of trispline parameters (and coeffs)
	    int nPar = 0;
	    for (int cIdx =0; cIdx<triSplines.length; cIdx++) {
	    	// Total parameter count. Each spline's share is taken from step 0 and used for every
	    	// step.
	    	nPar+=triSplinesCoeffsPerStep[cIdx][0].length;
	    }
	    
	    // Rows for samples whose mask entry is false stay null, and callers must skip them.
	    double[][] rows = new double[nSamples][];
        
        for (int alIdx = 0; alIdx < alPixelLocs.length; alIdx++) {

        	int f0 = alIdx * numPointsGauss;
        	int alSampleIdx = alIdx / pixPerSampleAl;
        	
        	for (int acIdx = 0; acIdx < acPixelLocs.length; acIdx++) {
        		
        		int g0 = acIdx * numPointsGauss;
        		int acSampleIdx = acIdx / pixPerSampleAc;
        		
        		// No alOffset here: mask and rows are indexed over the given sample locations
        		// only.
        		int sIdx = alSampleIdx * acSampleLocs.length + acSampleIdx;
        		
        		if (mask[sIdx]) {
        			
        			if (rows[sIdx] == null) {
                        rows[sIdx] = new double[nPar];                        
                    }
        			
        			double[] row = rows[sIdx];
        			
        			// bases[cIdx * n + step] is the alpha-weighted shapelet sum at one pixel and
        			// step, for enabled component k = enabledComponentIds[cIdx]. It is reset for
        			// each pixel, so each pixel contributes once.
        			double[] bases = new double[triSplines.length * numPointsGauss];
     			        			
        			for (int step=0; step<numPointsGauss; step++) {
        				double[][] tmpFi = fi[f0 + step];        			
        				for (int i = 0; i < num1dBasisComponents; i++) {
        					double[][] tmpGj = gj[g0 + step];
        					for (int j = 0; j < num1dBasisComponents; j++) {
        						double shapelet = tmpFi[i][0] * tmpGj[j][0];
        		
        						for (int cIdx = 0; cIdx < triSplines.length; cIdx++) {
        							int k = enabledComponentIds[cIdx];
        							int idx =  cIdx * numPointsGauss + step;
        							bases[idx] += shapelet * alpha[i][j][k];
        						}
        					}
        				}
        			} 
        			
        			int totalParIdx = 0;
        			
        			for (int cIdx =0; cIdx < triSplines.length; cIdx++) {
        				
        				double[][] triSplineCoeffsPerStep = triSplinesCoeffsPerStep[cIdx];
        				int nParTriSpl = triSplineCoeffsPerStep[0].length;
        				
        				for (int stepIdx=0; stepIdx < numPointsGauss; stepIdx++) {        					
        					// Each coefficient column gets w[step] times the step's basis value
        					// times that step's spline coefficient. The row times the parameter
        					// vector therefore gives the quadrature sum of amplitude times basis.
        					double base = bases[cIdx * numPointsGauss + stepIdx] * w[stepIdx];        					        					
        					double[] coeffs = triSplineCoeffsPerStep[stepIdx];        					
        					for (int pIdx=0; pIdx < nParTriSpl; pIdx++) {
        						row[totalParIdx + pIdx] += base * coeffs[pIdx];      
        					}
                		}
           							
        				totalParIdx+=nParTriSpl;
        			}                		
        		}        		
        	}	
        }
        
        // Halving turns the weighted sum into an exposure average, matching pInt in
        // computePsfPerSample; only rows that exist are scaled.
        for (int sIdx = 0; sIdx < nSamples; sIdx++) {
        	if (mask[sIdx]) {
        		for (int pIdx=0; pIdx<nPar; pIdx++) {
        			rows[sIdx][pIdx]*=0.5;
        		}
        	}
        }

        return rows;        
    }
    
    /**
     * Compute PSF (including mean derivatives PSFs) _samples_, by summing shapelet components over the specified generalised shapelets coefficients
     * at each step. INCLUDES TDI LINE (and nuEff) dependence.
     * 
     * @param alSampleLocs
     * @param acSampleLocs
     * @param pixPerSampleAl
     * @param pixPerSampleAc
     * @param psf
     * @param alOffset 
     * @param incDerivs
     */
    private void computePsfPerSample(double[] alSampleLocs, double[] acSampleLocs, int pixPerSampleAl, int pixPerSampleAc, double[][] psf, int alOffset, boolean incDerivs) {

    	// Each sample is split into pixels, then each pixel into numPointsGauss positions shifted
    	// by dx along AL and dy along AC, one per TDI step.
    	double[] alPixelLocs = ElsfSwsUtil.getSubSampleLocs(alSampleLocs, pixPerSampleAl, 1.0);
    	double[] acPixelLocs = ElsfSwsUtil.getSubSampleLocs(acSampleLocs, pixPerSampleAc, 1.0);

    	double[] alNumIntLocs = ElsfSwsUtil.getSubSampleLocs(alPixelLocs, dx, 1.0);
    	double[] acNumIntLocs = ElsfSwsUtil.getSubSampleLocs(acPixelLocs, dy, 1.0);

    	// The shared caches are reused and zeroed when the sizes match, or reallocated otherwise;
    	// the returned array must replace the field.
    	fi = prepareCache(fi, alNumIntLocs.length, num1dBasisComponents);
    	gj = prepareCache(gj, acNumIntLocs.length, num1dBasisComponents);

    	// Slot 1 of each cache entry holds derivatives and is filled only when they are requested.
    	ELSFUtil.sample1dBases(fi, alSampler, alNumIntLocs, incDerivs, 0.0, false);
    	ELSFUtil.sample1dBases(gj, acSampler, acNumIntLocs, incDerivs, 0.0, false);

    	double[] p = new double[numPointsGauss];
    	double[] q = new double[numPointsGauss];
    	double[] r = new double[numPointsGauss];

    	// Copied into p, q and r to clear them for every pixel.
    	double[] zeroes = new double[numPointsGauss];

    	for (int alIdx = 0; alIdx < alPixelLocs.length; alIdx++) {

    		int f0 = alIdx * numPointsGauss;
    		int alSampleIdx = alIdx / pixPerSampleAl;

    		for (int acIdx = 0; acIdx < acPixelLocs.length; acIdx++) {

    			int g0 = acIdx * numPointsGauss;
    			int acSampleIdx = acIdx / pixPerSampleAc;

    			// Sample index in the full window: alOffset shifts the AL samples so a sub-window
    			// lands in its place, and the pixels of one sample add into one entry.
    			int sIdx = (alSampleIdx + alOffset) * acSampleLocs.length + acSampleIdx;

    			System.arraycopy(zeroes, 0, p, 0, numPointsGauss);
    			if (incDerivs) {
    				System.arraycopy(zeroes, 0, q, 0, numPointsGauss);
    				System.arraycopy(zeroes, 0, r, 0, numPointsGauss);                    
    			}

    			for (int stepIdx=0; stepIdx<numPointsGauss; stepIdx++) {

    				double[][] tmpFi = fi[f0 + stepIdx];        			
    				double[][] tmpGj = gj[g0 + stepIdx];

    				// At each step, p = sum over i of f_i * (sum over j of g_j *
    				// beta[step][i][j]); q uses the AL basis derivatives and r the AC basis
    				// derivatives.
    				double[][] wij = beta[stepIdx];            
    				
    				for (int i = 0; i < num1dBasisComponents; i++) {

    					double[] wj = wij[i];            			  				

    					double sg = 0.0;
    					double sgDeriv = 0.0;

    					for (int j = 0; j < num1dBasisComponents; j++) {
    						// Summing over AC orders first costs n*n operations per step without
    						// forming each 2D basis.
    						sg += tmpGj[j][0] * wj[j];
    						if (incDerivs) {
    							sgDeriv += tmpGj[j][1] * wj[j];
    						}
    					}

    					p[stepIdx] += sg * tmpFi[i][0];

    					if (incDerivs) {
    						q[stepIdx] += sg * tmpFi[i][1];
    						r[stepIdx] += sgDeriv * tmpFi[i][0];
    					}
    				}
    			}    			 

    			double pInt = 0;

    			// Pairs symmetric abscissae, which is valid because w[j] = w[n-1-j]. For n = 9
    			// this sums pairs (0,8) to (3,5), and the middle point 4 is added below.
    			for (int j = 0; j < numPointsGauss/2; j++) {
    				pInt += w[j] * (p[j] + p[numPointsGauss - 1 - j]);
    			}

    			if (numPointsGauss % 2 == 1) {
    				pInt += w[numPointsGauss/2] * p[numPointsGauss/2];
    			}

    			// The weights sum to 2, so halving gives the exposure average: a p of 1 at every
    			// step yields pInt = 1.
    			pInt *= 0.5;

    			// The value is added rather than assigned, so the caller's array must start at
    			// zero; several pixels of one sample accumulate here.
    			psf[0][sIdx] += pInt;

    			if (incDerivs) {

    				double qInt = 0.0;
    				double rInt = 0.0;

    				for (int j = 0; j < numPointsGauss/2; j++) {
    					qInt += w[j] * (q[j] + q[numPointsGauss - 1 - j]);
    					rInt += w[j] * (r[j] + r[numPointsGauss - 1 - j]);
    				}

    				if (numPointsGauss % 2 == 1) {
    					qInt += w[numPointsGauss/2] * q[numPointsGauss/2];
    					rInt += w[numPointsGauss/2] * r[numPointsGauss/2];
    				}

    				qInt *= 0.5;
    				rInt *= 0.5;

    				psf[1][sIdx] += qInt;
    				psf[2][sIdx] += rInt;

    			}

    		}

    	}

    }    
 
    /**
     * Compute _instantaneous_ PSF (including mean derivatives PSFs) _samples_ at the given TDI line, without
     * integration over the exposure.
     * 
     * @param alSampleLocs
     * @param acSampleLocs
     * @param pixPerSampleAl
     * @param pixPerSampleAc
     * @param psf
     * @param alOffset 
     * @param incDerivs
     * @param tdiLine
     */
    public void computeInstantaneousPsfPerSample(double[] alSampleLocs, double[] acSampleLocs, int pixPerSampleAl, int pixPerSampleAc, double[][] psf, int alOffset, boolean incDerivs, double tdiLine) {
        
        // No smear offsets: the bases are sampled once per pixel, so fi and gj are indexed
        // directly by pixel.
        double[] alPixelLocs = ElsfSwsUtil.getSubSampleLocs(alSampleLocs, pixPerSampleAl, 1.0);
        double[] acPixelLocs = ElsfSwsUtil.getSubSampleLocs(acSampleLocs, pixPerSampleAc, 1.0);
        
        fi = prepareCache(fi, alPixelLocs.length, num1dBasisComponents);
        gj = prepareCache(gj, acPixelLocs.length, num1dBasisComponents);
                
        ELSFUtil.sample1dBases(fi, alSampler, alPixelLocs, incDerivs, 0.0, false);
        ELSFUtil.sample1dBases(gj, acSampler, acPixelLocs, incDerivs, 0.0, false);

        // Calculate basis component amplitudes
		
        double[] basisAmps = new double[numGenComponents];
		
		// The mean component has unit amplitude unless a solution with component ID 0 overwrites
		// it.
		basisAmps[0] = 1;
		
		// Overwrite with actual data from optical corrections, if present.
		
		if (elsfCalibrationSet.getOpticalCorrections() != null) {
			
			// Reads clampedObsKey, so when optical corrections exist, setObsKey with a non-null
			// key must have run first.
			ComponentAmplitudeSolution[] cas = elsfCalibrationSet.getOpticalCorrections().getComponentAmplitudeSolutions();
    
			DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
			double[][] dimRanges = cas[0].getDimensionRanges();

			if (dimNames.length!=3) {
				throw new GaiaRuntimeException("Dimensions (" + dimNames.length +") not implemented: only 3 supported!");
			}        				    			
			
			int nuEffDimIdx  = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
			int acPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
			int tdiLineDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.TDILINE);
    			
			double[] nuEffRange = dimRanges[nuEffDimIdx];
			double[] acPosRange = dimRanges[acPosDimIdx];
			double[] tdiLineRange = dimRanges[tdiLineDimIdx];
    			    			    			    			        
			double nuEff = clampedObsKey.getWaveNumber();
			double acPos = clampedObsKey.getWinAcPos();
    			
			// Normalise relevant variables

			double nuEffNorm = (nuEff - nuEffRange[0]) / (nuEffRange[1]  - nuEffRange[0]);
			double acPosNorm = (acPos - acPosRange[0]) / (acPosRange[1]  - acPosRange[0]);

			// The TDI line is normalised by the TDI range stored in the solution data.
			double tdiLineNorm = (tdiLine - tdiLineRange[0]) / (tdiLineRange[1]  - tdiLineRange[0]);
			
			double[] splineCoords = new double[dimNames.length];
			splineCoords[acPosDimIdx] = acPosNorm;
            splineCoords[nuEffDimIdx] = nuEffNorm;
            splineCoords[tdiLineDimIdx] = tdiLineNorm;

			Trispline[] trisplines = ELSFUtil.getTrisplines(cas);

			for (int cIdx = 0; cIdx < cas.length; cIdx++) {

				int basisComponentId = cas[cIdx].getComponentId();

				basisAmps[basisComponentId] = trisplines[cIdx].getModelValue(splineCoords[0], splineCoords[1], splineCoords[2], false)[0];
			}
		}
		        
        // A single weight matrix for the one TDI line, built like beta in setObsKey but without
        // the mean derivative subtraction.
        double[][] wij = new double[num1dBasisComponents][num1dBasisComponents];

		for (int i=0; i<num1dBasisComponents; i++) {
			for (int j=0; j<num1dBasisComponents; j++) {            
				double[] a = alpha[i][j];
				for (int k=0; k<numGenComponents; k++) {                        
					wij[i][j]+=a[k] * basisAmps[k];
				}
			}
		}
        
        for (int alIdx = 0; alIdx < alPixelLocs.length; alIdx++) {

        	int alSampleIdx = alIdx / pixPerSampleAl;

        	double[][] tmpFi = fi[alIdx];        			

        	for (int acIdx = 0; acIdx < acPixelLocs.length; acIdx++) {

        		int acSampleIdx = acIdx / pixPerSampleAc;

        		double[][] tmpGj = gj[acIdx];        			

        		int sIdx = (alSampleIdx + alOffset) * acSampleLocs.length + acSampleIdx;

        		double p = 0.0, q = 0.0, r = 0.0;

        		for (int i = 0; i < num1dBasisComponents; i++) {

        			double[] wj = wij[i];            			  			

        			double sg = 0.0;
        			double sgDeriv = 0.0;

        			for (int j = 0; j < num1dBasisComponents; j++) {
        				sg += tmpGj[j][0] * wj[j];
        				if (incDerivs) {
        					sgDeriv += tmpGj[j][1] * wj[j];
        				}
        			}

        			p += sg * tmpFi[i][0];

        			if (incDerivs) {
        				q += sg * tmpFi[i][1];
        				r += sgDeriv * tmpFi[i][0];
        			}
        		}

        		// No quadrature weights and no halving: this is the PSF at one instant, added at
        		// the sample index shifted by alOffset.
        		psf[0][sIdx] += p;

        		if (incDerivs) {
        			psf[1][sIdx] += q;
        			psf[2][sIdx] += r;
        		}
        	}
        }        

    }

    
    /**
     * Propagates the covariance of the component amplitudes to the samples one quadrature step at
     * a time. At each step the sample covariance is B C B^T, with B the sensitivity of each sample
     * to each amplitude and C the amplitude covariance. The result is added into cov, or only its
     * diagonal into var, with weight 0.5 * w[step]. Requires optical corrections and a prior
     * setObsKey.
     */
    private void computeCovarianceMatrix(double[] alSampleLocs, double[] acSampleLocs, int pixPerSampleAl, int pixPerSampleAc, int alOffset, double[][] cov, double[] var, boolean isCovariance) {
        
        ComponentAmplitudeSolution[] cas = elsfCalibrationSet.getOpticalCorrections().getComponentAmplitudeSolutions(); 
        
        int numSamples = alSampleLocs.length * acSampleLocs.length;
        int numComponents = cas.length;
        
        double[] alPixelLocs = ElsfSwsUtil.getSubSampleLocs(alSampleLocs, pixPerSampleAl, 1.0);
        double[] acPixelLocs = ElsfSwsUtil.getSubSampleLocs(acSampleLocs, pixPerSampleAc, 1.0);
        
        // Smeared positions as in computePsfPerSample; only basis values are sampled, not
        // derivatives.
        double[] alNumIntLocs = ElsfSwsUtil.getSubSampleLocs(alPixelLocs, dx, 1.0);
        double[] acNumIntLocs = ElsfSwsUtil.getSubSampleLocs(acPixelLocs, dy, 1.0);
        
        fi = prepareCache(fi, alNumIntLocs.length, num1dBasisComponents);
        gj = prepareCache(gj, acNumIntLocs.length, num1dBasisComponents);
        
        ELSFUtil.sample1dBases(fi, alSampler, alNumIntLocs, false, 0.0, false);
        ELSFUtil.sample1dBases(gj, acSampler, acNumIntLocs, false, 0.0, false);
        
        // Supplies the joint covariance of all solution amplitudes at a point.
        MultipleTrispline multiTrispline = ELSFUtil.getMultipleTrispline(cas);                

        DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        double[][] dimRanges = cas[0].getDimensionRanges();
        	        
        int tdiLineDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.TDILINE);
        int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        int acPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
        
        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] acPosRange = dimRanges[acPosDimIdx];
        
        double tdiLineMin = ELSFUtil.getMinTdiLine(calUnit.getSelGate());
        double tdiLineMax = ELSFUtil.getMaxTdiLine(calUnit.getSelGate());
        
        double nuEff = clampedObsKey.getWaveNumber();
        // The clamped values keep the evaluation inside the trispline ranges.
        double acPos = clampedObsKey.getWinAcPos();
        
        // Normalise to the trispline dimension ranges
        
        double nuEffNorm = (nuEff - nuEffRange[0]) / (nuEffRange[1]  - nuEffRange[0]);
		double acPosNorm = (acPos - acPosRange[0]) / (acPosRange[1]  - acPosRange[0]);
		            
		double[] splineCoords = new double[dimNames.length];
		
		splineCoords[acPosDimIdx] = acPosNorm;
		splineCoords[nuEffDimIdx] = nuEffNorm;
        
        for (int stepIdx = 0; stepIdx < numPointsGauss; stepIdx++) {
        	// Uses the same TDI normalisation as setObsKey.
        	splineCoords[tdiLineDimIdx] = l[stepIdx] / (tdiLineMax  - tdiLineMin);	    	
        	
        	// A numComponents-by-numComponents covariance of the amplitudes, in cas order.
        	double[][] covBasisComponentAmplitudes = multiTrispline.getCovariance(splineCoords[0], splineCoords[1], splineCoords[2], 0, 0, 0);

        	// Rebuilt for each step because the bases are sampled at step-dependent smeared
        	// positions.
        	double[][] basisComponentSamples = new double[numSamples][numComponents];

        	for (int alIdx = 0; alIdx < alPixelLocs.length; alIdx++) {

        		int f0 = alIdx * numPointsGauss;
        		int alSampleIdx = alIdx / pixPerSampleAl;

        		for (int acIdx = 0; acIdx < acPixelLocs.length; acIdx++) {

        			int g0 = acIdx * numPointsGauss;
        			int acSampleIdx = acIdx / pixPerSampleAc;

        			// Local index without alOffset; the offset is applied when adding into cov or
        			// var.
        			int sIdx = alSampleIdx * acSampleLocs.length + acSampleIdx;

        			double[][] tmpFi = fi[f0 + stepIdx];        			
        			double[][] tmpGj = gj[g0 + stepIdx];

        			for (int i = 0; i < num1dBasisComponents; i++) {
        				double tmpF = tmpFi[i][0];

        				double[][] ai = alpha[i];

        				for (int j = 0; j < num1dBasisComponents; j++) {                    

        					double shapelet = tmpGj[j][0] * tmpF;

        					double[] aij = ai[j];

        					for (int cIdx = 0; cIdx < cas.length; cIdx++) {

        						int basisComponentId = cas[cIdx].getComponentId();

        						// Sensitivity of sample sIdx to amplitude cIdx: the sum over the
        						// sample's pixels of that component's alpha weight times the 2D
        						// shapelet value.
        						basisComponentSamples[sIdx][cIdx] += aij[basisComponentId] * shapelet;
        					}

        				}
        			}    			 
        		}

        	}

        	// m = C times B transposed, so each covariance entry below costs numComponents
        	// multiplications.
        	double[][] m = new double[numComponents][numSamples];

        	for (int k1 = 0; k1 < numComponents; k1++) {
        		double tmp;        			
        		for (int sIdx = 0; sIdx < numSamples; sIdx++) {
        			tmp = 0.0;
        			for (int k2 = 0; k2 < numComponents; k2++) {
        				tmp += covBasisComponentAmplitudes[k1][k2] * basisComponentSamples[sIdx][k2];
        			}
        			m[k1][sIdx] = tmp;
        		}
        	}

        	if (isCovariance) {

        		double[][] covSamplesArr = new double[numSamples][numSamples];

        		int rowIdx, colIdx;

        		for (rowIdx = 0; rowIdx < numSamples; rowIdx++) { 
        			// Only the upper triangle is computed, then mirrored into the lower one.
        			for (colIdx = rowIdx; colIdx < numSamples; colIdx++) {
            
        				for (int k = 0; k < numComponents; k++) {
        					covSamplesArr[rowIdx][colIdx] += basisComponentSamples[rowIdx][k] * m[k][colIdx];
        				}

        				if (rowIdx != colIdx) {
        					covSamplesArr[colIdx][rowIdx] = covSamplesArr[rowIdx][colIdx];
        				}
        			}
        		}

        		// Lastly add the weighted values into the main covariance array, offsetting by alOffset*acSamples.

        		int sOffset = alOffset * acSampleLocs.length;
        		int s1Idx, s2Idx;

        		// The offset alOffset times the AC sample count places the local block at the
        		// sub-window's rows and columns of the full-window matrix.
        		for (s1Idx = 0; s1Idx < numSamples; s1Idx++) { 
        			for (s2Idx = 0; s2Idx < numSamples; s2Idx++) {
        				// As in the PSF integration, the 0.5 factor turns the weighted sum over
        				// steps into an exposure average.
        				cov[s1Idx + sOffset][s2Idx + sOffset] += covSamplesArr[s1Idx][s2Idx] * 0.5 * w[stepIdx];
        			}            
        		}

        	} else {

        		// Diagonal only: the variance of sample s is the sum over k of B[s][k] * m[k][s],
        		// avoiding the full product.
        		double[] variance = new double[numSamples];

        		for (int sIdx = 0; sIdx < numSamples; sIdx++) {
        			for (int k = 0; k < numComponents; k++) {
        				variance[sIdx] += basisComponentSamples[sIdx][k] * m[k][sIdx];
        			}
        		}

        		// Lastly add the weighted values into the main variance array, offsetting by alOffset*acSamples.

        		int sOffset = alOffset * acSampleLocs.length;
        		int sIdx;

        		for (sIdx = 0; sIdx < numSamples; sIdx++) { 
        			// Same step weight and halving as the covariance path.
        			var[sIdx + sOffset] += variance[sIdx] * 0.5 * w[stepIdx];
        		}      
        	}

        }                
    }
   
    
    /**
     * If the cache array is null, or the length of either of its first two dimensions is incorrect, re-instantiate it,
     * otherwise simply zero the contents.
     * 
     * @param cache
     * @param numSamples
     * @param numBases
     * @return new cache array
     */
    private double[][][] prepareCache(double[][][] cache, int numSamples, int numBases) {
        
        // Entries hold a value and a derivative per sample and basis, hence the trailing dimension
        // of 2.
        if (cache == null) {
            cache = new double[numSamples][numBases][2];            
        }
        else if (cache.length==numSamples && cache[0].length==numBases) {
            // A reused array is zeroed so values from an earlier call do not carry over.
            ELSFUtil.zeroArrayContents(cache);
        }
        else {
            cache = new double[numSamples][numBases][2];            
        }
        
        // The caller must store the returned array, since a new one replaces the old one when the
        // sizes change.
        return cache;
    }

}
