package gaia.cu5.caltools.elsf.algoimpl;

import Jama.Matrix;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent2D;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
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
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.numeric.interpolation.MultipleTrispline;
import gaia.cu5.caltools.numeric.interpolation.Trispline;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math4.legacy.analysis.integration.gauss.GaussIntegrator;
import org.apache.commons.math4.legacy.analysis.integration.gauss.GaussIntegratorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ELSF Sampler implementation that provides analytic parametric sampling in AL and AC directions of compound
 * generalised shapelets for the ELSF.
 * This class is for generalised shapelets not varying with TDI line
 * 
 * There are two main operational modes. When either abs(alSmear) is at most {@link #AL_ABS_SMEAR_THRESHOLD_TDI} or
 * abs(acSmear) is at most {@link #AC_ABS_SMEAR_THRESHOLD_PIX}, a restricted 1d-by-1d model is used, providing a
 * speed up; otherwise a fully 2d model is used.
 * 
 */
public class EPSFGeneralisedShapeletsSamplerExcTdiLineDependence implements EPSFSampler {

    protected static Logger logger = LoggerFactory.getLogger(EPSFGeneralisedShapeletsSamplerExcTdiLineDependence.class.getCanonicalName());
    
    /** String with information on PSF errors */
    private static final String PSF_ERRORS = "PSF errors requested but no error information available; PSF errors will be set to zero.";
    
    /** Threshold on the absolute value of the AL smear at or below which the 1d-by-1d implementation is used */
    static final double AL_ABS_SMEAR_THRESHOLD_TDI = 0.00001;
    
    /** Threshold on the absolute value of the AC smear at or below which the 1d-by-1d implementation is used */
    static final double AC_ABS_SMEAR_THRESHOLD_PIX= 0.00001;
    
    /** Components of the 2D shapelets in the AL direction */
    protected Ll088SubsetCore alSampler;

    /** Components of the 2D shapelets in the AC direction */
    protected Ll088SubsetCore acSampler;

    /** 
     * Each 2D shapelet p/q is composed of the product of a 1D shapelet in the AL direction times a 1D shapelet in AC
     * This index maps the flattened 2D index to the AL index (also for covariance matrix)
     */
    int[] al2d1dComponentIndex;
    
    /** 
     * Each 2D shapelet p/q is composed of the product of a 1D shapelet in the AL direction times a 1D shapelet in AC
     * This index maps the flattened 2D index to the AC index (also for covariance matrix)
     */
    int[] ac2d1dComponentIndex;

    /** Number of 2D bases components */
    int num2dBasisComponents;
    
    /** Number of 1D bases components */
    int num1dBasisComponents;

    /** AL shift calculated from the optical correction coefficients */
    private double alShift;

    /** AC shift calculated from the optical correction coefficients */
    private double acShift;

    /** Covariance matrix of the corrections; it is non-null only if the amplitude solutions contain that information */  
    protected double[][] covariance;

    /**
     * Arrays to cache intermediate values of 1d samples of each simple shapelet basis component.
     * dimensions are numSamplesAl x numSimpleShapeletBases x 2 (values and derivatives). 
     */
    double[][][] fi;

    /**
     *  Arrays to cache intermediate values of 1d samples of each simple shapelet basis component.
     * dimensions are numSamplesAc x numSimpleShapeletBases x 2 (values and derivatives). 
     */
    double[][][] gj;
    
    /** Array which caches the 2d basis function values per sample
     * dimensions are 1 (values) x numSamples x numGenComponents    */
    double[][][] basesCache;

    /** Whether abs(alSmear) or abs(acSmear) is at or below its smear threshold */
    protected boolean use1dBy1dModel;
    
    /** Set to true if the model was clamped to predict a value outside the range in any of the 3 dimensions */
    private boolean parametersAreClamped;

    /** ObsKey used when parameters are clamped to a predefined range */
    private ElsfObservationKey clampedObsKey;
    
    /** Calibration Unit */
    protected CalibrationUnit calUnit;
    
    /** AC rate which was used to tabulate the LSF map */
    protected double nativeAcRate;

    /** CCD integration time */
    protected double integrationTime;

    /** AC smear */
    double acSmear;

    /** AL smear */
    double alSmear;
    
    protected ELSFCalibrationSet elsfCalibrationSet;
    
    /** Set to TRUE if we want to fix AL smear for SM WC 1 ****/
    protected boolean fixZeroAlSmearSmWc1;
    
    /** Define the size of the AL range to model for SM: 2*smAlValidRange has to be multiple of Tdi time */
    protected int smAlValidRange = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.elsf.algo.EPSFSampler.smAlValidRange");
    
    /** Number of generalised shapelets components = 1 (mean LSF component) + number of basis components */
    int numGenComponents;
    
    /** Constant part from the compound shapelets basis, alpha_k_ij in eq. 2 of the paper */  
    private final double[][][] alpha;
    
    /** Varying part from the compound basis components and the varying coefficients, \beta_ij(t) in eq. 2 of the paper */
    private final double[][] beta;

    /**
     * Index of the AL-derivative basis (gs) component to which the AL-derivative of the mean LSF is associated;
     * used in applying OpticalCorrection to the mean LSF only
     */
    int derivMeanAlBasisComponentIndex;

    /**
     * Index of the AC-derivative basis (gs) component to which the AC-derivative of the mean LSF is associated;
     * used in applying OpticalCorrection to the mean LSF only
     */
    int derivMeanAcBasisComponentIndex;
    
    /** Boolean to regulate the application of the optical corrections at the default effective wavenumber */
    boolean applyLsfPsfCalibrationConstraints;
    
    /** Boolean to regulate if covariance is available or not */
    boolean containsCovarianceInfo;
    
    /** Number of points for Gaussian quadrature */
    int numPointsGauss = 9;
    
    /** arrays for values and weights Gaussian quadrature integration */
    double[] x = new double[numPointsGauss];
    double[] w = new double[numPointsGauss];
    
    /** arrays with steps for Gaussian quadrature per block */
    double[] dx;
    double[] dy;   
    
    /**
     * Constructor for the EPSFSamplerImpl
     * 
     * @param elsfCalibrationSet referenceLsf array and amplitude solutions (applied if not null and matching obsKey)
     * @param obsKey                  instrumental parameters of the requested model             
     * @param calUnit                 observation FOV, CCD row and CCD strip
     */
    public EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(ELSFCalibrationSet elsfCalibrationSet, ElsfObservationKey obsKey, CalibrationUnit calUnit) {
        this.derivMeanAlBasisComponentIndex = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.elsf.derivMeanAlBasisComponentIndex");
        this.derivMeanAcBasisComponentIndex = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.elsf.derivMeanAcBasisComponentIndex");
        this.applyLsfPsfCalibrationConstraints = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints");
        this.fixZeroAlSmearSmWc1 = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.elsf.algo.EPSFSampler.fixZeroAlSmearSmWc1");
        this.elsfCalibrationSet = elsfCalibrationSet;
        this.calUnit = calUnit;
        setNativeAcRateIntTime(); //native AC rate used during ELSF calibration and the total CCD integration time
        // Setup basis functions components in one dimension
        BasisComponent2D mean = (BasisComponent2D) elsfCalibrationSet.getMeanLsf().getBasisComponent();
        int numAlComponents = mean.getAlBasisComponents().length;
        int numAcComponents = mean.getAcBasisComponents().length;
        // alpha and beta are square in AL by AC, so both directions must have the same number of
        // 1D components.
        if (numAlComponents != numAcComponents) {
            throw new GaiaFailure("Number of 1D AL and AC components must be the same! Found " + numAlComponents
                    + " AL and " + numAcComponents + " AC");
        }
        // Compute number of components for different methods
        num1dBasisComponents = numAlComponents;
        num2dBasisComponents = num1dBasisComponents * num1dBasisComponents;
        double[] weights1d = new double[num1dBasisComponents];
        // Unit weights keep the 1D samplers neutral; the real combination is applied later through
        // alpha and beta.
        Arrays.fill(weights1d, 1.0); // weight set to 1.0 just for computing \alpha(i,j,k) without the \beta_{ij} coefficients
        this.alSampler = new Ll088SubsetCore();
        this.alSampler.setBasisCoefficients(mean.getAlBasisComponents());
        this.alSampler.setBasisWeights(weights1d);
        this.acSampler = new Ll088SubsetCore();
        this.acSampler.setBasisCoefficients(mean.getAcBasisComponents());
        this.acSampler.setBasisWeights(weights1d);
        // numGenComponents is 1 (mean LSF 2d) plus one per basis component
        this.numGenComponents = 1 + elsfCalibrationSet.getBasisComponentSet().getBasisComponents().length; 
        // Compute map to 2d by 2d index
        compute1d2dArrayMaps();
        // Setup alpha weights of the 2d basis per generalised component
        this.alpha = new double[num1dBasisComponents][num1dBasisComponents][numGenComponents];
        for (int k = 0; k < numGenComponents; k++) {
            double[] wij = null;
            // Generalised component 0 is always the mean LSF; components 1.. follow the basis
            // component set in its own order.
            if (k == 0) {
                // Retrieve basis weight for mean LSF
                wij = ((BasisComponent2D) elsfCalibrationSet.getMeanLsf().getBasisComponent())
                        .getCompoundShapeletsWeights();
            } else {
                // Retrieve basis weights for all other components
                wij = ((BasisComponent2D) elsfCalibrationSet.getBasisComponentSet().getBasisComponents()[k - 1])
                        .getCompoundShapeletsWeights();
            }
            // wij is indexed by the flattened 2D order of compute1d2dArrayMaps, so that method has
            // to run first; each weight array must hold num2dBasisComponents entries.
            for (int s = 0; s < num2dBasisComponents; s++) {
                int i = this.al2d1dComponentIndex[s];
                int j = this.ac2d1dComponentIndex[s];
                // Set weights
                this.alpha[i][j][k] = wij[s];
            }
        }
        // set boolean to know if covariance info is available
        containsCovarianceInfo = (elsfCalibrationSet.getOpticalCorrections()!=null) &&
                ELSFUtil.containsCovarianceInfo(elsfCalibrationSet.getOpticalCorrections().getComponentAmplitudeSolutions());
        // beta is allocated once here and filled in place by setWeights, which setObsKey calls.
        beta = new double[num1dBasisComponents][num1dBasisComponents];
        if (containsCovarianceInfo) {
            // Covariance is only allocated when the solutions carry covariance; otherwise the
            // variance methods return zeros before they read it.
            covariance = new double[numGenComponents][numGenComponents]; //same size as for basis components
        }
        // The Legendre nodes must exist before setObsKey, which reads x to build dx and dy.
        setNumberOfGaussQuadraturePoints(numPointsGauss);
        // setObsKey must come last; it needs calUnit, nativeAcRate, alpha and the quadrature nodes
        // to be set already.
        setObsKey(obsKey);
    }

    public void setNumberOfGaussQuadraturePoints(int numPointsGaussToSet) {
        // Only 3 points or more are accepted, although the message says greater than 3. If dx
        // and dy were already built, they are rebuilt here at the new length with the current
        // smear.
        if  (numPointsGaussToSet < 3) {
            throw new IllegalArgumentException("Number of points in Gaussian quadrature must be greater than 3! Requested " + numPointsGaussToSet);
        }
        this.numPointsGauss = numPointsGaussToSet;
        this.x = new double[numPointsGaussToSet];
        this.w = new double[numPointsGaussToSet];
        GaussIntegratorFactory gif = new GaussIntegratorFactory();
        GaussIntegrator gi = gif.legendre(numPointsGaussToSet);
        for (int i=0; i< gi.getNumberOfPoints(); i++) {
            this.x[i] = gi.getPoint(i);
            this.w[i] = gi.getWeight(i);
        }
        if (this.dx != null) {
            rebuildQuadratureSteps();
        }
    }

    /**
     * Rebuild dx and dy from the current quadrature nodes, calibration unit gate and smear.
     */
    private void rebuildQuadratureSteps() {
        double lF = calUnit.getSelGate().getFiducialLine();
        double tdiLineMin = ELSFUtil.getMinTdiLine(calUnit.getSelGate());
        double tdiLineMax = ELSFUtil.getMaxTdiLine(calUnit.getSelGate());
        this.dx = new double[numPointsGauss];
        this.dy = new double[numPointsGauss];
        for (int i=0; i < numPointsGauss; i++) {
            double l = tdiLineMax + 0.5*(x[i]+1)*(tdiLineMin-tdiLineMax);
            double lFactor = (lF-l)/(tdiLineMin-tdiLineMax);
            this.dx[i] = lFactor * this.alSmear;
            this.dy[i] = lFactor * this.acSmear;
        }
    }
    /**
     * Retrieve relevant parameters given FOV/CCD rows/strips, read AC rate and integration time
     */
    protected void setNativeAcRateIntTime() {
        // With no calibration unit both rates multiply to zero smear. setObsKey still reads
        // calUnit for a non-null key, so a null calUnit only works with a null obsKey.
        if (calUnit==null) {
            logger.warn("No CalibrationUnit supplied; analytic AL/AC smearing will be fixed at zero.");
            this.integrationTime = 0.0;
            this.nativeAcRate = 0.0;
        }
        else {
            try {
                this.nativeAcRate = NativeAcRateUtil.getNativeAcRate(calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip());
            } catch (GaiaException e) {
                // A checked failure is turned into an unchecked one because this runs inside the
                // constructor.
                throw new GaiaRuntimeException("Could not get native AC rate for non-nominal FOV/device combination!", e) ;
            }
            //total integration time of the selected gate
            this.integrationTime = calUnit.getSelGate().getIntegrationTimeAsSecs();
        }
    }
    
    /**
     * Compute the maps from the flattened 2D shapelet index to the 1D AL and AC component indices.
     * The 2D components are ordered by increasing total order (AL index + AC index), and within
     * each total order by increasing AC index.
     */
    protected void compute1d2dArrayMaps() {
        int totalNumComponents = num1dBasisComponents * num1dBasisComponents;
        al2d1dComponentIndex = new int[totalNumComponents];
        ac2d1dComponentIndex = new int[totalNumComponents];
        int idx2d = 0;
        // First block: the anti-diagonals starting on the AL axis, total order alIdx, AC index
        // increasing, so al = alIdx - acIdx. With 3 components this gives
        // (0,0),(1,0),(0,1),(2,0),(1,1),(0,2).
        for (int alIdx = 0; alIdx < num1dBasisComponents; alIdx++) {
            for (int acIdx = 0; acIdx <= alIdx; acIdx++) {
                al2d1dComponentIndex[idx2d] = alIdx - acIdx;
                ac2d1dComponentIndex[idx2d] = acIdx;
                idx2d++;
            }
        }
        // Second block: the remaining anti-diagonals with total order above n-1, AC index
        // increasing. With 3 components this gives (2,1),(1,2),(2,2), which fills all n*n slots in
        // the order of the stored compound weights.
        for (int acIdx = 1; acIdx < num1dBasisComponents; acIdx++) {
            for (int alIdx = num1dBasisComponents - 1; alIdx >= acIdx; alIdx--) {
                al2d1dComponentIndex[idx2d] = alIdx;
                // Chooses the AC index so that al + ac equals acIdx + n - 1, the total order of
                // this anti-diagonal.
                ac2d1dComponentIndex[idx2d] = (acIdx + num1dBasisComponents - 1) - alIdx;
                idx2d++;
            }
        }
    }

    @Override
    public void setObsKey(ElsfObservationKey obsKey) {
        // With no obsKey or no optical corrections, the weights are 1 for the mean LSF and 0 for
        // all other components.
        double weights[] = new double[this.numGenComponents];
        this.alShift = 0;
        this.acShift = 0;
        this.alSmear = 0;
        this.acSmear = 0;
        weights[0] = 1.0;
        this.parametersAreClamped = false;
        if (obsKey != null) {
            //    - Compute smearing
            this.acSmear = (obsKey.getAcRate() - this.nativeAcRate) * this.integrationTime;
            this.alSmear = (ELSFUtil.TDI1_PER_SECOND - obsKey.getAlRate()) * this.integrationTime;
            // Optional override: SM window class 1 can be forced to zero AL smear by property.
            if (calUnit.getSelCcdStrip().isSm() && calUnit.getSelWinClass()==1 && fixZeroAlSmearSmWc1) {
                this.alSmear = 0.0;
            }
            // A copy is made so that clamping changes the stored key and not the caller's key.
            this.clampedObsKey = new ElsfObservationKeyImpl(obsKey);
            //    - Compute values needed for quadrature integration
            double l[] = new double[numPointsGauss]; //temporary line positions
            this.dx = new double[numPointsGauss]; //final array for quadrature at detector pixel sampling scale
            this.dy = new double[numPointsGauss]; //final array for quadrature at detector pixel sampling scale
            double lF = calUnit.getSelGate().getFiducialLine();
            double tdiLineMin = ELSFUtil.getMinTdiLine(calUnit.getSelGate());
            double tdiLineMax = ELSFUtil.getMaxTdiLine(calUnit.getSelGate());
            for (int i=0; i < numPointsGauss; i++) {
                // Maps each Legendre node from [-1, 1] onto the TDI line range: x = -1 gives
                // tdiLineMax and x = 1 gives tdiLineMin.
                l[i] = tdiLineMax + 0.5*(x[i]+1)*(tdiLineMin-tdiLineMax);
            }
            // now convert to distance in pixels between l (line index on the CCD) and the fiducial line
            for (int i=0; i < numPointsGauss; i++) {
                // lFactor is the fractional distance of each quadrature line from the fiducial
                // line over the whole line span, so dx and dy are the smear offsets for that line.
                // For example, with min 0, max 4, fiducial 2 and line 0, lFactor = 2 / -4 = -0.5
                // and dx = -0.5 * alSmear.
                double lFactor = (lF-l[i])/(tdiLineMin-tdiLineMax);
                this.dx[i] = lFactor * this.alSmear; 
                this.dy[i] = lFactor * this.acSmear; 
            }
            //    - Apply DPAC Optical Corrections if any        	
            OpticalCorrections optCor = elsfCalibrationSet.getOpticalCorrections(); 
            if (optCor != null) {
                if (this.applyLsfPsfCalibrationConstraints) {
                    // Special case: compute reference corrections at the default effective wavenumber to derive the AL/AC shifts
                    ElsfObservationKey obsKeyRef = new ElsfObservationKeyImpl(obsKey); //Use same parameters as obsKey, then update the wavenumber
                    obsKeyRef.setWaveNumber(BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT);
                    computeOpticalCorrections(optCor,obsKeyRef,weights,null);
                    // Shifts are the negated derivative weights at the default wavenumber. They
                    // are added back after the real correction below, so only the part of the
                    // derivative weights that depends on wavenumber is left.
                    this.alShift = -weights[this.derivMeanAlBasisComponentIndex];
                    this.acShift = -weights[this.derivMeanAcBasisComponentIndex];
                    this.parametersAreClamped = false;
                    // The reference pass may have clamped and marked the key; clamped state is
                    // reset here so that only the real obsKey pass below decides it.
                    this.clampedObsKey = new ElsfObservationKeyImpl(obsKey); //Now reset the clampedObsKey again to that passed to manage ranges later
                }
                // This second pass overwrites the weights set for the reference key. The shifts
                // must already be stored in alShift and acShift at this point.
                computeOpticalCorrections(optCor,obsKey,weights,this.covariance);
                weights[this.derivMeanAlBasisComponentIndex] += this.alShift;
                weights[this.derivMeanAcBasisComponentIndex] += this.acShift;
            }
        }
        setWeights(weights, this.covariance);
        // The restricted model is chosen if either smear is small, not only when both are. The
        // quadrature arrays dx and dy are still built above and are simply not used on this path.
        this.use1dBy1dModel = Math.abs(this.alSmear) <= AL_ABS_SMEAR_THRESHOLD_TDI || Math.abs(this.acSmear) <= AC_ABS_SMEAR_THRESHOLD_PIX;
    }

    /**
     * Extract an interpolated value or values from the OpticalCorrections amplitude solutions.
     * 
     * @param optCor the Optical corrections to be applied
     * @param obsKey the obsKey used to define wavenumber effective and wincpos
     * @param weights weights on basecomponents, to be modified
     * @param covMat the Covariance to be computed (if null only parameters estimates on the basis components are calculated and set in weights)
     */
    private void computeOpticalCorrections(OpticalCorrections optCor,ElsfObservationKey obsKey,double[] weights,double[][] covMat) {
        ComponentAmplitudeSolution[] cas = optCor.getComponentAmplitudeSolutions();
        // All amplitude solutions are assumed to share the dimension names and ranges of the first
        // one.
        DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        double[][] dimRanges = cas[0].getDimensionRanges();

        int tdiLineDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.TDILINE);
        int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        int winAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);

        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] winAcPosRange = dimRanges[winAcPosDimIdx];
        double[] tdiLineRange = dimRanges[tdiLineDimIdx];
        // TDI line is always taken from the gate's fiducial line and is never clamped, unlike
        // wavenumber and AC position.
        double tdiLine = calUnit.getSelGate().getFiducialLine();
		double nuEff = obsKey.getWaveNumber();
		double winAcPos = obsKey.getWinAcPos();

        // Check ranges - if outside then clamp
		if (nuEff < nuEffRange[0] || nuEff > nuEffRange[1]) {
			nuEff = Math.min(Math.max(nuEff, nuEffRange[0]), nuEffRange[1]);
			this.clampedObsKey.setWaveNumber(nuEff);
			this.parametersAreClamped = true;
		}
		if (winAcPos < winAcPosRange[0] || winAcPos > winAcPosRange[1]) {
			winAcPos = Math.min(Math.max(winAcPos, winAcPosRange[0]), winAcPosRange[1]);
			// The AC position is stored back as short, so a clamped fractional bound is truncated
			// in the key, though not in the normalised value used below.
			this.clampedObsKey.setWinAcPos((short)winAcPos);
			this.parametersAreClamped = true;
		}
		// Normalises to [0,1] over each calibrated range; a range with equal bounds divides by
		// zero.
		double nuEffNorm = (nuEff - nuEffRange[0]) / (nuEffRange[1] - nuEffRange[0]);
		double winAcPosNorm = (winAcPos - winAcPosRange[0]) / (winAcPosRange[1] - winAcPosRange[0]);
		double tdiLineNorm = (tdiLine - tdiLineRange[0]) / (tdiLineRange[1] - tdiLineRange[0]);

		int nDim = dimNames.length;
		if (nDim != 3) {
			throw new GaiaRuntimeException(
					"Dimensions (" + nDim + ") not implemented: only 3 supported!");
		}
		double[] splineCoords = new double[nDim];
		// Coordinates are placed by dimension index so the spline always gets them in the order of
		// its own dimensions.
		splineCoords[winAcPosDimIdx] = winAcPosNorm;
		splineCoords[nuEffDimIdx] = nuEffNorm;
		splineCoords[tdiLineDimIdx] = tdiLineNorm;
		// Without covariance: get the trisplines from the OpticalCorrections and interpolate with the normalised abscissa
		if (!this.containsCovarianceInfo) {
			Trispline[] optCorTrisplines = ELSFUtil.getTrisplines(cas);
			for (int enabledComponentIndex = 0; enabledComponentIndex < cas.length; enabledComponentIndex++) {
				int basisComponentId = cas[enabledComponentIndex].getComponentId(); //order as for dimRanges, cas, trisplines
				// Only enabled components are written; weights of other components keep their
				// previous value, 0 or the mean's 1.
				weights[basisComponentId] = optCorTrisplines[enabledComponentIndex].getModelValue(splineCoords[0],splineCoords[1],splineCoords[2],false)[0];
			}
		}
		//In this case containsCovarianceInfo is true.
		else {
			// Returns weights to be applied to sampler components and can also return covariance between any two parameters
			MultipleTrispline multiTrispline = ELSFUtil.getMultipleTrispline(cas);
			double[] amplitudes = multiTrispline.getSolution(splineCoords[0], splineCoords[1], splineCoords[2], 0, 0, 0);
			double [][] cov = null;
			if (covMat!=null) {
				cov = multiTrispline.getCovariance(splineCoords[0], splineCoords[1], splineCoords[2], 0, 0, 0);
				// Zero the row and column of the mean component
				// WE ASSUME here that we deal with the covariance of the parameter weights, not of the PSF/LSF errors...
				if (covMat!=null) {
					// The mean component row and column are zeroed because its weight is fixed at
					// 1 and carries no uncertainty.
					covMat[0][0] = 0.0;
					for (int i = 1; i < weights.length; i++) {
						covMat[0][i] = 0.0;
						covMat[i][0] = 0.0;
					}
				}				
			}
			for (int enabledCompIdx= 0; enabledCompIdx < cas.length; enabledCompIdx++) {
				int basisComponentId = cas[enabledCompIdx].getComponentId(); //order as for dimRanges, cas, trisplines
				weights[basisComponentId] = amplitudes[enabledCompIdx]; //same order as in cas
				// Only the nEnabled x nEnabled submatrix is filled, at the positions given by the component ids
				for (int enabledCompIdx2 = enabledCompIdx; enabledCompIdx2  < cas.length; enabledCompIdx2 ++) {
					int basisComponentId2 = cas[enabledCompIdx2].getComponentId(); //order as for dimRanges, cas, trisplines
					if (covMat!=null) {
						covMat[basisComponentId][basisComponentId2] = cov[enabledCompIdx][enabledCompIdx2];
						covMat[basisComponentId2][basisComponentId] = covMat[basisComponentId][basisComponentId2]; // symmetric matrix
					}
				}
			}			
		}    	
	}
    

    /**
     * Update the 2D generalised shapelet weights to correspond to the supplied  generalised shapelet set.
     * Only for the generalised shapelets model
     * 
     * @param weights An array of Generalised Shapelets to approximate the LSF, ordered by the weights of the basis.
     *        The first element refers to the weight of the mean 2D bases; the following ones refer to the
     *        components of the basis component set, in the same order.
     * @param gsCovariance covariance matrix to be used    
     */
    public void setWeights(double[] weights, double[][] gsCovariance) {
        if (weights.length != this.numGenComponents) {
            throw new CalibrationToolsInvalidDataException("Got weights for " + weights.length
                    + " generalised shapelets, but only " + this.numGenComponents
                    + " generalised shapelets are present!");
        }
        // beta[i][j] = sum over k of alpha[i][j][k] * weights[k], which collapses all generalised
        // components into one 2D shapelet weight grid used by the PSF methods.
        for (int i = 0; i < this.num1dBasisComponents; i++) {
            for (int j = 0; j < this.num1dBasisComponents; j++) {
                this.beta[i][j] = 0;
                double[] a = this.alpha[i][j];
                for (int k = 0; k < this.numGenComponents; k++) {
                    this.beta[i][j] += a[k] * weights[k];
                }
            }
        }
        // A null covariance keeps the current matrix, so the weights can change while the last
        // covariance stays in place.
        if (gsCovariance!=null) {
            this.covariance = gsCovariance;
        }
    }

    public int getAlComponentOrder(int shapeletComponentOrder) {
        return al2d1dComponentIndex[shapeletComponentOrder];
    }

    public int getAcComponentOrder(int shapeletComponentOrder) {
        return ac2d1dComponentIndex[shapeletComponentOrder];
    }

    @Override
    public void setALLocation(double alLocation) {
        this.alSampler.setLocation(alLocation);
    }

    @Override
    public double getALLocation() {
        return this.alSampler.getLocation();
    }

    @Override
    public void setACLocation(double acLocation) {
        this.acSampler.setLocation(acLocation);
    }

    @Override
    public double getACLocation() {
        return this.acSampler.getLocation();
    }
    /**
     * Whether the observation parameters passed to {@link #setObsKey(ElsfObservationKey)} were clamped
     * to the range covered by the calibration.
     * @return true if the parameters were clamped
     */
    @Override
    public boolean getObsParamsAreClamped() {
        return this.parametersAreClamped;
    }   
    
    /**
     * If {@link #getObsParamsAreClamped()} returns true this returns the
     * ObsKey that was used to calculate the model (which differs from the one
     * passed to {@link #setObsKey(ElsfObservationKey)}).
     * @return if {@link #getObsParamsAreClamped()} true this returns the
     * obsKey used after clamping.
     */
    @Override
    public ElsfObservationKey getClampedObsKey() {
        return this.clampedObsKey;
    }   
    
    /**
     * Retrieve the name of the PSF model calculated.
     * 
     * @return The name of the PSF model calculated.
     */
    @Override
    public String getModelName() {
        return "Generalised Shapelets (excluding TDI line dependence)";
    }

    /**
     * For the Covariance
     *
     * @param swsInfo Sampled Window Stamp Details
     * @return the Covariance matrix; returns a matrix of zeroes if there is no error information
     * in the calibration solution
     */
    @Override
    public double[][] getModelCovariance(final SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        if (!this.containsCovarianceInfo) {
            logger.warn(PSF_ERRORS);
            // An all-zero matrix is returned, with one warning per call, when there is no
            // covariance.
            return new double[swsInfo.getTotalSamples()][swsInfo.getTotalSamples()];
        }
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
        double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false /*AL samples*/, alOffset, numAlSamplesSubWindow);
        double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true /*AC samples*/, 0, swsInfo.getAcSamples());
        // The bases cache holds values only, so its first dimension is 1; the call below must pass
        // false for derivatives.
        prepareBasesCache(swsInfo.getTotalSamples(), this.numGenComponents); 
        computeBasesPerSample(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize(), basesCache, alOffset, false); // derivatives not needed
        // Compute the Compound Shapelets covariance as in the paper: C * V * C^T
        // where: 
        // C = local basis matrix (numObservations x numComponents) for a given obsKey (sub-)gated sample 
        // V = covariance matrix (numComponents x numComponents)
        Matrix c = new Matrix(basesCache[0]); // local basis matrix (numObservations x numComponents)
        // The full matrix is n x n in samples, so its cost grows with the square of the window
        // size; getModelVariance builds only the diagonal.
        Matrix cov = new Matrix(this.covariance); // variance and covariance empirical matrix (numComponents x numComponents)
        Matrix covSamples = c.times(cov.times(c.transpose())); 
        return covSamples.getArray();
    }

    /**
     * For the Variance at each pixel
     *
     * @param swsInfo Sampled Window Stamp Details
     * @return the Variance at each pixel; returns an array of zeroes if there is no error information
     * in the calibration solution
     */
    @Override
    public double[] getModelVariance(final SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        if (!this.containsCovarianceInfo) {
            logger.warn(PSF_ERRORS);
            return new double[swsInfo.getTotalSamples()];
        }
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
        double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false /*AL samples*/, alOffset, numAlSamplesSubWindow);
        double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true /*AC samples*/, 0, swsInfo.getAcSamples());
        prepareBasesCache(swsInfo.getTotalSamples(), this.numGenComponents); 
        computeBasesPerSample(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize(), basesCache, alOffset, false); // derivatives not needed
        // Compute the Compound Shapelets variance as in the paper: C * V * C^T
        // where: 
        // C = local basis matrix (numObservations x numComponents) for a given obsKey (sub-)gated sample 
        // V = covariance matrix (numComponents x numComponents)
        double[][] m =  new double[this.numGenComponents][swsInfo.getTotalSamples()];
        double tmp;
        for (int k1 = 0; k1 < this.numGenComponents; k1++) {
            for (int sIdx = 0; sIdx < swsInfo.getTotalSamples(); sIdx++) {
                tmp = 0;
                for (int k2 = 0; k2 < this.numGenComponents; k2++) {
                    tmp += this.covariance[k1][k2] * basesCache[0][sIdx][k2];
                }
                m[k1][sIdx] = tmp;
            }
        }        
        // Now compute the product with C^T to extract the diagonal terms only!
        double[] variance = new double[swsInfo.getTotalSamples()];
        for (int sIdx = 0; sIdx < swsInfo.getTotalSamples(); sIdx++) {
            for (int k = 0; k < this.numGenComponents; k++) {
                variance[sIdx] += basesCache[0][sIdx][k] * m[k][sIdx];
            }
        }
        return variance;
    }
    
    
    /**
     * For the Covariance
     *
     * @param als AL locations per sample
     * @param acs AC locations per sample
     * @param pixPerSampleAl number of pixel per sample AL direction
     * @param pixPerSampleAc number of pixel per sample AC direction
     * @return the Covariance matrix; returns a matrix of zeroes if there is no error information
     * in the calibration solution
     */
    @Override
    public double[][] computeCovariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc) {
        int nSamples = als.length * acs.length;
        if (!this.containsCovarianceInfo) {
            logger.warn(PSF_ERRORS);
            return new double[nSamples][nSamples];
        }
        prepareBasesCache(nSamples, this.numGenComponents); 
        computeBasesPerSample(als, acs, pixPerSampleAl, pixPerSampleAc, basesCache, 0, false); // no derivatives needed
        // Compute the Compound Shapelets covariance as in the paper: C * V * C^T
        // where: 
        // C = local basis matrix (numObservations x numComponents) for a given obsKey (sub-)gated sample 
        // V = covariance matrix (numComponents x numComponents)
        Matrix c = new Matrix(basesCache[0]); // local basis matrix (numObservations x numComponents)
        Matrix cov = new Matrix(this.covariance); // variance and covariance empirical matrix (numComponents x numComponents)
        Matrix covSamples = c.times(cov.times(c.transpose())); 
        return covSamples.getArray();
    }
    
    /**
     * For the Variance
     *
     * @param als per sample
     * @param acs per sample
     * @param pixPerSampleAl number of pixel per sample AL direction
     * @param pixPerSampleAc number of pixel per sample AC direction
     * @return the Variance; returns an array of zeroes if there is no error information
     * in the calibration solution
     */
    @Override
    public double[] computeVariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc) {
        int nSamples = als.length * acs.length;
        if (!this.containsCovarianceInfo) {
            logger.warn(PSF_ERRORS);
            return new double[nSamples];
        }
        prepareBasesCache(nSamples, this.numGenComponents); 
        computeBasesPerSample(als, acs, pixPerSampleAl, pixPerSampleAc, basesCache, 0, false); // no derivatives needed
        // Compute the Compound Shapelets variance as in the paper: C * V * C^T
        // where: 
        // C = local basis matrix (numObservations x numComponents) for a given obsKey (sub-)gated sample 
        // V = covariance matrix (numComponents x numComponents)
        double[][] m =  new double[this.numGenComponents][nSamples];
        double tmp;
        for (int k1 = 0; k1 < this.numGenComponents; k1++) {
            for (int sIdx = 0; sIdx < nSamples; sIdx++) {
                tmp = 0;
                for (int k2 = 0; k2 < this.numGenComponents; k2++) {
                    tmp += this.covariance[k1][k2] * basesCache[0][sIdx][k2];
                }
                m[k1][sIdx] = tmp;
            }
        }        
        // Now compute the product with C^T to extract the diagonal terms only!
        double[] variance = new double[nSamples];
        for (int sIdx = 0; sIdx < nSamples; sIdx++) {
            for (int k = 0; k < this.numGenComponents; k++) {
                variance[sIdx] += basesCache[0][sIdx][k] * m[k][sIdx];
            }
        }
        return variance;
    }
    
    /**
     * Compute PSF value and first order derivatives (of PSF values) along AL and AC directions, at a given (al, ac) position
     * 
     * @param al shift of the center of continuous PSF (to be used with this sampler) with respect to the central pixel along AL
     * @param ac shift of the center of continuous PSF (to be used with this sampler) with respect to the central pixel along AC
     * @param pixPerSampleAl sampling of an integration in pixels along AL
     * @param pixPerSampleAc sampling of an integration in pixels along AC
     * @return double[3] containing value, dPSF along AL and dPSF along AC
     */
    @Override
    public double[] computeValueAndFirstDerivatives(double al, double ac, int pixPerSampleAl, int pixPerSampleAc) {
        double psf[][] =  computeValueAndFirstDerivatives(new double[]{al}, new double[]{ac}, pixPerSampleAl, pixPerSampleAc);
        return new double[]{psf[0][0],psf[1][0],psf[2][0]};
    }

    /**
     * Compute PSF values and first order derivatives (of PSF values) along AL and AC directions, at given (al, ac) positions
     * 
     * @param alsPerSample sampling of an integration in pixels along AL direction
     * @param acsPerSample sampling of an integration in pixels along AC direction
     * @param pixPerSampleAl continuous PSF is sampled N times per each AL sampling unit (numAl) to allow integration
     * @param pixPerSampleAc continuous PSF is sampled M times per each AC sampling unit (numAc) to allow integration
     * @return double[3][] container; the 3 parts are: value, dPSF along AL and dPSF along AC; each part contains a set of samples
     */
    @Override
    public double[][] computeValueAndFirstDerivatives(double[] alsPerSample, double[] acsPerSample, int pixPerSampleAl, int pixPerSampleAc) {
        double[][] psf = new double[3][alsPerSample.length*acsPerSample.length];
        // alOffset is 0 because the output array covers only the given locations.
        computePsfPerSample(alsPerSample, acsPerSample, pixPerSampleAl, pixPerSampleAc, psf, 0, true); // with derivatives; fixed al offset
        return psf;
    }
    
    /**
     * Compute PSF values along AL and AC directions, at given (al, ac) positions
     * 
     * @param alsPerSample sampling of an integration in pixels along AL direction
     * @param acsPerSample sampling of an integration in pixels along AC direction
     * @param pixPerSampleAl continuous PSF is sampled N times per each AL sampling unit (numAl) to allow integration
     * @param pixPerSampleAc continuous PSF is sampled M times per each AC sampling unit (numAc) to allow integration
     * @return double[] returning an array of PSF values along al and ac direction, one per window sample
     */
    @Override
    public double[] computeValue(double[] alsPerSample, double[] acsPerSample, int pixPerSampleAl, int pixPerSampleAc) {
        double[][] psf = new double[1][alsPerSample.length*acsPerSample.length];
        computePsfPerSample(alsPerSample, acsPerSample, pixPerSampleAl, pixPerSampleAc, psf, 0, false); // without derivatives
        return psf[0];
    }
    
    /**
     * Compute PSF value and first order derivatives (of PSF values) along AL and AC directions,
     * at the sample center locations of this swsInfo
     * 
     * @param swsInfo of the window from which to extract the values at the locations of samples 
     * @return double[3] containing the three 1d arrays: value, dPSF along AL and dPSF along AC; each part contains a set of samples
     */
    @Override
    public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo) {
    	return getModelSamplesAndDerivatives(swsInfo,0,swsInfo.getAlSamples());
    }
    
    /**
     * Compute PSF values along AL and AC directions,
     * at the sample center locations of this swsInfo
     * 
     * @param swsInfo of the window from which to extract the values at the locations of samples 
     * @return double[] array of PSF values along al and ac direction, one per window sample
     */
    @Override
    public double[] getModelSamples(SwsInfo swsInfo) {
        return getModelSamples(swsInfo,0,swsInfo.getAlSamples());
    }    

    /**
     * Compute PSF values and first order derivatives (of PSF values) along AL and AC directions,
     * at the sample center locations of this swsInfo,
     * for the selected subset of AL samples
     * 
     * @param swsInfo of the window from which to extract the values at the locations of samples
     * @param alOffset index of the first selected AL sample
     * @param numAlSamplesSubWindow number of AL samples to include
     * @return double[3] containing the three 1d arrays: value, dPSF along AL and 
     * dPSF along AC; each part contains a set of samples
     */
    @Override
    public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
        double[] als=ElsfSwsUtil.getSampleLocs(swsInfo, false /*AL samples*/, alOffset, numAlSamplesSubWindow);
        double[] acs=ElsfSwsUtil.getSampleLocs(swsInfo, true /*AC samples*/, 0, swsInfo.getAcSamples());
        double[][] psf = new double[3][swsInfo.getTotalSamples()];
        // psf is sized for the whole window; alOffset puts the subwindow rows in their place, and
        // the other rows stay zero.
        computePsfPerSample(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize(), psf, alOffset, true); // with derivatives
        return psf;
    }
    
    /**
     * Compute PSF values along AL and AC directions,
     * at the sample center locations of this swsInfo,
     * for the selected subset of AL samples
     * 
     * @param swsInfo of the window from which to extract the values at the locations of samples
     * @param alOffset index of the first selected AL sample
     * @param numAlSamplesSubWindow number of AL samples to include
     * @return double[] array of PSF values along al and ac direction, one per window sample
     */
    @Override
    public double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
        double[] als=ElsfSwsUtil.getSampleLocs(swsInfo, false /*AL samples*/, alOffset, numAlSamplesSubWindow);
        double[] acs=ElsfSwsUtil.getSampleLocs(swsInfo, true /*AC samples*/, 0, swsInfo.getAcSamples());
        double[][] psf = new double[1][swsInfo.getTotalSamples()];
        computePsfPerSample(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize(), psf, alOffset, false); // without derivatives
        return psf[0];
    }
    
    /**
     * For the Variance at each sample of the whole window
     *
     * @param swsInfo Sampled Window Stamp Details
     * @return the Variance at each sample; an array of zeroes if there is no error information
     */
    @Override
    public double[] getModelVariance(SwsInfo swsInfo) {
    	return getModelVariance(swsInfo,0,swsInfo.getAlSamples());
    }

    /**
     * For the Covariance of the samples of the whole window
     *
     * @param swsInfo Sampled Window Stamp Details
     * @return the Covariance matrix [nSamples * nSamples]; a matrix of zeroes if there is no error information
     */
    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo) {
        return getModelCovariance(swsInfo,0,swsInfo.getAlSamples());
    }

    /**
     * For the prototype sampler: builds a mask to exclude only the contiguous regions gated out.
     * Aliasing may be partially masked.
     *
     * @param swsInfo Sampled Window Stamp Details
     * @return builds a significance mask for each (unique) sample within the Details
     */
    @Override
    public boolean[] getModelMask(SwsInfo swsInfo) {
        return getModelMask(swsInfo,0,swsInfo.getAlSamples());
    }

    /**
     * The AL and AC shifts derived from the optical corrections.
     *
     * @return double[2] containing the AL and AC shifts
     */
    @Override
    public double[] getAlAcShifts() {
        return new double[]{this.alShift, this.acShift};
    }

    /**
     * Signal Level Corrections are not supported by this sampler.
     *
     * @param slcEnabled must be false
     */
    @Override
    public void setSlcEnabled(boolean slcEnabled) {
        if (slcEnabled) {
            throw new GaiaRuntimeException("Signal Level Corrections are not supported by the "
                    + getClass().getSimpleName());
        }
    }

    @Override
    public boolean getSlcEnabled() {
        return false;
    }

    @Override
    public boolean hasSlc() {
        return false;
    }

    /**
     * For the prototype sampler: build a mask to exclude data outside the contiguous stamps (i.e. the non-contiguous regions gated out).
     * Aliasing may be partially masked.
     *
     * @param swsInfo Sampled Window Stamp Details
     * @param alOffset index of the first selected AL sample
     * @param numAlSamplesSubWindow number of AL samples to include
     * @return builds a significance mask for each (unique) sample within the Details
     */
    @Override
    public boolean[] getModelMask(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
        boolean[] mask = new boolean[swsInfo.getTotalSamples()];
        Arrays.fill(mask, true);
        // Samples inside the selected AL subwindow start unmasked (false); samples outside it stay
        // true.
        for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; alSampleIdx++) {
            for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {
                int sampleIdx = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
                mask[sampleIdx] = false;
            }
        }
        // Masking of gated regions is only applied when optical corrections give a start time.
        if (elsfCalibrationSet != null 
                && elsfCalibrationSet.getOpticalCorrections()!= null ) {
            long obmtNs = elsfCalibrationSet.getOpticalCorrections().getStartTime();
            ElsfSwsUtil.setModelMask2d(mask, swsInfo, alOffset, numAlSamplesSubWindow, calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(), calUnit.getSelGate(), this.alSampler.getLocation(), this.acSampler.getLocation(), obmtNs);
        }
        return mask;
    }

    /**
     * For the cubic spline-based models this method defines the actual design matrix rows for a set of samples, except
     * for the independent term. Rows are only computed for samples selected by the mask; the other rows are null.
     * Each row element is the product of a trispline coefficient of a component and the 2d basis value of that
     * component at the sample.
     * 
     * @param alSampleLocs AL samples locations in pixels
     * @param acSampleLocs AC samples locations in pixels
     * @param pixPerSampleAl numPixels within a sample along AL direction
     * @param pixPerSampleAc numPixels within a sample along AC direction
     * @param triSplines      used to model optical/amplitudes solutions
     * @param enabledComponentIds ids of the components matching the triSplines
     * @param nuEffNorm normalised effective wavenumber
     * @param acPosNorm normalised window AC position
     * @param mask flags selecting the samples for which rows are computed
     * @param dimNames dimensions of splines/design matrix
     * @return the design matrix rows, one per sample
     */
    public double[][] computeDesignMatrixRows(double[] alSampleLocs, double[] acSampleLocs, 
            int pixPerSampleAl, int pixPerSampleAc, Trispline[] triSplines,
            short[] enabledComponentIds, double nuEffNorm, double acPosNorm, //normalised positions
            boolean[] mask, DimensionName[] dimNames) {
        int nSamples = alSampleLocs.length * acSampleLocs.length;
        prepareBasesCache(nSamples, this.numGenComponents); //final shape 1 x numSamples x numGenComponents
        computeBasesPerSample(alSampleLocs, acSampleLocs, pixPerSampleAl, pixPerSampleAc, basesCache, 0, false); // no derivative
        double[][] triSplinesCoeffsPerBase = new double[triSplines.length][];
        int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        int acPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
        double[] splineCoords = new double[dimNames.length];
        splineCoords[acPosDimIdx] = acPosNorm;
        splineCoords[nuEffDimIdx] = nuEffNorm;
        int nPar = 0;
        //compute spline coefficients with input normalised coordinates
        for (int cIdx = 0; cIdx < triSplines.length; cIdx++) {
            // The TDI line coordinate stays at 0 here because only wavenumber and AC position are
            // set.
            triSplines[cIdx].setTrisplineCoeffs(splineCoords[0], splineCoords[1], splineCoords[2], 0, 0, 0);
            triSplinesCoeffsPerBase[cIdx] = triSplines[cIdx].getTrisplineCoeffsArray();
            nPar += triSplinesCoeffsPerBase[cIdx].length;
        }
        //loop over samples 
        double[][] rows = new double[nSamples][];
        for (int sIdx = 0; sIdx < nSamples; sIdx++) {
            // Rows not selected by the mask stay null, not zero-filled.
            if (mask[sIdx]) {
                rows[sIdx] = new double[nPar];
                int totalParIdx = 0; //loop over spline components ('enabled' ones if smaller arrays are passed)
                for (int cIdx = 0; cIdx < triSplines.length; cIdx++) {
                    int nParTriSpl = triSplinesCoeffsPerBase[cIdx].length;
                    // k maps the spline position to its generalised component, so each coefficient
                    // is scaled by that component's basis value.
                    int k = enabledComponentIds[cIdx]; //in case we have smaller arrays with only enabled component
                    for (int pIdx = 0; pIdx < nParTriSpl; pIdx++) {
                    	rows[sIdx][totalParIdx + pIdx] = triSplinesCoeffsPerBase[cIdx][pIdx] * basesCache[0][sIdx][k];
                    }
                    totalParIdx += nParTriSpl;
                }
            }
        }
        return rows;
    }
    
    /** This method populates the bases weights per sample for the restricted 1d-by-1d model, using the
     * previously computed alpha weights. The results from the 2d bases for each pixel are summed up per sample.
     * 
     * @param alSampleLocs Locations along AL of samples (pixel units)
     * @param acSampleLocs Locations along AC of samples (pixel units)
     * @param numPixAlPerSample AL sub-sampling of each sample for numeric integration
     * @param numPixAcPerSample AC sub-sampling of each sample for numeric integration
     * @param bases bases weights shaped as [value, der. AL, der. AC][samples][components bases]
     * @param alOffset 
     *          an offset to be added to the al samples (in units of sample size)
     * @param incDerivs  
     *          are derivatives required?
     */
    private void computeBasesPerSampleRestricted(double[] alSampleLocs,
            double[] acSampleLocs, int numPixAlPerSample, int numPixAcPerSample, double[][][] bases, int alOffset, boolean incDerivs) {
        //in restricted model sum over the pixels: 1 sample size in pixels (!= sub-samples per sample)        
        double[] alPixelLocs = ElsfSwsUtil.getSubSampleLocs(alSampleLocs, numPixAlPerSample, 1);  //1 sample size in pixels
        double[] acPixelLocs = ElsfSwsUtil.getSubSampleLocs(acSampleLocs, numPixAcPerSample, 1);  //1 sample size in pixels
        // Restricted mode samples each pixel once; when that direction's smear is above threshold,
        // sample1dBases is asked to apply smear analytically.
        this.fi = prepareCache(this.fi, alPixelLocs.length, this.num1dBasisComponents);
        this.gj = prepareCache(this.gj, acPixelLocs.length, this.num1dBasisComponents);
        ELSFUtil.sample1dBases(this.fi, this.alSampler, alPixelLocs, incDerivs, this.alSmear, Math.abs(alSmear) > AL_ABS_SMEAR_THRESHOLD_TDI);
        ELSFUtil.sample1dBases(this.gj, this.acSampler, acPixelLocs, incDerivs, this.acSmear, Math.abs(acSmear) > AC_ABS_SMEAR_THRESHOLD_PIX);
        for (int alIdx = 0; alIdx < alPixelLocs.length; alIdx++) {
            // Integer division gathers numPixPerSample consecutive pixel entries into one sample;
            // bases is added to, so the caller must zero it first.
            int alSampleIdx = alIdx/numPixAlPerSample;
            double[][] fiTmp = this.fi[alIdx];
            for (int acIdx = 0; acIdx < acPixelLocs.length; acIdx++) {
                int acSampleIdx = acIdx/numPixAcPerSample;
                double[][] gjTmp = this.gj[acIdx];
                // Samples are laid out AL-major: row (alSampleIdx + alOffset) times the AC count,
                // plus the AC sample.
                int sIdx = (alSampleIdx + alOffset) * acSampleLocs.length + acSampleIdx; //sample linear index to be updated
                //loop on sampling of each shapelet one-dimensional profile
                for (int i = 0; i < this.num1dBasisComponents; i++) { 
                    double[] fiTmp2 = fiTmp[i];
                    for (int j = 0; j < this.num1dBasisComponents; j++) { 
                        double[] wk = this.alpha[i][j];
                        double shapelet = fiTmp2[0] * gjTmp[j][0];
                        for (int k = 0; k < this.numGenComponents; k++) {
                            bases[0][sIdx][k] += shapelet * wk[k];
                        }
                        if (incDerivs) {
                            double dsdx = fiTmp2[1] * gjTmp[j][0];
                            double dsdy = fiTmp2[0] * gjTmp[j][1];
                            for (int k = 0; k < this.numGenComponents; k++) {
                                bases[1][sIdx][k] += dsdx * wk[k];
                                bases[2][sIdx][k] += dsdy * wk[k];
                            }
                        }
                    }
                }
            }
        }
    }    
    
    /** This method populates the bases weights per sample, using the previously computed alpha weights.
     * The readout smearing is integrated with Gaussian quadrature over the steps dx/dy, and the results
     * from the 2d bases for each pixel are summed up per sample.
     *  
     * @param alSampleLocs Locations along AL of samples (pixel units)
     * @param acSampleLocs Locations along AC of samples (pixel units)
     * @param numPixAlPerSample AL sub-sampling of each sample for numeric integration
     * @param numPixAcPerSample AC sub-sampling of each sample for numeric integration
     * @param bases bases weights shaped as [value, der. AL, der. AC][samples][components bases]
     * @param alOffset 
     *          an offset to be added to the al samples (in units of sample size)
     * @param incDerivs  
     *          are derivatives required?
     */
    private void computeBasesPerSample(double[] alSampleLocs,
            double[] acSampleLocs, int numPixAlPerSample, int numPixAcPerSample, double[][][] bases, int alOffset, boolean incDerivs) {
        //use proper method depending on actual AL/AC smearing values
        if (this.use1dBy1dModel) {
            computeBasesPerSampleRestricted(alSampleLocs, acSampleLocs, numPixAlPerSample, numPixAcPerSample, bases, alOffset, incDerivs);
            return;
        }
        
        double[] alPixelLocs = ElsfSwsUtil.getSubSampleLocs(alSampleLocs, numPixAlPerSample, 1);  //1 sample size in pixels
        double[] acPixelLocs = ElsfSwsUtil.getSubSampleLocs(acSampleLocs, numPixAcPerSample, 1);  //1 sample size in pixels
        // Each pixel is expanded into numPointsGauss points shifted by dx, so entries for pixel
        // alIdx start at alIdx * numPointsGauss.
        double[] alNumIntLocs = ElsfSwsUtil.getSubSampleLocs(alPixelLocs, this.dx, 1);  //dx length = NumPointsGaussQuadrature, steps AL in readout smear
        double[] acNumIntLocs = ElsfSwsUtil.getSubSampleLocs(acPixelLocs, this.dy, 1);  //dy length = NumPointsGaussQuadrature, steps AC in readout smear
        this.fi = prepareCache(this.fi, alNumIntLocs.length, this.num1dBasisComponents);
        this.gj = prepareCache(this.gj, acNumIntLocs.length, this.num1dBasisComponents);
        // Analytic smear is off here because it is handled by the quadrature over dx and dy.
        ELSFUtil.sample1dBases(this.fi, this.alSampler, alNumIntLocs, incDerivs, this.alSmear, false);
        ELSFUtil.sample1dBases(this.gj, this.acSampler, acNumIntLocs, incDerivs, this.acSmear, false);
        
        double[] p = new double[this.numPointsGauss];
        double[] q = new double[this.numPointsGauss];
        double[] r = new double[this.numPointsGauss];
        double[] zeroes = new double[this.numPointsGauss];
        
        for (int alIdx = 0; alIdx < alPixelLocs.length; alIdx++) {
            int f0 = alIdx * this.numPointsGauss;
            int alSampleIdx = alIdx/numPixAlPerSample;
            for (int acIdx = 0; acIdx < acPixelLocs.length; acIdx++) {
                int g0 = acIdx * this.numPointsGauss;
                int acSampleIdx = acIdx/numPixAcPerSample;
                int sIdx = (alSampleIdx + alOffset) * acSampleLocs.length + acSampleIdx; //sample linear index to be updated
                double pInt = 0, qInt = 0, rInt = 0;
                //loop on sampling of each shapelet one-dimensional profile
                for (int i = 0; i < this.num1dBasisComponents; i++) { 
                    for (int j = 0; j < this.num1dBasisComponents; j++) {
                        // The p buffer is reset for every (i, j) pair because each pair is
                        // integrated separately and then spread over all generalised components
                        // through alpha[i][j][k].
                        System.arraycopy(zeroes, 0, p, 0, this.numPointsGauss);
                        if (incDerivs) {
                            System.arraycopy(zeroes, 0, q, 0, this.numPointsGauss);
                            System.arraycopy(zeroes, 0, r, 0, this.numPointsGauss);
                        }
                        for (int step = 0; step < this.numPointsGauss; step++) {
                            p[step] += fi[f0 + step][i][0] * gj[g0 + step][j][0];
                            if (incDerivs) {
                                q[step] += fi[f0 + step][i][1] * gj[g0 + step][j][0];
                                r[step] += fi[f0 + step][i][0] * gj[g0 + step][j][1];
                            }
                        }
                        pInt = 0;qInt = 0;rInt = 0;
                        // Symmetric Gauss-Legendre pairing: point step and its mirror share a
                        // weight, so each pair is summed with one multiplication. With 9 points,
                        // steps 0..3 are paired with 8..5 and the middle point 4 is added below.
                        for (int step = 0; step < this.numPointsGauss/2; step++) {
                            pInt += this.w[step]*(p[step] + p[this.numPointsGauss-1 - step]);
                            if (incDerivs) {
                                qInt += this.w[step]*(q[step] + q[this.numPointsGauss-1 - step]);
                                rInt += this.w[step]*(r[step] + r[this.numPointsGauss-1 - step]);
                            }
                        }
                        if (this.numPointsGauss%2 == 1) {
                            pInt += this.w[this.numPointsGauss/2]*p[this.numPointsGauss/2];
                            if (incDerivs) {
                                qInt += this.w[this.numPointsGauss/2]*q[this.numPointsGauss/2];
                                rInt += this.w[this.numPointsGauss/2]*r[this.numPointsGauss/2];
                            }
                        }
                        // The factor 0.5 maps the [-1, 1] Legendre interval onto a unit-length
                        // interval; the weights sum to 2, so a constant integrand of 1 gives pInt
                        // = 1.
                        pInt *= 0.5;
                        qInt *= 0.5;
                        rInt *= 0.5;
                        for (int k = 0; k < this.numGenComponents; k++) {
                            bases[0][sIdx][k] += pInt * this.alpha[i][j][k] ;
                        }
                        if (incDerivs) {
                            for (int k = 0; k < this.numGenComponents; k++) {
                                bases[1][sIdx][k] += qInt * this.alpha[i][j][k];
                                bases[2][sIdx][k] += rInt * this.alpha[i][j][k];
                            }
                        }
                    }
                }
            }
        }
    }

    /** This method populates the LSF/PSF model per sample for the restricted 1d-by-1d model, combining the
     * sampled 1d AL and AC bases with the beta coefficients and summing over the pixels of each sample.
     * 
     * @param alSampleLocs Locations along AL of samples (pixel units)
     * @param acSampleLocs Locations along AC of samples (pixel units)
     * @param numPixAlPerSample AL sub-sampling of each sample
     * @param numPixAcPerSample AC sub-sampling of each sample
     * @param psf Output model PSF Values [3: value, der. AL, der. AC][samples]
     * @param alOffset 
     *          an offset to be added to the al samples (in units of sample size)
     * @param incDerivs 
     *          are derivatives required?
     */
    private void computePsfPerSampleRestricted(double[] alSampleLocs, double[] acSampleLocs, int numPixAlPerSample, int numPixAcPerSample, 
            double[][] psf, int alOffset, boolean incDerivs) {
        double[] alPixelLocs = ElsfSwsUtil.getSubSampleLocs(alSampleLocs, numPixAlPerSample, 1);  //1 sample size in pixels
        double[] acPixelLocs = ElsfSwsUtil.getSubSampleLocs(acSampleLocs, numPixAcPerSample, 1);  //1 sample size in pixels
        this.fi = prepareCache(this.fi, alPixelLocs.length, this.num1dBasisComponents);
        this.gj = prepareCache(this.gj, acPixelLocs.length, this.num1dBasisComponents);
        ELSFUtil.sample1dBases(this.fi, this.alSampler, alPixelLocs, incDerivs, this.alSmear, Math.abs(alSmear) > AL_ABS_SMEAR_THRESHOLD_TDI);
        ELSFUtil.sample1dBases(this.gj, this.acSampler, acPixelLocs, incDerivs, this.acSmear, Math.abs(acSmear) > AC_ABS_SMEAR_THRESHOLD_PIX);
        for (int alIdx = 0; alIdx < alPixelLocs.length; alIdx++) {
            int alSampleIdx = alIdx/numPixAlPerSample;
            double[][] fiTmp = this.fi[alIdx];
            for (int acIdx = 0; acIdx < acPixelLocs.length; acIdx++) {
                int acSampleIdx = acIdx/numPixAcPerSample;
                double[][] gjTmp = this.gj[acIdx];
                double[] tmp;
                int sIdx = (alSampleIdx + alOffset) * acSampleLocs.length + acSampleIdx; //sample linear index to be updated
                for (int i = 0; i < this.num1dBasisComponents; i++) {
                    double[] wj = this.beta[i];
                    // Summing the AC side with beta first makes the cost per pixel grow with n*n
                    // instead of going through all generalised components.
                    tmp = new double[2];
                    for (int j = 0; j < this.num1dBasisComponents; j++) {
                        tmp[0] += gjTmp[j][0] * wj[j];
                        if (incDerivs) {
                            tmp[1] += gjTmp[j][1] * wj[j];
                        }
                    }
                    psf[0][sIdx] += fiTmp[i][0] * tmp[0];
                    if (incDerivs) {
                        // The AL derivative uses the AL profile derivative and the AC derivative
                        // uses the AC one, by the product rule for the separable product.
                        psf[1][sIdx] += fiTmp[i][1] * tmp[0];
                        psf[2][sIdx] += fiTmp[i][0] * tmp[1];  
                    } 
                }
            }
        }
    }
    
    /** This method populates the LSF/PSF model per sample, combining the sampled 1d AL and AC bases with the
     * beta coefficients. The readout smearing is integrated with Gaussian quadrature over the steps dx/dy,
     * and the results are summed over the pixels of each sample.
     * 
     * @param alSampleLocs Locations along AL of samples (pixel units)
     * @param acSampleLocs Locations along AC of samples (pixel units)
     * @param numPixAlPerSample AL sub-sampling of each sample
     * @param numPixAcPerSample AC sub-sampling of each sample
     * @param psf Output model PSF Values [3: value, der. AL, der. AC][samples]
     * @param alOffset 
     *          an offset to be added to the al samples (in units of sample size)
     * @param incDerivs 
     *          are derivatives required?
     */
    private void computePsfPerSample(double[] alSampleLocs, double[] acSampleLocs, int numPixAlPerSample, int numPixAcPerSample, double[][] psf, int alOffset, boolean incDerivs) {
        //use proper method depending on actual AL/AC smearing values
        if (this.use1dBy1dModel) {
            computePsfPerSampleRestricted(alSampleLocs, acSampleLocs, numPixAlPerSample, numPixAcPerSample, psf, alOffset, incDerivs);
            return;
        }
        double[] alPixelLocs = ElsfSwsUtil.getSubSampleLocs(alSampleLocs, numPixAlPerSample, 1);  //1 sample size in pixels
        double[] acPixelLocs = ElsfSwsUtil.getSubSampleLocs(acSampleLocs, numPixAcPerSample, 1);  //1 sample size in pixels
        double[] alNumIntLocs = ElsfSwsUtil.getSubSampleLocs(alPixelLocs, this.dx, 1);  //dx length = NumPointsGaussQuadrature, steps AL in readout smear
        double[] acNumIntLocs = ElsfSwsUtil.getSubSampleLocs(acPixelLocs, this.dy, 1);  //dy length = NumPointsGaussQuadrature, steps AC in readout smear
        this.fi = prepareCache(this.fi, alNumIntLocs.length, this.num1dBasisComponents);
        this.gj = prepareCache(this.gj, acNumIntLocs.length, this.num1dBasisComponents);
        ELSFUtil.sample1dBases(this.fi, this.alSampler, alNumIntLocs, incDerivs, this.alSmear, false);
        ELSFUtil.sample1dBases(this.gj, this.acSampler, acNumIntLocs, incDerivs, this.acSmear, false);
        double[] p = new double[this.numPointsGauss];
        double[] q = new double[this.numPointsGauss];
        double[] r = new double[this.numPointsGauss];
        double[] zeroes = new double[this.numPointsGauss];
        
        for (int alIdx = 0; alIdx < alPixelLocs.length; alIdx++) {
            int f0 = alIdx * this.numPointsGauss;
            int alSampleIdx = alIdx/numPixAlPerSample;
            for (int acIdx = 0; acIdx < acPixelLocs.length; acIdx++) {
                int g0 = acIdx * this.numPointsGauss;
                int acSampleIdx = acIdx/numPixAcPerSample;
                int sIdx = (alSampleIdx + alOffset) * acSampleLocs.length + acSampleIdx; //sample linear index to be updated                 
                System.arraycopy(zeroes, 0, p, 0, this.numPointsGauss);
                if (incDerivs) {
                    System.arraycopy(zeroes, 0, q, 0, this.numPointsGauss);
                    System.arraycopy(zeroes, 0, r, 0, this.numPointsGauss);
                }
                // Unlike the bases version, beta folds all components together, so one integral
                // per pixel is enough.
                for (int stepIdx = 0; stepIdx < this.numPointsGauss; stepIdx++) {
                    double[][] tmpFi = fi[f0 + stepIdx];
                    double[][] tmpGj = gj[g0 + stepIdx];
                    for (int i = 0; i < this.num1dBasisComponents; i++) {
                        double[] wj = this.beta[i];
                        double sg=0, sgDeriv=0;
                        for (int j = 0; j < this.num1dBasisComponents; j++) {
                            sg += tmpGj[j][0] * wj[j];
                            if (incDerivs) {
                                 sgDeriv += tmpGj[j][1] * wj[j];
                            }
                        }
                        p[stepIdx] += sg * tmpFi[i][0];
                        if (incDerivs) {
                           q[stepIdx] += sg * tmpFi[i][1]; //dx
                           r[stepIdx] += sgDeriv * tmpFi[i][0]; //dy
                        }
                    }
                }
                double pInt=0, qInt=0, rInt=0;
                for (int j=0; j < this.numPointsGauss/2; j++) {
                    pInt += w[j]*(p[j] + p[this.numPointsGauss-1 - j]);
                    if (incDerivs) {
                        qInt += w[j]*(q[j] + q[this.numPointsGauss-1 - j]);
                        rInt += w[j]*(r[j] + r[this.numPointsGauss-1 - j]);
                    }
                }
                if (this.numPointsGauss%2 == 1) {
                    pInt += w[this.numPointsGauss/2]*p[this.numPointsGauss/2];
                    if (incDerivs) {
                        qInt += w[this.numPointsGauss/2]*q[this.numPointsGauss/2];
                        rInt += w[this.numPointsGauss/2]*r[this.numPointsGauss/2];
                    }
                }
                // The value is halved here, but the derivatives only when they are needed; they
                // are unused otherwise.
                pInt *= 0.5;
                psf[0][sIdx] += pInt;
                if (incDerivs) {
                    qInt *= 0.5;
                    rInt *= 0.5;
                    psf[1][sIdx] += qInt;
                    psf[2][sIdx] += rInt;  
                }
            }
        }
    }
    
    /**
     * Prepare a cache, or resize an existing cache.
     * 
     * Allocates the cache with pixPerSample x num1dBasisComponents x 2 size if of a different size
     * or null; zero the values if they are of the right size.
     * 
     * @param cache An existing array, or null
     * @param pixPerSample Number of sampling locations
     * @param num1dBasisComponents Number of components
     * @return A cache of the right size
     */
    private double[][][] prepareCache(double[][][] cache, int pixPerSample, int num1dBasisComponents) {
        // Only the first two dimensions are checked; the third is always 2 (value, derivative).
        if (cache == null) {
            cache = new double[pixPerSample][num1dBasisComponents][2];
        }
        // Check size of existing cache
        else if (cache.length == pixPerSample && cache[0].length == num1dBasisComponents) {
            // Reused caches are zeroed in place.
            ELSFUtil.zeroArrayContents(cache);
        }
        // If none of the above, then allocate a new cache
        else {
            cache = new double[pixPerSample][num1dBasisComponents][2];
        }
        return cache;
    }

    /**
     * Prepare the basesCache cache, allocating the cache with 1 x numSamples x maxNumAmplitudes size.
     * 
     * @param numSamples Total number of samples   
     * @param maxNumAmplitudes Number of basis components
     */
    private void prepareBasesCache(int numSamples, int maxNumAmplitudes) {
        // Callers add into basesCache, so reuse must zero it; a size change allocates a new,
        // already zeroed array.
        if (this.basesCache == null) {
            this.basesCache = new double[1][numSamples][maxNumAmplitudes]; //NOT USING derivatives 
        }
        // Check size of existing cache
        else if (this.basesCache[0].length == numSamples && this.basesCache[0][0].length == maxNumAmplitudes) { //NOT USING derivs
            ELSFUtil.zeroArrayContents(this.basesCache);
        }
        // If none of the above, then allocate a new cache
        else {
            this.basesCache = new double[1][numSamples][maxNumAmplitudes];
        }
    }
}
