package gaia.cu5.caltools.ipd.detipd;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.ipd.algo.IPD;
import gaia.cu5.caltools.ipd.detipd.test.testing.plot.TransitDetectionPlotter;
import gaia.cu5.caltools.ipd.dm.DeviceIpdInputs;
import gaia.cu5.caltools.ipd.dm.ElsfInfo;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.ipd.dm.ModelDesign;
import gaia.cu5.caltools.ipd.dm.ModelDesignV1;
import gaia.cu5.caltools.ipd.dm.ModelDesignV2;
import gaia.cu5.caltools.ipd.dm.TransitDetection;
import gaia.cu5.caltools.ipd.dm.TransitDetectionSolution;
import gaia.cu5.caltools.ipd.util.IpdUtils;
import gaia.cu5.caltools.ipd.util.TransitDetectionUtils;
import gaia.cu5.caltools.model.processor.MultiSrcWindowDerivsModellerIPD;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSingle;
import gaia.cu5.caltools.numeric.ml.MLFitter;
import gaia.cu5.caltools.numeric.ml.MLFitterImpl;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.DoubleList;
import gaia.cu5.caltools.util.ListConversionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.math4.legacy.linear.NonPositiveDefiniteMatrixException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transit-level source detector and deblender. This class extends the
 * IPD algorithm to fit one or more PSF/LSF sources simultaneously across
 * the AF strips of a transit.
 * 
 */
public class TransitDetector extends IPD {

	protected Logger logger = LoggerFactory.getLogger( TransitDetector.class.getCanonicalName() );

	/** The algorithm version. */
	private static final String VERSION = "1.0.0";
	/** The algorithm name. */
	private static final String NAME = "Transit-level Source Detector";
	/** Number of AF strips used in the fit. */
	private int numValidStrips;
	/** The IPD inputs per strip. */
	private DeviceIpdInputs[] deviceIpdInputs;
	/** A model of the window data values for each strip, together with its derivatives. */
	private MultiSrcWindowDerivsModellerIPD[] winModellerByStrip;
	/** The relative AL offsets at the start of a transit. */
	private double[] alLocOffsetsTdi;
	/** The relative AC offsets at the start of a transit. */
	private double[] acLocOffsetsPix;
	/** The maximum number of sources that can be fitted for this transit. */
	private int maxSources;
	/** The current number of sources fitted. */
	private int numSources;
	/** Max likelihood fitter service. */
	protected MLFitter mlFitter = new MLFitterImpl();
	/** Formatter used to display the parameter values at each iteration. */
	private final String paramIterFormat = "%30s%20f%20f%20f%20f%20f%20b";

	/** The minimum acceptable source flux. */
	private static final double MINSRCELECTRONS = 50.0;
	/** The minimum acceptable flux for a faint source. */
	private static final double MIN_FAINT_SRC_ELECTRONS = PropertyLoader
			.getPropertyAsDouble( "gaia.cu5.caltools.ipd.detipd.TransitDetector.minFaintSrcElectrons" );
	/** The minimum residual SNR value for accepting a source candidate. */
	private static final double SNR_THRES = PropertyLoader
			.getPropertyAsDouble( "gaia.cu5.caltools.ipd.detipd.TransitDetector.snrThres" );
	/** The tolerance for the MAD-based comparison between the observed samples and the model samples
	 * after the new candidate source has been added. */
	private static final double SIMILARITY_THRES = PropertyLoader
			.getPropertyAsDouble( "gaia.cu5.caltools.ipd.detipd.TransitDetector.similarityThres" );

	/** The detected sources together with their source-dependent instrumental parameters. */
	private List<TransitDetection> detections;
	/** Per-strip estimates of the local (non-source) background and its uncertainty. */
	private double[][] bkgAndErrPerStrip;
	/** Solutions indexed by the number of detections. This map is used to record candidate models that improve
	 * the overall GoF. */
	private final NavigableMap< Integer, TransitDetectionSolution> solutionBySourceNum = new TreeMap<>();
	/** Switch on/off plotting */
	private boolean plot;
	/** A plotter for this transit detector */
	private TransitDetectionPlotter plotter;
	/** CCD strips involved in this transit. */
	private CCD_STRIP[] ccdStripsUsed;
	/** Watershed-based detector used to find initial sources. */
	private final WatershedTransitDetector wsDetector = new WatershedTransitDetector();
	/** Map of decomposed sources. Zero entries represent unclaimed pixels. */
	private byte[] wsSourceIndexMask;
	/**
	 * Watershed detections and their properties, sorted in decreasing order by
	 * peak. Indices in this list will be called Watershed source indices.
	 */
	private List< double[]> wsSourceParams;
	/**
	 * Index of the current Watershed source among the Watershed sources found
	 * by the Watershed transform.
	 */
	private int currentWsSourceIndex = 0;
	/** Watershed label (source index + 1) of each detection, in the order of the detections. */
	private final List< Integer> wsLabelByDetection = new ArrayList<>();
	/** Path to the plot directory */
	private String plotDirPath;
	/** A detector of diffraction spikes. */
	private final DiffractionSpikeDetector diffSpikeDetector = new DiffractionSpikeDetector();
	/** Flag to keep track of whether we reached any AL or AC constraints. */
	private boolean hasConstrainedLocation;
	/** The model to use in this fit. */
	private ModelDesign model;
	/** Flag to decide whether to fit for the relative flux ratio instead of the fluxes directly. */
	private final boolean fitFluxRatio = PropertyLoader
			.getPropertyAsBoolean( "gaia.cu5.caltools.ipd.detipd.TransitDetector.fitFluxRatio" );
	/** Base sample mask, restored at the start of each mask update. */
	private boolean[] origInputMask;

	@Override
	public String getAlgorithmName() {
		return NAME;
	}

	@Override
	public String getAlgorithmVersion() {
		return VERSION;
	}

	/**
	 * Pass the maximum number of sources allowed for this transit.
	 * 
	 * @param maxSources
	 *            Maximum number of sources in this transit.
	 */
	public void setMaxSources( int maxSources ) {
		this.maxSources = maxSources;
	}

	/**
	 * Set the array of relative AL location offsets at the start of the fitted
	 * window. Values are in increasing order of AF strip number, from AF2
	 * (index 0) to AF9 (index 7).
	 * 
	 * @param alLocOffsetsTdi
	 *            Relative AL offsets at window start time (TDI).
	 */
	public void setAlLocOffsetsTdi( double[] alLocOffsetsTdi ) {
		this.alLocOffsetsTdi = alLocOffsetsTdi;
	}

	/**
	 * Set the array of relative AC location offsets at the start of the fitted
	 * window. Values are in increasing order of AF strip number, from AF2
	 * (index 0) to AF9 (index 7).
	 * 
	 * @param acLocOffsetsPix
	 *            Relative AC offsets at window start time (pixels).
	 */
	public void setAcLocOffsetsPix( double[] acLocOffsetsPix ) {
		this.acLocOffsetsPix = acLocOffsetsPix;
	}

	/**
	 * Set the input devices available for the fit. Only the AF2-AF9 strips
	 * are used.
	 * 
	 * @param devInputsByStrip
	 *            Map of input devices, keyed by strip.
	 * @param swsInfo
	 *            Sampling window metadata.
	 * @throws GaiaException
	 */
	public void setDeviceIpdInputs( Map< CCD_STRIP, DeviceIpdInputs> devInputsByStrip, SwsInfo swsInfo )
			throws GaiaException {

		Map< CCD_STRIP, DeviceIpdInputs> af29DevInputs = new EnumMap<>( CCD_STRIP.class );
		for( DeviceIpdInputs di : devInputsByStrip.values() ) {
			CCD_STRIP ccdStrip = di.getCcdStrip();
			if( ccdStrip.isAf29() ) {
				af29DevInputs.put( ccdStrip, di );
			}
		}
		// The offsets are required before the inputs are set because outlier masking uses them.
		// The AC offsets are only needed in 2D.
		if( alLocOffsetsTdi == null || ( swsInfo.is2D() && acLocOffsetsPix == null ) ) {
			throw new GaiaException( "The relative location offsets have not been set." );
		}
		// Mask outliers among the AF2-AF9 inputs
		DeviceIpdInputs[] devInputs = TransitDetectionUtils.maskAf29Outliers( af29DevInputs, alLocOffsetsTdi,
				acLocOffsetsPix, swsInfo );
		this.deviceIpdInputs = devInputs;

		setSwsInfo( swsInfo );
		this.numValidStrips = this.deviceIpdInputs.length;
		this.winModellerByStrip = new MultiSrcWindowDerivsModellerIPD[ numValidStrips ];
		this.ccdStripsUsed = new CCD_STRIP[ numValidStrips ];
		this.currentWsSourceIndex = 0;
		// Process the device inputs, creating dataValues, and the mask array.
		int numStripSamples = this.swsInfo.getTotalSamples();
		// The strips are concatenated: strip k occupies samples k*numStripSamples to
		// (k+1)*numStripSamples - 1.
		dataValues = new double[ numStripSamples * numValidStrips ];
		ipdMask = new boolean[ dataValues.length ];
		background = new double[ dataValues.length ];
		modelValues = new double[ dataValues.length ];
		bkgAndErrPerStrip = new double[ 2 ][ numValidStrips ];

		int sampleIdx = 0;
		for( int stripIdx = 0; stripIdx < numValidStrips; stripIdx++ ) {
			ccdStripsUsed[ stripIdx ] = deviceIpdInputs[ stripIdx ].getCcdStrip();
			double[] stripElectronSamples = deviceIpdInputs[ stripIdx ].getElectronSamples();
			boolean[] stripSampleMask = deviceIpdInputs[ stripIdx ].getSampleMask();
			boolean[] transitSampleMask = deviceIpdInputs[ stripIdx ].getTransitLevelMask();
			double[] fixedBackground = deviceIpdInputs[ stripIdx ].getFixedBackground();
			for( int stripSampleIdx = 0; stripSampleIdx < numStripSamples; stripSampleIdx++ ) {
				dataValues[ sampleIdx ] = stripElectronSamples[ stripSampleIdx ];
				// A sample is excluded if either its strip-level or its transit-level mask is set.
				ipdMask[ sampleIdx ] = stripSampleMask[ stripSampleIdx ] || transitSampleMask[ stripSampleIdx ];
				background[ sampleIdx ] = fixedBackground[ stripSampleIdx ];
				sampleIdx++;
			}
		}
	}

	/**
	 * Method to configure and run the fitter.
	 * 
	 * @throws GaiaException
	 */
	@Override
	public void invoke() throws GaiaException {

		if( !validateFixedFields() ) {
			ipdStatus = IpdStatus.NOT_ATTEMPTED;
			return;
		}

		// If detectors run on 1D and diffraction is suspected , then bail out.
		if( swsInfo.is1D() ) {
			diffSpikeDetector.reset();
			diffSpikeDetector.setInputs( deviceIpdInputs, swsInfo, alLocOffsetsTdi );
			if( plot ) {
				diffSpikeDetector.setPlotDirPath( plotDirPath );
			}
			diffSpikeDetector.invoke();
			if( diffSpikeDetector.isDiffractionSpike() ) {
				ipdStatus = IpdStatus.NOT_ATTEMPTED;
				return;
			}
		}

		// Run the WS detector to find the initial candidates.
		wsDetector.reset();
		if( plot ) {
			wsDetector.setPlotDirPath( plotDirPath );
		}
		wsDetector.setInputs( deviceIpdInputs, swsInfo, alLocOffsetsTdi, acLocOffsetsPix );
		wsDetector.invoke();
		wsSourceParams = wsDetector.getSourceParams();
		wsSourceIndexMask = wsDetector.getSourceIndexMask();
		if( wsSourceParams.isEmpty() ) {
			ipdStatus = IpdStatus.NOT_ATTEMPTED;
			return;
		}

		// Iterate over detections, progressively computing the IPD algorithm and updating the recorded detections.
		while( addNextWSDetection() ) {
			fit();
			updateTransitDetections();
		}

		logger.debug( "TransitId " + deviceIpdInputs[ 0 ].getTransitId() + " Final detection status = "
				+ getDetectionSolution().getTransitIpdStatus() + " NumSources = "
				+ getDetectionSolution().getDetections().size() + " GoF = " + getDetectionSolution().getGof() );

		if( ( getDetectionSolution().getTransitIpdStatus() == IpdStatus.SUCCESS ) && plot ) {
			// We make all the plots in one:
			plotter.plot( deviceIpdInputs, alLocOffsetsTdi, bkgAndErrPerStrip, getDetectionSolution() );
		}
	}

	/**
	 * Add a new source candidate on the basis of the next available Watershed
	 * detection.
	 * 
	 * @return {@code true} if the set of detections was not complete, and the
	 *         next source could be added.
	 * @throws GaiaException 
	 */
	private boolean addNextWSDetection() throws GaiaException {

		// Check if this is over and return false.
		if( ( detections.size() == maxSources ) || ( currentWsSourceIndex == wsSourceParams.size() ) ) {
			return false;
		}

		// If not, then increment the Watershed source index...
		currentWsSourceIndex++;
		wsLabelByDetection.add( currentWsSourceIndex );

		// ... retrieve the latest estimates for source location...
		double[] wsSourceParam = wsSourceParams.get( currentWsSourceIndex - 1 );// Indexing starts from one in the WS detector

		// ... and add it to the set of detections.
		addNewSource( wsSourceParam[ 0 ], wsSourceParam[ 1 ], wsSourceParam[ 2 ] );
		return true;
	}

	/**
	 * Add a new {@link TransitDetection} to the list of detections, and set its
	 * properties. A new WinModeller is created per strip, which incorporates
	 * all the sources in the transit.
	 * 
	 * @param relAlLoc
	 *            The tentative relative AL centroid
	 * @param relAcLoc
	 *            The tentative relative AC centroid
	 * @param srcCounts
	 *            The tentative true source flux
	 * @throws GaiaException 
	 */
	private void addNewSource( double relAlLoc, double relAcLoc, double srcCounts ) throws GaiaException {

		TransitDetection detection = new TransitDetection();
		detection.setCcdStripsUsed( ccdStripsUsed );
		detection.setSrcCountsByStrip( ArrayUtil.fillArray( numValidStrips, srcCounts ) );
		detection.setSrcCountsErrByStrip( ArrayUtil.fillArray( numValidStrips, Double.NaN ) );
		detection.setReferenceALLoc( relAlLoc );
		detection.setReferenceALLocErr( Double.NaN );
		if( is1D ) {
			detection.setReferenceACLoc( Double.NaN );
		}
		else {
			detection.setReferenceACLoc( relAcLoc );
		}
		detection.setReferenceACLocErr( Double.NaN );
		detection.setColourInfo( new float[]{ (float) deviceIpdInputs[ 0 ].getElsfInfo().getObsKey().getWaveNumber(),
				Float.NaN } );
		detections.add( detection );
		numSources = detections.size();

		// Enable/disable background fitting based on the number of detections
		fitLocalBackground = true;
		// In 2D with several sources the per-strip local background is not fitted. In 1D it stays
		// on whatever the source count.
		if( ( numSources > 1 ) && !is1D ) {
			logger.debug( "Current number of sources = " + numSources + " --> local background fitting disabled" );
			fitLocalBackground = false;
		}

		logger.trace( "Added new source at relAlLoc = " + relAlLoc + " relAcLoc = " + relAcLoc + " numSources = "
				+ numSources );

		// Set up a combined WinModeller per strip.
		for( int stripIdx = 0; stripIdx < numValidStrips; stripIdx++ ) {
			DeviceIpdInputs devInputs = deviceIpdInputs[ stripIdx ];
			WindowModellerIPDSingle[] srcWinModellers = new WindowModellerIPDSingle[ detections.size() ];
			// One modeller per source, each with a zero background.
			for( int srcIdx = 0; srcIdx < detections.size(); srcIdx++ ) {
				srcWinModellers[ srcIdx ] = TransitDetectionUtils.getWindowModeller( devInputs.getElsfInfo(), swsInfo,
						fitLocalBackground );
				// Each per-source modeller gets a zero background so the background is not counted
				// once per source; the combined modeller receives the real background in
				// updateModel.
				srcWinModellers[ srcIdx ].setBackground( new double[ swsInfo.getTotalSamples() ],
						new boolean[ swsInfo.getTotalSamples() ] );
			}
			MultiSrcWindowDerivsModellerIPD winModeller = new MultiSrcWindowDerivsModellerIPD( srcWinModellers,
					swsInfo, fitLocalBackground );
			winModellerByStrip[ stripIdx ] = winModeller;
		}
	}

	/**
	 * Fit the instrumental parameters of a source candidate. If the candidate
	 * proves to improve the global goodness of fit (GoF), it is effectively
	 * an additional detection.
	 * 
	 * @throws GaiaException
	 */
	private void fit() throws GaiaException {

		createArrays();

		if( logger.isTraceEnabled() ) {
			logger.trace( "Initial Param estimates: " + Arrays.toString( oldParamEstimates ) );
		}

		mlFitter.reset();
		mlFitter.setRon( readOutNoise );
		mlFitter.setSolver( MLFitter.Solver.CHOL );

		while( !finished() ) {
			// The previous iteration's output becomes the starting point here. Validation and the
			// model update below both read oldParamEstimates.
			System.arraycopy( newParamEstimates, 0, oldParamEstimates, 0, nParam );

			// Check for parameter validity, and stop if invalid
			if( !validateImageParameters() ) {
				return;
			}

			// Update the model and its derivatives
			updateModel();
			// The mask must be rebuilt after the model update because it flags samples where the
			// new model or derivatives are NaN.
			updateIPDMask();

			if( logger.isTraceEnabled() ) {
				logger.trace( "mask = " + Arrays.toString( ipdMask ) );
				logger.trace( "dataValues = " + Arrays.toString( dataValues ) );
				logger.trace( "modelValues = " + Arrays.toString( modelValues ) );
			}

			// Data, derivatives and model are all packed with the same mask, so their unmasked
			// samples stay aligned.
			mlFitter.setData( IpdUtils.prepareUnmaskedArray( dataValues, ipdMask ) );
			mlFitter.setModelFirstDerivs( IpdUtils.prepareUnmaskedArray( modelFirstDerivatives, ipdMask ) );
			mlFitter.setModelValues( IpdUtils.prepareUnmaskedArray( modelValues, ipdMask ) );
			mlFitter.setParamEstimates( oldParamEstimates.clone() );

			// Call the MLFitter.
			try {
				mlFitter.invoke();
			}
			catch( NonPositiveDefiniteMatrixException e ) {
				// Fail if the covariance matrix is not positive-definite,
				// which means the set  of params is degenerate.
				ipdStatus = IpdStatus.NOT_POSITIVE_DEFINITE;
				// This break leaves NOT_POSITIVE_DEFINITE as the status, so
				// updateTransitDetections will reject the candidate.
				break;
			}

			System.arraycopy( mlFitter.getUpdatedParams(), 0, newParamEstimates, 0, nParam );
			System.arraycopy( mlFitter.getUpdatedParamErrs(), 0, newParamErrors, 0, nParam );
			ipdChi2Proxy = mlFitter.getChi2Proxy();
			ipdDeviance = mlFitter.getDeviance();
			ipdDoF = mlFitter.getDof();
			ipdCovariance = mlFitter.getCovariance();

			// Clamping happens after the fitter step, so the next convergence check compares the
			// clamped values.
			constrainParams();
			iterationCounter++;
		}

		if( logger.isTraceEnabled() ) {
			logger.trace( "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" );
			logger.trace( "Final IPD status: " + ipdStatus );
			logger.trace( "Final fitted parameters: " + Arrays.toString( newParamEstimates ) );
			logger.trace( "Final chiSq: " + ipdChi2Proxy + " DoF: " + ipdDoF + " GoF: " + ipdChi2Proxy / ipdDoF );
			logger.trace( "###############################################" );
		}
	}

	/**
	 * Update the non-source background estimates in case of local background fitting.
	 */
	private void updateBackgroundFields() {
		for( int stripIdx = 0; stripIdx < numValidStrips; stripIdx++ ) {
			bkgAndErrPerStrip[ 0 ][ stripIdx ] = newParamEstimates[ model.getStripBackgroundIndex( stripIdx ) ];
			bkgAndErrPerStrip[ 1 ][ stripIdx ] = newParamErrors[ model.getStripBackgroundIndex( stripIdx ) ];
		}
	}

	/**
	 * Assess the latest candidate source after the fit. The candidate is
	 * rejected if it lies too close to an existing source, has too low a flux
	 * or residual SNR, was constrained in location, or (with more than one
	 * source) degrades the GoF or has a high MAD ratio. Otherwise the
	 * detections are updated and a new solution is recorded.
	 */
	private void updateTransitDetections() {

		int candSrcIdx = numSources - 1;
		double candAlLoc = newParamEstimates[ model.getRefALLocationIndex( candSrcIdx ) ];
		double candAcLoc = is1D ? Double.NaN : newParamEstimates[ model.getRefACLocationIndex( candSrcIdx ) ];
		double sepThres = 1.0;
		boolean candidateNearSource = TransitDetectionUtils.isCandidateNearSource( detections, candAlLoc, candAcLoc,
				sepThres, is1D );
		if( candidateNearSource ) {
			ipdStatus = IpdStatus.INVALID_AL_POS;
		}

		// Reject candidates whose flux was clamped to the minimum, or which are too faint
		for( int stripIdx = 0; stripIdx < numValidStrips; stripIdx++ ) {
			double candSrcSountsStrip = model.getStripSourceCounts( candSrcIdx, stripIdx, newParamEstimates );
			// An exact match with the clamp value means constrainParams pinned this flux at its
			// floor in the last iteration, so the flux was not freely fitted.
			if( candSrcSountsStrip == MINSRCELECTRONS ) {
				ipdStatus = IpdStatus.NEGATIVE_FLUX;
				break;
			}
			// Secondary candidates must also clear the stronger faint-source floor. The first
			// source only has to avoid the clamp.
			if( ( numSources > 1 ) && ( candSrcSountsStrip < MIN_FAINT_SRC_ELECTRONS ) ) {
				ipdStatus = IpdStatus.NEGATIVE_FLUX;
				break;
			}
		}

		if( hasConstrainedLocation ) {
			logger.debug( "Final iteration has constrained location, failing..." );
			ipdStatus = IpdStatus.INVALID_AL_POS;
		}

		logger.debug( "Number of WS candidates = " + wsSourceParams.size() + " currWsIdx = " + currentWsSourceIndex );

		// Observed and model samples within the current Watershed region
		DoubleList[] similarityInfo = new DoubleList[ 2 ];
		similarityInfo[ 0 ] = new DoubleList();
		similarityInfo[ 1 ] = new DoubleList();
		// Looks up the accepted solution with one source fewer. If the previous candidate was
		// rejected, no such entry exists and the fixed background stands in as the model without
		// the candidate.
		TransitDetectionSolution prevSol = solutionBySourceNum.get( numSources - 1 );
		boolean hasPreviousSolution = prevSol != null;
		Map< CCD_STRIP, MultiSrcWindowDerivsModellerIPD> prevSolWinModellersByStrip = hasPreviousSolution
				? prevSol.getWinModellerByStrip() : null;
		double signalSum = 0.0;
		double varSum = 0.0;
		for( int stripIdx = 0; stripIdx < deviceIpdInputs.length; stripIdx++ ) {
			DeviceIpdInputs devInputs = deviceIpdInputs[ stripIdx ];
			double[] electronSamples = devInputs.getElectronSamples();
			boolean[] sampleMask = devInputs.getSampleMask();
			boolean[] transitLevelMask = devInputs.getTransitLevelMask();
			// Model without the candidate: the previous solution, or the fixed background
			double[] prevSampleModel;
			if( !hasPreviousSolution ) {
				prevSampleModel = devInputs.getFixedBackground();
			}
			else {
				MultiSrcWindowDerivsModellerIPD prevStripModeller = prevSolWinModellersByStrip
						.get( ccdStripsUsed[ stripIdx ] );
				prevSampleModel = prevStripModeller.getSampleModel();
			}
			double[] sampleModel = winModellerByStrip[ stripIdx ].getSampleModel();
			for( int i = 0; i < electronSamples.length; i++ ) {
				if( !sampleMask[ i ] && !transitLevelMask[ i ] ) {
					// Only unmasked samples inside the current candidate's Watershed region feed
					// the SNR and MAD tests. The mask is indexed by per-strip sample, so each
					// strip uses the same region.
					int wsIdx = wsSourceIndexMask[ i ];
					if( ( wsIdx == wsLabelByDetection.get( candSrcIdx ) ) && Double.isFinite( prevSampleModel[ i ] ) ) {
						double signal = electronSamples[ i ] - prevSampleModel[ i ];
						// The variance takes the model without the candidate as the Poisson term
						// plus the read-out noise squared. For example, a 100 e- model and a 4 e-
						// RON give 116.
						double var = prevSampleModel[ i ] + readOutNoise * readOutNoise;
						signalSum += signal;
						varSum += var;
						if( Double.isFinite( sampleModel[ i ] ) ) {
							similarityInfo[ 0 ].add( electronSamples[ i ] );
							similarityInfo[ 1 ].add( sampleModel[ i ] );
						}
					}
				}
			}
		}

		// If no sample falls in the region, both sums are zero and the SNR is NaN. NaN never
		// compares below the threshold, so this test alone does not reject it.
		double snr = signalSum / Math.sqrt( varSum );
		if( snr < SNR_THRES ) {
			logger.debug( "Rejecting candidate with low SNR = " + snr + " TrId " + deviceIpdInputs[ 0 ].getTransitId() );
			ipdStatus = IpdStatus.NEGATIVE_FLUX;
		}

		double[] obsArr = ListConversionUtils.toDoubleArray( similarityInfo[ 0 ] );
		double[] modelArr = ListConversionUtils.toDoubleArray( similarityInfo[ 1 ] );
		double[] residArr = ArrayUtil.subArrays( modelArr, obsArr );
		double madObs = CtSimpleStatistics.getMAD( obsArr );
		double madResid = CtSimpleStatistics.getMAD( residArr );
		// This is the residual MAD relative to the observed MAD over the region. A ratio above
		// SIMILARITY_THRES means the model with the candidate still fits the data poorly.
		double madRatio = madResid / madObs;

		// The GoF and MAD tests only apply from the second source on. At that point prevSol is
		// read directly, so a one-source-fewer solution must exist whenever numSources > 1 reaches
		// here.
		if( numSources > 1 ) {
			double curGoF = ipdChi2Proxy / ipdDoF;
			double prevGoF = prevSol.getGof();
			if( curGoF > prevGoF ) {
				logger.debug( "Latest candidate source degrades GoF (" + prevGoF + " --> " + curGoF
						+ "), failing transitId " + deviceIpdInputs[ 0 ].getTransitId() + "..." );
				ipdStatus = IpdStatus.DIVERGENT;
			}
			if( madRatio > SIMILARITY_THRES ) {
				logger.debug( "Latest candidate source has high MAD ratio = " + madRatio + ", failing transitId "
						+ deviceIpdInputs[ 0 ].getTransitId() + "..." );
				ipdStatus = IpdStatus.DIVERGENT;
			}
		}

		// Any earlier check may have overwritten the status from the fit. A single non-SUCCESS
		// status drops the latest candidate and keeps the earlier accepted solution.
		if( ipdStatus != IpdStatus.SUCCESS ) {
			logger.debug( "Removing unsuccessful candidate source --> status = " + ipdStatus );
			detections.remove( detections.size() - 1 );
			wsLabelByDetection.remove( wsLabelByDetection.size() - 1 );
			numSources = detections.size();
			return;
		}

		// Accepted: update all detections from the fitted parameters
		for( int srcIdx = 0; srcIdx < numSources; srcIdx++ ) {
			TransitDetection detection = detections.get( srcIdx );
			double[] srcCountsByStrip = detection.getSrcCountsByStrip();
			double[] srcCountsErrByStrip = detection.getSrcCountsErrByStrip();
			detection.setReferenceALLoc( newParamEstimates[ model.getRefALLocationIndex( srcIdx ) ] );
			detection.setReferenceALLocErr( newParamErrors[ model.getRefALLocationIndex( srcIdx ) ] );
			if( !is1D ) {
				detection.setReferenceACLoc( newParamEstimates[ model.getRefACLocationIndex( srcIdx ) ] );
				detection.setReferenceACLocErr( newParamErrors[ model.getRefACLocationIndex( srcIdx ) ] );
			}
			for( int stripIdx = 0; stripIdx < numValidStrips; stripIdx++ ) {
				srcCountsByStrip[ stripIdx ] = model.getStripSourceCounts( srcIdx, stripIdx, newParamEstimates );
				srcCountsErrByStrip[ stripIdx ] = model.getStripSourceCountsError( srcIdx, stripIdx, newParamErrors,
						ipdCovariance, newParamEstimates );
			}
		}

		if( fitLocalBackground ) {
			updateBackgroundFields();
		}

		// Record the solution for the current number of sources
		TransitDetectionSolution solution = new TransitDetectionSolution();
		List< TransitDetection> clonedDetections = new ArrayList<>();
		for( TransitDetection transitDetection : detections ) {
			// Detections are copied so that later candidates, which update the live list, do not
			// change solutions already recorded.
			clonedDetections.add( new TransitDetection( transitDetection ) );
		}
		solution.setDetections( clonedDetections );
		// Background and error for AF2 (index 0) to AF9 (index 7)
		double[][] af29BkgAndErr = new double[ 2 ][ 8 ];
		Arrays.fill( af29BkgAndErr[ 0 ], Double.NaN );
		Arrays.fill( af29BkgAndErr[ 1 ], Double.NaN );
		solution.setDof( ipdDoF );
		solution.setGof( ipdChi2Proxy / ipdDoF );
		solution.setTransitIpdStatus( ipdStatus );
		Map< CCD_STRIP, MultiSrcWindowDerivsModellerIPD> winModellerMap = new EnumMap<>( CCD_STRIP.class );
		for( int stripIdx = 0; stripIdx < winModellerByStrip.length; stripIdx++ ) {
			CCD_STRIP ccdStrip = deviceIpdInputs[ stripIdx ].getCcdStrip();
			// The solution's background table always has eight slots keyed by strip number, so
			// strips absent from this transit stay NaN rather than shifting later strips down.
			af29BkgAndErr[ 0 ][ ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber() ] = bkgAndErrPerStrip[ 0 ][ stripIdx ];
			af29BkgAndErr[ 1 ][ ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber() ] = bkgAndErrPerStrip[ 1 ][ stripIdx ];
			winModellerMap.put( ccdStrip, winModellerByStrip[ stripIdx ] );
		}
		solution.setWinModellerByStrip( winModellerMap );
		solution.setBkgAndErrPerStrip( af29BkgAndErr );
		solution.setCovariance( ipdCovariance.copy() );
		solution.setModel( model );
		solution.setParamValues( newParamEstimates.clone() );
		solution.setParamErrors( newParamErrors.clone() );
		// The solution is keyed by source count; getDetectionSolution returns the highest key,
		// which is the latest accepted count.
		solutionBySourceNum.put( numSources, solution );
	}

	/**
	 * Check whether the iterations can stop. The status is set to
	 * {@code MAX_ITER_REACHED} if the iteration limit was exceeded,
	 * {@code SUCCESS} if all parameters changed by no more than the
	 * fractional error criterion, and {@code UNDEFINED} otherwise.
	 * 
	 * @return {@code true} iff we can exit iterations.
	 */
	private boolean finished() {

		// The first pass has no fitted values yet, since new and old are identical copies, so it
		// cannot stop here.
		if( iterationCounter == 0 ) {
			// Can't claim it's finished just because it didn't reach Max iter
			ipdStatus = IpdStatus.UNDEFINED;
			return false;
		}

		// Stop when the iteration limit has been exceeded.
		if( iterationCounter > maxIter ) {
			ipdStatus = IpdStatus.MAX_ITER_REACHED;
			return true;
		}

		boolean[] paramConverged = new boolean[ nParam ];
		for( int i = 0; i < paramConverged.length; i++ ) {
			paramConverged[ i ] = true;
		}

		boolean allParamsConverged = true;
		// Convergence check: each parameter change must be within the fractional error.
		for( int i = 0; i < nParam; i++ ) {
			double oldVal = oldParamEstimates[ i ];
			double newVal = newParamEstimates[ i ];
			double newErr = newParamErrors[ i ];
			double absChange = Math.abs( newVal - oldVal );
			double fracErrCriterion = fracError * newErr;
			// A parameter has converged when its step is no larger than fracError times its fitted
			// error. A NaN error makes the comparison false, so that parameter counts as
			// converged.
			if( absChange > fracErrCriterion ) {
				paramConverged[ i ] = false;
				allParamsConverged = false;
			}
			if( logger.isTraceEnabled() ) {
				if( i == 0 ) {
					logger.trace( String.format( "%30s%20s%20s%20s%20s%20s%20s", "PARAMETER", "OLD_VAL",
							"NEW_VAL", "NEW_ERR", "ABS_CHANGE", "FRAC_ERR_CRITERION", "CONVERGED" ) );
				}
				logger.trace( String.format( paramIterFormat, model.getParameterNames()[ i ], oldVal, newVal, newErr,
						absChange, fracErrCriterion, paramConverged[ i ] ) );
			}
		}

		if( allParamsConverged ) {
			ipdStatus = IpdStatus.SUCCESS;
		}
		else {
			ipdStatus = IpdStatus.UNDEFINED;
		}

		return allParamsConverged;
	}

	/**
	 * Check that the fixed-parameter fields are valid. These include the raw
	 * data, the fixed background and the number of unmasked samples.
	 * 
	 * @return {@code true} iff all fields are valid and the overall window can
	 *         be processed.
	 */
	private boolean validateFixedFields() {

		// Check if the window data are empty.
		boolean windowIsEmpty = ArrayUtil.totalArray( dataValues ) == 0;
		if( windowIsEmpty ) {
			ipdStatus = IpdStatus.EMPTY_WINDOW;
			logger.debug( "Effective samples indicate an empty window : " + Arrays.toString( dataValues ) );
			return false;
		}

		// Mask any strongly negative-valued samples
		for( int i = 0; i < dataValues.length; i++ ) {
			if( !ipdMask[ i ] ) {
				// A sample below minus the read-out noise squared is masked. With a 4 e- RON,
				// anything under -16 e- is excluded. Samples already masked stay masked.
				ipdMask[ i ] = dataValues[ i ] < -readOutNoise * readOutNoise;
			}
		}

		// Check the background values for negative-valued entries.
		boolean bkgIsInvalid = ArrayUtil.minArray( background ) < 0.0;

		if( bkgIsInvalid ) {
			ipdStatus = IpdStatus.INVALID_BKG;
			logger.warn( "Model background for this window is not valid : " + Arrays.toString( background ) );
			return false;
		}

		// Check how many data samples are present within the current data window.
		// If there are none, then the Non-Linear fit is impossible.
		int numUnmaskedSamples = 0;
		for( boolean maskValue : ipdMask ) {
			if( !maskValue ) {
				numUnmaskedSamples++;
			}
		}
		// nParam is still 0 after reset when this first runs, so the DoF check only needs one
		// unmasked sample here.
		int dof = numUnmaskedSamples - nParam;
		if( dof <= 0 ) {
			ipdStatus = IpdStatus.INSUFFICIENT_DATA;
			logger.debug( "Insufficient unmasked data samples : " + dof );
			return false;
		}

		// All good: keep a copy of the input mask, restored at each mask update.
		origInputMask = ipdMask.clone();
		return true;
	}

	/**
	 * Reset the fitter state, by clearing the list of detections and setting
	 * the current source number to zero. This will normally be called just
	 * before the next transit is processed.
	 */
	@Override
	public void reset() {

		numSources = 0;
		nParam = 0;
		numValidStrips = 0;
		dataValues = null;
		background = null;
		modelFirstDerivatives = null;
		swsInfo = null;
		acLocOffsetsPix = null;
		alLocOffsetsTdi = null;
		detections = new ArrayList<>();
		wsLabelByDetection.clear();
		deviceIpdInputs = null;
		ipdMask = null;
		origInputMask = null;
		iterationCounter = 0;
		modelValues = null;
		newParamErrors = null;
		newParamEstimates = null;
		oldParamEstimates = null;
		winModellerByStrip = null;
		ipdStatus = IpdStatus.UNDEFINED;
		solutionBySourceNum.clear();
		wsSourceParams = null;
		hasConstrainedLocation = false;
		model = null;
	}

	/**
	 * Allocate the appropriate dynamical arrays for parameter and model data.
	 */
	private void createArrays() {

		// The model design is rebuilt every time a source is added, because the parameter layout
		// depends on the source count and on whether the background is fitted.
		model = fitFluxRatio ? new ModelDesignV2() : new ModelDesignV1();

		model.initialise( numSources, numValidStrips, is1D, fitLocalBackground );
		nParam = model.getParameterCount();
		setInitialParameters();

		// The first finished() call sees identical old and new estimates and no errors; the
		// iterationCounter == 0 guard is what keeps that pass going.
		newParamEstimates = oldParamEstimates.clone();
		newParamErrors = new double[ nParam ];
		modelFirstDerivatives = new double[ nParam ][ dataValues.length ];
		iterationCounter = 0;
	}

	/**
	 * Check that any image-related parameters are valid. All failures are
	 * logged; the status reflects the last failure found.
	 * 
	 * @return {@code true} iff all parameters pass validation.
	 */
	private boolean validateImageParameters() {
		boolean valid = true;

		// Do the following for each source
		for( int srcIdx = 0; srcIdx < numSources; srcIdx++ ) {
			// Reject locations outside the window.
			int alPixels = alBinning * alSize;
			// Locations are relative to the window centre, so the valid range is a half-width
			// either side. With a window of 18 pixels, |loc| must stay below 9.
			if( Math.abs( oldParamEstimates[ model.getRefALLocationIndex( srcIdx ) ] ) >= alPixels / 2.0 ) {
				ipdStatus = IpdStatus.INVALID_AL_POS;
				logger.trace( "Invalid AL location [" + oldParamEstimates[ model.getRefALLocationIndex( srcIdx ) ]
						+ "] for window of AL size [" + alPixels + "] pixels." );
				valid = false;
			}

			if( !is1D ) {
				int acPixels = acSize * acBinning;
				if( Math.abs( oldParamEstimates[ model.getRefACLocationIndex( srcIdx ) ] ) >= acPixels / 2.0 ) {
					ipdStatus = IpdStatus.INVALID_AC_POS;
					logger.trace( "Invalid AC location [" + oldParamEstimates[ model.getRefACLocationIndex( srcIdx ) ]
							+ "] for window of AC size [" + acPixels + "] pixels." );
					valid = false;
				}
			}

			for( int stripIdx = 0; stripIdx < numValidStrips; stripIdx++ ) {
				double srcCounts = model.getStripSourceCounts( srcIdx, stripIdx, oldParamEstimates );
				if( srcCounts <= 0 ) {
					ipdStatus = IpdStatus.NEGATIVE_FLUX;
					logger.trace( "Invalid source flux [" + srcCounts + "] electrons." );
					valid = false;
				}
			}
		}
		// Check the chi-squared value
		if( ( iterationCounter > 0 ) && ( ( ipdChi2Proxy < 0.0 ) || Double.isNaN( ipdChi2Proxy ) ) ) {
			ipdStatus = IpdStatus.INVALID_CHI2;
			logger.trace( "Invalid chi-squared value [" + ipdChi2Proxy + "]" );
			valid = false;
		}

		// Check whether number of samples is enough
		if( ( iterationCounter > 0 ) && ( ipdDoF <= 0 ) ) {
			ipdStatus = IpdStatus.INSUFFICIENT_DATA;
			logger.trace( "Insufficient unmasked data samples : " + ipdDoF );
			// This returns at once, unlike the other checks, so the INSUFFICIENT_DATA status
			// cannot be overwritten.
			return false;
		}
		return valid;
	}

	/**
	 * Simple class method to constrain the image parameters to sensible limits.
	 * - In 2D, a reference location that leaves the source's Watershed region
	 * (and its direct neighbourhood) is reset to the Watershed location.
	 * - Background values cannot be negative.
	 * - Source fluxes cannot be below a certain threshold.
	 */
	private void constrainParams() {

		hasConstrainedLocation = false;
		for( int srcIdx = 0; srcIdx < numSources; srcIdx++ ) {
			// Keep the source within its Watershed region.
			if( !is1D ) {
				double latestAlLoc = newParamEstimates[ model.getRefALLocationIndex( srcIdx ) ];
				// The centre is taken from unbinned sizes here, while validateImageParameters uses
				// binned sizes. Floor of centre plus offset gives the mask pixel holding the
				// source.
				double alWinCentre = (double) ( alSize ) / 2.;
				int alIdx = (int) Math.floor( alWinCentre + latestAlLoc );
				int acIdx = 0;
				double latestAcLoc = newParamEstimates[ model.getRefACLocationIndex( srcIdx ) ];
				double acWinCentre = (double) ( acSize ) / 2.;
				acIdx = (int) Math.floor( acWinCentre + latestAcLoc );
				int srcId = -1;
				if( ( alIdx >= 0 ) && ( alIdx < alSize ) && ( acIdx >= 0 ) && ( acIdx < acSize ) ) {
					// The Watershed mask is laid out AL-major with AC fastest: pixel (alIdx,
					// acIdx) sits at alIdx * acSize + acIdx. With acSize 12, pixel (3, 5) is entry
					// 41.
					int srcMaskIdx = alIdx * acSize + acIdx;
					srcId = wsSourceIndexMask[ srcMaskIdx ];
				}
				// Watershed labels start at 1, with 0 meaning unclaimed; detection srcIdx owns the
				// pixels of the Watershed source it was made from.
				int wsLabel = wsLabelByDetection.get( srcIdx );
				if( srcId != wsLabel ) {
					// If the pixel we moved to is unclaimed and 8-connected to this source's region,
					// it is not considered a move.
					boolean isUnclaimedInEightCon = false;
					// Only an unclaimed pixel can count as a neighbour move; a pixel claimed by
					// another source always forces the reset, even if it touches this source's
					// region.
					if( srcId == 0 ) {
						int iMin = Math.max( alIdx - 1, 0 );
						int iMax = Math.min( alIdx + 1, alSize - 1 );
						int jMin = Math.max( acIdx - 1, 0 );
						int jMax = Math.min( acIdx + 1, acSize - 1 );
						for( int di = iMin; di <= iMax; ++di ) {
							for( int dj = jMin; dj <= jMax; ++dj ) {
								if( di == alIdx && dj == acIdx ) {
									continue;
								}
								int connectionSrcIdx = di * acSize + dj;
								int connectionSrcId = wsSourceIndexMask[ connectionSrcIdx ];
								if( connectionSrcId == wsLabel ) {
									isUnclaimedInEightCon = true;
									break;
								}
							}
						}
					}
					if( !isUnclaimedInEightCon ) {
						// pixel is not connected to the candidate detection. Clamp to Watershed loc.
						newParamEstimates[ model.getRefALLocationIndex( srcIdx ) ] = wsSourceParams.get( wsLabel - 1 )[ 0 ];
						newParamEstimates[ model.getRefACLocationIndex( srcIdx ) ] = wsSourceParams.get( wsLabel - 1 )[ 1 ];
						hasConstrainedLocation = true;
					}
				}
			}

			// Constrain flux parameters appropriately.
			model.constrainFluxParameter( srcIdx, newParamEstimates, MINSRCELECTRONS );
		}

		// Constrain background values to be non-negative
		if( fitLocalBackground ) {
			for( int stripIdx = 0; stripIdx < numValidStrips; stripIdx++ ) {
				int idx = model.getStripBackgroundIndex( stripIdx );
				// A negative local background is clamped to zero.
				newParamEstimates[ idx ] = Math.max( newParamEstimates[ idx ], 0. );
			}
		}
	}

	/**
	 * Update the mask vector, starting from the original input mask and
	 * flagging out samples whose model value or any model derivative is NaN.
	 */
	private void updateIPDMask() {

		int numSamples = modelValues.length;
		for( int sampleIdx = 0; sampleIdx < numSamples; sampleIdx++ ) {
			ipdMask[ sampleIdx ] = origInputMask[ sampleIdx ];
			if( Double.isNaN( modelValues[ sampleIdx ] ) ) {
				ipdMask[ sampleIdx ] = true;
			}
			for( int paramIdx = 0; paramIdx < nParam; paramIdx++ ) {
				if( Double.isNaN( modelFirstDerivatives[ paramIdx ][ sampleIdx ] ) ) {
					ipdMask[ sampleIdx ] = true;
				}
			}
		}
	}

	/**
	 * Set the initial flux estimates for all detections, and also the relative
	 * centroid estimates per source.
	 */
	private void setInitialParameters() {

		oldParamEstimates = new double[ nParam ];
		for( int srcIdx = 0; srcIdx < numSources; srcIdx++ ) {

			TransitDetection detection = detections.get( srcIdx );
			double relativeALLoc = detection.getReferenceALLoc();
			double[] srcCountsByStrip = detection.getSrcCountsByStrip();

			oldParamEstimates[ model.getRefALLocationIndex( srcIdx ) ] = relativeALLoc;
			if( !is1D ) {
				oldParamEstimates[ model.getRefACLocationIndex( srcIdx ) ] = detection.getReferenceACLoc();
			}
			model.setInitialFluxParameters( srcIdx, oldParamEstimates, srcCountsByStrip );
		}

		// Background estimates are set to unity.
		if( fitLocalBackground ) {
			for( int stripIdx = 0; stripIdx < numValidStrips; stripIdx++ ) {
				// The local background starts at 1 e- per strip. This adds to the fixed background
				// in updateModel.
				oldParamEstimates[ model.getStripBackgroundIndex( stripIdx ) ] = 1.0;
			}
		}
	}

	/**
	 * Recompute the model and its first derivatives for the latest set of param
	 * estimates.
	 * 
	 * @throws GaiaException
	 */
	private void updateModel() throws GaiaException {

		for( int stripIdx = 0; stripIdx < winModellerByStrip.length; stripIdx++ ) {

			MultiSrcWindowDerivsModellerIPD winModeller = winModellerByStrip[ stripIdx ];
			// The fixed background is cloned so that adding the local background does not change
			// the stored inputs.
			double[] winBkg = deviceIpdInputs[ stripIdx ].getFixedBackground().clone();
			if( fitLocalBackground ) {
				int localBkgIdx = model.getStripBackgroundIndex( stripIdx );
				double localBkg = oldParamEstimates[ localBkgIdx ];
				for( int i = 0; i < winBkg.length; i++ ) {
					winBkg[ i ] += localBkg;
				}
			}
			winModeller.setBackground( winBkg, deviceIpdInputs[ stripIdx ].getSampleMask() );

			CCD_STRIP ccdStrip = deviceIpdInputs[ stripIdx ].getCcdStrip();
			double alLocOffsetTdi = getAlLocOffsetTdi( ccdStrip );

			for( int srcIdx = 0; srcIdx < numSources; srcIdx++ ) {
				// Set locations including the relative offset of this strip.
				winModeller.setALLocation( srcIdx,
						oldParamEstimates[ model.getRefALLocationIndex( srcIdx ) ] + alLocOffsetTdi );
				if( !is1D ) {
					// 2D: include the relative AC offset of this strip.
					double acLocOffsetPix = getAcLocOffsetPix( ccdStrip );
					winModeller.setACLocation( srcIdx,
							oldParamEstimates[ model.getRefACLocationIndex( srcIdx ) ] + acLocOffsetPix );
				}
				winModeller.setSrcElectrons( srcIdx, model.getStripSourceCounts( srcIdx, stripIdx, oldParamEstimates ) );
			}
			// Update the window model and errors.
			winModeller.update( false, false );

			// Now populate the arrays (with background included)
			double[] stripModelValues = winModeller.getSampleModel();
			double[][] stripModelFirstDerivatives = winModeller.getSampleModelDerivatives();
			model.updateModelAndDerivs( modelValues, modelFirstDerivatives, stripModelValues,
					stripModelFirstDerivatives, stripIdx, oldParamEstimates );
		}
	}

	public void setPlotDirectory( String plotDirPath ) {
		if( plotDirPath == null ) {
			plot = false;
		}
		else {
			plot = true;
			plotter = new TransitDetectionPlotter( plotDirPath );
			this.plotDirPath = plotDirPath;
		}
	}

	private double getAlLocOffsetTdi( CCD_STRIP ccdStrip ) {

		// Offsets arrays are indexed from AF2 at 0, so strip number minus the AF2 number gives the
		// slot: AF5 maps to index 3. The arrays must hold all eight AF2-AF9 entries even when
		// fewer strips are used.
		return alLocOffsetsTdi[ ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber() ];
	}

	private double getAcLocOffsetPix( CCD_STRIP ccdStrip ) {

		return acLocOffsetsPix[ ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber() ];
	}

	public TransitDetectionSolution getDetectionSolution() {
		if( solutionBySourceNum.isEmpty() ) {
			// No candidate has been accepted (e.g. the Watershed detector found no sources)
			TransitDetectionSolution failedSolution = new TransitDetectionSolution();
			failedSolution.setTransitIpdStatus( ipdStatus );
			failedSolution.setDetections( new ArrayList<TransitDetection>() );
			return failedSolution;
		}
		return solutionBySourceNum.lastEntry().getValue();
	}

	public TransitDetectionSolution updateSolution( Map< TransitDetection, float[]> colInfoPerComp, int primaryDetIdx )
			throws GaiaException {

		// Update the associated colour information.
		TransitDetectionSolution archivedDetectionSolution = getDetectionSolution();
		List< TransitDetection> archivedDetections = archivedDetectionSolution.getDetections();
		// With one component, or no changed wavenumbers, the archived solution is returned without
		// refitting, and only its colour info is replaced.
		if( colInfoPerComp.size() == 1 || allDetectionsUseOriginalColour( colInfoPerComp ) ) {
			// No distinct colour information was provided for deblended sources. Return archived solution.
			for( TransitDetection archivedDetection : archivedDetections ) {
				archivedDetection.setColourInfo( colInfoPerComp.get( archivedDetection ) );
			}
			return archivedDetectionSolution;
		}

		// Otherwise, we can recreate the window modellers from scratch.
		for( int stripIdx = 0; stripIdx < winModellerByStrip.length; stripIdx++ ) {
			ElsfInfo elsfInfo = deviceIpdInputs[ stripIdx ].getElsfInfo();
			WindowModellerIPDSingle[] srcWinModellers = new WindowModellerIPDSingle[ archivedDetections.size() ];
			for( int srcIdx = 0; srcIdx < archivedDetections.size(); srcIdx++ ) {
				TransitDetection archivedDetection = archivedDetections.get( srcIdx );
				float[] colourInfo = colInfoPerComp.get( archivedDetection );
				float waveNum = colourInfo[ 0 ];
				// This relies on archived detections and live detections sharing an order.
				detections.get( srcIdx ).setColourInfo( colourInfo );
				ElsfObservationKey updatedObsKey = new ElsfObservationKeyImpl( elsfInfo.getObsKey() );
				updatedObsKey.setWaveNumber( waveNum );
				ElsfInfo updatedElsfInfo = new ElsfInfo();
				updatedElsfInfo.setAf1ObmtNs( elsfInfo.getAf1ObmtNs() );
				updatedElsfInfo.setElsfManager( elsfInfo.getElsfManager() );
				updatedElsfInfo.setElsfSolutionKey( elsfInfo.getElsfSolutionKey() );
				updatedElsfInfo.setObsKey( updatedObsKey );
				if( ( srcIdx != primaryDetIdx ) && swsInfo.is1D() ) {
					// For non-primary sources in 1D, use the window AC centering offset as source AC location.
					ElsfSolutionKey elsfSolutionKey = elsfInfo.getElsfSolutionKey();
					updatedObsKey.setSrcAcLoc( WindowCenteringOffsetsUtil.getAcCenteringOffset(
							elsfSolutionKey.getSolutionKeyFoV(), elsfSolutionKey.getCcdRow(),
							elsfSolutionKey.getCcdStrip(), elsfInfo.getAf1ObmtNs() ) );
				}
				srcWinModellers[ srcIdx ] = TransitDetectionUtils.getWindowModeller( updatedElsfInfo, swsInfo,
						fitLocalBackground );
				srcWinModellers[ srcIdx ].setBackground( new double[ swsInfo.getTotalSamples() ],
						new boolean[ swsInfo.getTotalSamples() ] );
			}
			MultiSrcWindowDerivsModellerIPD winModeller = new MultiSrcWindowDerivsModellerIPD( srcWinModellers,
					swsInfo, fitLocalBackground );
			winModellerByStrip[ stripIdx ] = winModeller;
		}
		// Re-fit based on the new window modellers.
		fit();
		updateTransitDetections();
		return getDetectionSolution();
	}

	private boolean allDetectionsUseOriginalColour( Map< TransitDetection, float[]> colInfoPerComp ) {
		// Check whether the original wavenumber is used for all detections.
		double origWaveNum = deviceIpdInputs[ 0 ].getElsfInfo().getObsKey().getWaveNumber();
		for( float[] colInfo : colInfoPerComp.values() ) {
			double colour = colInfo[ 0 ];
			// Double.compare matches exactly, NaN included. The float-to-double widening must
			// reproduce the stored wavenumber for this test to pass.
			if( Double.compare( colour, origWaveNum ) != 0 ) {
				return false;
			}
		}
		return true;
	}

}
