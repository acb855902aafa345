/*
 * Turns ELSF calibrator observations into SLC calibrators, then fits an SLC model's neighbour
 * parameters to them. createSlcCalibrators first scans every unmasked sample above a minimum
 * signal to find the ranges of transformed signal and log source electrons. It then draws samples
 * at random so that each grid cell takes at most one sample per pass. For each chosen sample it
 * builds the observed value, its variance and a patch of model predictions from the cached LSF or
 * PSF, sampled on a window enlarged by the model margins. calibrateSlcModel takes that list,
 * subtracts each patch's central prediction, solves a sigma-clipped least squares system and
 * writes the solution and fit statistics back into the model.
 */
package gaia.cu5.caltools.elsf.slc.processor;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.CustomSwsInfo;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.config.LsfPsfConfig;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.slc.dm.SlcCalibrator;
import gaia.cu5.caltools.elsf.slc.model.Neighbour;
import gaia.cu5.caltools.elsf.slc.model.SlcModel;
import gaia.cu5.caltools.elsf.slc.util.LinearAlgebraUtil;
import gaia.cu5.caltools.elsf.slc.util.SampleSelectionStrategy;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.CalibratorUtil;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides some static methods to select calibrators for and calibrate SLC models.
 *
 */
public class SlcProcessor {

	protected static final Logger LOGGER = LoggerFactory.getLogger(SlcProcessor.class);
	
	/**
	 * Clipping threshold and iteration cap handed to the outlier-rejecting solver in
	 * calibrateSlcModel.
	 */
	private static final double SIGMA_CLIP = 4;
	private static final int MAX_ITER = 10;
	
	/**
	 * Creates a list of {@link SlcCalibrator}s from the provided {@link ELSFCalibrator}s for the specified
	 * {@link CalibrationUnit}. The number of bins in the parameter range and the maximum number of
	 * {@link SlcCalibrator}s are taken from the {@link LsfPsfConfig}.
	 * 
	 *  @param calUnit
	 *     	the {@link CalibrationUnit}
	 *  @param slcModel
	 *     	the SLC model to consider
	 * 	@param elsfCals
	 *     	the {@link ELSFCalibrator}s from which to create the {@link SlcCalibrator}s
	 *  @param swsInfo
	 *     	the {@link SwsInfo} object to consider
	 *  @param elsfManager
	 * 		the {@link ElsfManager}
	 * @return
	 * 		a list of {@link SlcCalibrator}s
	 * @throws GaiaException
	 * 		in case of an error
	 */
	public static List<SlcCalibrator> createSlcCalibrators( CalibrationUnit calUnit, 
															SlcModel slcModel, 
															List<ELSFCalibrator> elsfCals,
															SwsInfo swsInfo,
															ElsfManager elsfManager) throws GaiaException {
		
		// Both property keys are built as the fully qualified class name plus a suffix, such as
		// ".minSignalLevel".
		String propBase = SlcProcessor.class.getName();
		
		double minSignalLevel = PropertyLoader.getPropertyAsDouble( propBase+".minSignalLevel" );
	    String selStratStr = PropertyLoader.getProperty( propBase + ".strategy" );
	    // valueOf throws IllegalArgumentException unless the property text matches a constant name
	    // exactly.
	    SampleSelectionStrategy strategy = SampleSelectionStrategy.valueOf(selStratStr);
		
	    LsfPsfConfig config = null;
		if( calUnit.is1D() ) {
			config = new LsfPsfConfig(CalibrationName.SLCOR1D, calUnit );
		} else {
			config = new LsfPsfConfig(CalibrationName.SLCOR2D, calUnit );
		}

		// The four values are read by position: signal bins, logSrcE bins, number of passes, and
		// the cap on selected samples.
		int[] array = config.getSlcCalibratorSelectionParameters();

		int signalLevelBins = array[0];
		int logSrcEBins = array[1];
		int calsPerBin = array[2];
		int maxSlcCals = array[3];
		
		int nTotalSamples = 0;
	    double maxLogSrcE = -Double.MAX_VALUE;
	    double minLogSrcE = Double.MAX_VALUE;
	    double maxSignal = -Double.MAX_VALUE;
	    double minSignal = Double.MAX_VALUE;
	    // This scan only sets the bin ranges and the sample total. The logSrcE range covers every
	    // calibrator, even one with no sample above the cut.
	    for( ELSFCalibrator cal : elsfCals ) {
	    	double obsSrcE = CalibratorUtil.getInstrumentalSrcElectrons(cal);
	    	double logSrcE = Math.log10( obsSrcE );
	    	maxLogSrcE = Math.max( maxLogSrcE, logSrcE );
	        minLogSrcE = Math.min( minLogSrcE, logSrcE );
	        
	        for( int sIdx=0; sIdx<swsInfo.getTotalSamples(); sIdx++ ) {
	        	if( !cal.getSampleMask()[sIdx] )
	        		continue;
	        	// The sample is scaled by the source electrons and the median background is added.
	        	// The range is kept on the strategy-transformed value.
	        	double signal = cal.getSamples()[sIdx] * obsSrcE + cal.getMedBkg();
	        	if( signal < minSignalLevel )
	        		continue;
	        	
	            maxSignal = Math.max( maxSignal, strategy.apply(signal) );
	            minSignal = Math.min( minSignal, strategy.apply(signal) );
	        
	            nTotalSamples += 1;
	        }        
	    }
	    
	    // Worked example: transformed signals from 10 to 50 with 4 bins give a width of 10, so 37
	    // lands in bin floor(27/10) = 2. The maximum itself maps to index 4 and is dropped by the
	    // range check below.
	    double signalLevelBinWidth = (maxSignal - minSignal) / (double)signalLevelBins;
	    double logSrcEBinWidth = (maxLogSrcE - minLogSrcE) / (double)logSrcEBins;

		boolean bins[][] = new boolean[signalLevelBins][logSrcEBins];
		// The fixed seed makes the shuffle and the sample order repeat for the same input. The
		// shuffle reorders the caller's list in place.
		Random rnd = new Random(98452983572934l);
		Collections.shuffle( elsfCals, rnd );
		
	    Map<ELSFCalibrator,Set<Integer>> usedElsfCalibratorSamples = new HashMap<>();
		int numSlcCals = 0;
		// Each pass fills every (signal level, logSrcE) bin at most once, taking at most one sample per calibrator
		selection:
		for( int iter=0; iter<calsPerBin; iter++ ) {
			for( ELSFCalibrator cal : elsfCals ) {
				double obsSrcE = CalibratorUtil.getInstrumentalSrcElectrons( cal );
				float bkg = cal.getMedBkg();
				
				// Samples are visited in a random order. The break after a selection means a
				// calibrator gives at most one sample per pass.
				for( int sIdx : ArrayUtil.getRandomIndices( swsInfo.getTotalSamples(), rnd) ) {
					if( !cal.getSampleMask()[sIdx] ) 
						continue;
					
					// Skips samples taken in an earlier pass, so each (calibrator, sample) pair is
					// selected at most once. This map is the only record of the selection.
					if( usedElsfCalibratorSamples.containsKey(cal) ) {
						if( usedElsfCalibratorSamples.get(cal).contains(sIdx) )
							continue;
					}
					
					double sample = cal.getSamples()[sIdx];
					double signal = sample * obsSrcE;

					if( signal + bkg < minSignalLevel )
						continue;
					
					int signalLevelBin = (int)Math.floor((strategy.apply(signal+bkg) - minSignal)/signalLevelBinWidth);
					// Every sample of one calibrator shares the same logSrcE bin; only the signal
					// bin varies between them.
					int logSrcEBin = (int)Math.floor((Math.log10(obsSrcE)-minLogSrcE)/logSrcEBinWidth);
					
					if( signalLevelBin >= 0 && signalLevelBin < signalLevelBins && logSrcEBin >=0 && logSrcEBin < logSrcEBins ) {
						if( !bins[signalLevelBin][logSrcEBin] ) {
							// The cell is claimed for this pass only.
							bins[signalLevelBin][logSrcEBin] = true;
						    
							if( !usedElsfCalibratorSamples.containsKey(cal) ) {
								usedElsfCalibratorSamples.put( cal, new TreeSet<>() );
							}
							usedElsfCalibratorSamples.get(cal).add(sIdx);
							
							++numSlcCals;
							// The labelled break leaves both loops as soon as the cap is reached.
							if( numSlcCals >= maxSlcCals ) 
								break selection;
							break;
						}
					}
				}
			}		
			
			// Clearing the grid lets every cell be filled again in the next pass, giving up to
			// calsPerBin samples per cell overall.
			for( boolean[] element : bins )
			    Arrays.fill(element, false);
		}

		// The window grows by the margin on each side, so the patch around any sample, edge
		// samples included, lies inside the sampled model. For example, 12 AL samples with a
		// margin of 2 give 16.
		short numAlSwSamplesEnlarged = (short)(swsInfo.getAlSamples() + 2*slcModel.getAlMargin());
		short numAcSwSamplesEnlarged = (short)(swsInfo.getAcSamples() + 2*slcModel.getAcMargin());
		CustomSwsInfo swsInfoEnlarged = new CustomSwsInfo( swsInfo, numAlSwSamplesEnlarged, numAcSwSamplesEnlarged);
		
		List<SlcCalibrator> slcCals = new LinkedList<>();
		ElsfSolutionKey solKey = CalibrationUnitUtil.getElsfSolutionKey( calUnit );
		// The HashMap key order is not defined, so output order does not follow selection order.
		// Within one calibrator, the TreeSet yields sample indices in ascending order.
		for( ELSFCalibrator cal : usedElsfCalibratorSamples.keySet() ) {

			double[] model = null;
			// 1D windows use the along-scan LSF placed at the AL location. 2D windows use the PSF
			// placed in both directions.
			if( swsInfo.is1D() ) {
				ELSFSampler elsfSampler = elsfManager.getCachedAlongScanLSF( solKey, CalibratorUtil.getElsfObservationKey(cal), cal.getAf1Obmt() );
				elsfSampler.setLocation( cal.getAlLocation() );
				model = elsfSampler.getModelSamples( swsInfoEnlarged );
			} else {
				EPSFSampler epsfSampler = elsfManager.getCachedPSF( solKey, CalibratorUtil.getElsfObservationKey(cal), cal.getAf1Obmt() );
				epsfSampler.setALLocation( cal.getAlLocation() );
				epsfSampler.setACLocation( cal.getAcLocation() );
				model = epsfSampler.getModelSamples( swsInfoEnlarged );
			}
			
			double obsSrcE = CalibratorUtil.getInstrumentalSrcElectrons(cal);
			double logSrcE = Math.log10(obsSrcE);
			float bkg = cal.getMedBkg();

			for (int sIdx : usedElsfCalibratorSamples.get(cal)) {
				// Indices run AC-fastest: with 12 AC samples, index 27 is AL 2, AC 3.
				int alSampleIdx = sIdx / swsInfo.getAcSamples();
				int acSampleIdx = sIdx % swsInfo.getAcSamples();

				SlcCalibrator slcCal = new SlcCalibrator();
				slcCal.setObs(cal.getSamples()[sIdx] * obsSrcE + bkg);
				
				// The error is scaled by the same source electrons; the background adds no error
				// term.
				double std = cal.getSampleErrors()[sIdx] * obsSrcE;
				slcCal.setVar(std * std);
				
				int alPatchWidth = 1 + 2 * slcModel.getAlMargin();
				int acPatchWidth = 1 + 2 * slcModel.getAcMargin();
				slcCal.setModel(new double[alPatchWidth][acPatchWidth]);
				for (int dAl = 0; dAl < alPatchWidth; dAl++) {
					for (int dAc = 0; dAc < acPatchWidth; dAc++) {
						// The enlarged grid is shifted by the margins, so the loop covers AL rows
						// al to al+2·alMargin and is centred on the sample. Example: AL 2, AC 3,
						// margins 1 and an enlarged AC width of 14 put the centre at 3·14+4 = 46.
						int sIdxEnlarged = (alSampleIdx + dAl)	* swsInfoEnlarged.getAcSamples() + acSampleIdx + dAc;
						slcCal.getModel()[dAl][dAc] = model[sIdxEnlarged] * obsSrcE + bkg;
					}
				}
				slcCal.setAcPos(cal.getWinAcPosition());

				slcCal.setLogSrcE((float) logSrcE);
				slcCal.setAcRate(cal.getAcRate());
				slcCal.setAlSampleSize((short) swsInfo.getAlSampleSize());
				slcCal.setAcSampleSize((short) swsInfo.getAcSampleSize());

				slcCal.setAf1Obmt(cal.getAf1Obmt());
				slcCals.add(slcCal);
			}
		}
		
		LOGGER.info( "Selected " + slcCals.size() + " " + SlcCalibrator.class.getSimpleName() + "s " + 
				" using strategy " + strategy + " over " + usedElsfCalibratorSamples.size() + " " + ELSFCalibrator.class.getSimpleName() + "s " +
		        "(" + 100*((double)slcCals.size() / (double)nTotalSamples) + "% of all samples)" );
		
		return slcCals;
	}
	
	
	/**
	 * Fits the neighbour parameters of the given SLC model to the {@link SlcCalibrator}s with
	 * an outlier-rejecting linear least squares solver and stores the fit statistics in the model.
	 * 
	 * @param slcModel
	 * 		the SLC model to calibrate
	 * @param slcCals
	 * 		the {@link SlcCalibrator}s to fit
	 */
	public static void calibrateSlcModel( SlcModel slcModel, List<SlcCalibrator> slcCals ) {
		
		// The solution is handed out to neighbours in order below. Their parameter counts must
		// therefore add up to no more than nPar, or arraycopy throws.
		int nPar = slcModel.getNumberOfParams();
		int alMargin = slcModel.getAlMargin();
		int acMargin = slcModel.getAcMargin();
		
		double[] obs = new double[slcCals.size()];
		double[] std = new double[slcCals.size()];
		double[][] designMatrix = new double[slcCals.size()][nPar]; 

		int rowIdx = 0;
		for( SlcCalibrator slcCal : slcCals ) {
			
			// The patch centre is the sample's own prediction. Subtracting it leaves the residual
			// that the neighbour terms must explain.
			double nC = slcCal.getModel()[alMargin][acMargin];
			obs[rowIdx] = slcCal.getObs() - nC;
			// The stored variance is turned back into a standard deviation for the solver.
			std[rowIdx] = Math.sqrt( slcCal.getVar() );
			
			// Only the first nPar entries of the design row are copied.
			System.arraycopy( slcModel.getDesignMatrixRow(slcCal), 0, designMatrix[rowIdx], 0, nPar );
			
			++rowIdx;
		}
		
		boolean[] outliers = new boolean[obs.length];
		double[] sol = new double[nPar];
		double[] model = new double[obs.length];
		double[][] covar = new double[nPar][nPar];
		boolean provideInvCov = false;

		// After this call, sol is read as the solution and the outlier flags as the rejected rows.
		double redChi2 = LinearAlgebraUtil.solveLlsqOutliers(designMatrix, obs, std, outliers, sol, model, covar, provideInvCov, SIGMA_CLIP, MAX_ITER);
		int nInliers = ArrayUtil.getIndices( outliers, false ).length, nOutliers = ArrayUtil.getIndices( outliers, true ).length;

		LOGGER.debug( "Reduced chi-squared          = " + redChi2 );
		LOGGER.debug( "Number of inliers / outliers = " + nInliers + " / " + nOutliers );
		
		int colIdx=0;
		// Each neighbour takes the next block of solution entries, sized by its current parameter
		// array.
		for( Neighbour neighbour : slcModel.getNeighbours() ) {
			int nParNeighbour = neighbour.getParams().length;
			double[] params = new double[nParNeighbour];
			System.arraycopy( sol, colIdx, params, 0, nParNeighbour );
			neighbour.setParams(params);
			colIdx += nParNeighbour;
		}

		// Worked example: 1000 inliers and 20 parameters give 980 degrees of freedom; a reduced
		// chi-squared of 1.1 then gives 1078.
		int dof = nInliers - nPar;
		double chiSq = redChi2 * dof;
		
		// The range spans only inlier AF1 OBMTs. If every row is an outlier, the sentinel values
		// are stored unchanged.
		long dataStartTimeNs = Long.MAX_VALUE;
		long dataEndTimeNs = -Long.MAX_VALUE;
		int slcCalIdx=0;
		for( SlcCalibrator slcCal : slcCals ) {
			if( !outliers[slcCalIdx++] ) {
				dataStartTimeNs = Math.min( dataStartTimeNs, slcCal.getAf1Obmt() );
				dataEndTimeNs = Math.max( dataEndTimeNs, slcCal.getAf1Obmt() );
			}
		}
		
		slcModel.setChiSq(chiSq);
		slcModel.setDof(dof);
		slcModel.setNumDataPoints(nInliers);
		slcModel.setDataTimeRange( new BasicObmtIntervalImpl(dataStartTimeNs,dataEndTimeNs) );
	}
}
