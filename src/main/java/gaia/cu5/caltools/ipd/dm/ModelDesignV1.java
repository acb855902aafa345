/*
 * Maps a multi-source fit onto a flat parameter vector in which every source has its own location
 * parameters and its own electron count for each valid strip. It then copies per-strip model
 * values and derivatives into the full model arrays. initialise must run first, because it fixes
 * the block size per source, the total parameter count and the names that the index helpers and
 * updateModelAndDerivs rely on. The vector holds one block per source (AL location, AC location in
 * 2D, then one count per strip), followed by one local background per strip when that is fitted.
 * Flux ratios are derived afterwards from the fitted strip counts.
 */
package gaia.cu5.caltools.ipd.dm;

import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;

import java.util.Arrays;

import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This model assumes an independent flux per source and strip.
 */
public class ModelDesignV1 implements ModelDesign {
    protected Logger logger = LoggerFactory.getLogger(ModelDesignV1.class.getCanonicalName());
    private int numSources;
    private int numValidStrips;
    private boolean is1D;
    private boolean fitLocalBackground;
    /**
     * Block length per source: the location parameters (1 in 1D, 2 in 2D) plus one count per valid
     * strip.
     */
    private int paramPerSource;
    protected int nParam;
    private String[] paramNames;

    @Override
    public String[] getParameterNames() {
        return paramNames;
    }
	
    @Override
	public int getParameterCount() {
		return nParam;
	}
	
	@Override
	public String getModelDescription() {
		return "Independent flux per source and strip";
	}
	
    @Override
    public void initialise(int numSources, int numValidStrips, boolean is1D, boolean fitLocalBackground) {
        this.numSources = numSources;
        this.numValidStrips = numValidStrips;
        this.is1D = is1D;
        this.fitLocalBackground = fitLocalBackground;

        // Note this works for 1D and 2D models. This depends on whether we have a parameter per strip for each source, or whether
        // there are multiple sources per strip for AC. For the 1D only version the number is smaller
        paramPerSource = is1D ? 1 + numValidStrips : 2 + numValidStrips;
        // Example: 2D, 3 strips and 2 sources give blocks of 5 and nParam 10, or 13 once the 3
        // background terms below are added.
        nParam = paramPerSource * numSources;
        
      // Local background fitted
      if (fitLocalBackground) {
          nParam += numValidStrips;
      }
      
      logger.trace("numSources = " + numSources + " numValidStrips = " + numValidStrips + " nParam = " + nParam + " paramPerSource = " + paramPerSource + " is1D = " + is1D);
      
      String[] sourceParamNames = is1D ? new String[] { "AL Location", "Source Electrons" } : new String[] { "AL Location", "AC Location", "Source Electrons" };
      paramNames = new String[nParam];
      // Source specific parameters
      for (int srcIdx = 0; srcIdx < numSources; srcIdx++) {
          int parIdx = srcIdx * paramPerSource;
          // Stops one short of the array end so only the location names are written here; the
          // electron name is repeated per strip in the next loop.
          for (int srcParamIdx = 0; srcParamIdx < sourceParamNames.length - 1; srcParamIdx++) {
              paramNames[parIdx] = "Src" + (srcIdx + 1) + " " + sourceParamNames[srcParamIdx];
              parIdx++;
          }
          for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
              paramNames[parIdx] = "Src" + (srcIdx + 1) + " Strip" + (stripIdx + 1) + " Source Electrons";
              parIdx++;
          }
      }

      // Local background fitted
      if (fitLocalBackground) {
          // Background names start right after the last source block, the same offset that
          // getStripBackgroundIndex returns.
          int parOffset = paramPerSource * numSources;
          for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
              paramNames[parOffset + stripIdx] = "Strip" + (stripIdx + 1) + " Local Background";
          }
      }
      logger.trace("ParamNames = " + Arrays.toString(paramNames));
    }
    
	@Override
	public int getRefALLocationIndex(int srcIdx) {
		return srcIdx * paramPerSource;
	}
	
	@Override
	public int getRefACLocationIndex(int srcIdx) {
		// Returns -1 in 1D because no AC parameter exists; in 2D the AC location follows the AL
		// location in each block.
		return is1D ? -1 : srcIdx * paramPerSource + 1;
	}
	
	@Override
	public int getStripBackgroundIndex(int stripIdx) {
		// Background terms sit after all source blocks, e.g. strip 1 with 2 sources of 5
		// parameters gives index 11.
		return paramPerSource * numSources + stripIdx;
	}
	
	@Override
	public int getFluxFactorIndex(int srcIdx) {
		// This design has no flux factor parameters, so -1 is returned for every source.
		return -1;
	}
	
	@Override
	public void updateModelAndDerivs(
			double[] modelValues,
			double[][] modelFirstDerivatives,
			double[] stripModelValues,
			double[][] stripModelFirstDerivatives,
			int stripIdx,
			double[] paramValues)
	{
		// Each call fills only the samples of one strip, whose columns start at stripIdx *
		// numStripSamples; this assumes every strip has as many samples as stripModelValues.
		int numStripSamples = stripModelValues.length;

        int fluxParOffset = numStripSamples * stripIdx;
        int numLocPar = is1D ? 1 : 2;

        for (int sampleIdx = 0; sampleIdx < numStripSamples; sampleIdx++) {
            modelValues[stripIdx * numStripSamples + sampleIdx] = stripModelValues[sampleIdx];

            // Strip derivative rows come in groups of numLocPar + 1 per source (locations, then
            // counts), while the full matrix uses blocks of paramPerSource, so each row index is
            // remapped.
            for (int srcIdx = 0; srcIdx < numSources; srcIdx++) {
                // add the location parameters - AL, AC for a 2D model
                for (int locParIdx = 0; locParIdx < numLocPar ; locParIdx++) {
                    // Location derivatives of a source go to the same rows for every strip, so
                    // each strip's call fills its own columns of those rows.
                    modelFirstDerivatives[locParIdx + srcIdx * paramPerSource][stripIdx * numStripSamples + sampleIdx] =
                        stripModelFirstDerivatives[locParIdx + srcIdx * (numLocPar + 1)][sampleIdx];
                }

                // Add the source count parameter
                modelFirstDerivatives[srcIdx * paramPerSource + stripIdx + numLocPar][fluxParOffset + sampleIdx] =
                    stripModelFirstDerivatives[srcIdx * (numLocPar + 1) + numLocPar][sampleIdx];
            }

            // Local background model term derivative
            if (fitLocalBackground) {
    				// The last strip derivative row is the background; it is routed to this
    				// strip's own background parameter at the end of the vector.
    				modelFirstDerivatives[nParam - numValidStrips + stripIdx][fluxParOffset + sampleIdx] =
    						stripModelFirstDerivatives[stripModelFirstDerivatives.length - 1][sampleIdx];
            }
        }
	}
	
	@Override
	public double getStripSourceCounts(int srcIdx, int stripIdx, double[] paramValues) {
		return paramValues[getStripSourceCountsIndex(srcIdx, stripIdx)];
	}
	
	@Override
	public double getStripSourceCountsError(
			int srcIdx,
			int stripIdx,
			double[] paramErrors,
			RealMatrix covariance,
			double[] paramValues)
	{
		// Only the diagonal error of the strip count is returned; the covariance and the values
		// are not consulted.
		return paramErrors[getStripSourceCountsIndex(srcIdx, stripIdx)];
	}
	
	@Override
	public void constrainFluxParameter(int srcIdx, double[] paramValues, double minSrcElectrons) {
		for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
			int idx = getStripSourceCountsIndex(srcIdx, stripIdx);
			// Clamps every strip count of the source from below, e.g. a fitted -20 with
			// minSrcElectrons 1 becomes 1.
			paramValues[idx] = Math.max(paramValues[idx], minSrcElectrons);
		}
	}
	
	@Override
	public void setInitialFluxParameters(int srcIdx, double[] paramValues, double[] srcCountsByStrip) {
		for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
			// srcCountsByStrip needs at least numValidStrips entries, one per strip in strip
			// order.
			paramValues[getStripSourceCountsIndex(srcIdx, stripIdx)] = srcCountsByStrip[stripIdx];
		}
	}
	
	@Override
	public double[][] getFluxRatioInfo(int primarySrcIdx, double[] paramValues, double[] paramErrors,	RealMatrix covariance) {
		double[][] fluxRatioInfo = new double[numSources][2];
		
		// Get strip flux for primary source
        double[] primarySrcCountsByStrip = new double[numValidStrips];
        double[] primarySrcCountsErrByStrip = new double[numValidStrips];
        // Primary counts and errors are gathered once so that each source's ratio can be taken
        // strip by strip.
        for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
	        	double stripSourceCounts = getStripSourceCounts(primarySrcIdx, stripIdx, paramValues);
	        double stripSourceCountsErr = getStripSourceCountsError(primarySrcIdx, stripIdx, paramErrors, covariance, paramValues);
	        primarySrcCountsByStrip[stripIdx] = stripSourceCounts;
	        primarySrcCountsErrByStrip[stripIdx] = stripSourceCountsErr;
        }
        
        // Compute global flux ratio values
        for (int srcIdx = 0; srcIdx < numSources; srcIdx++) {
        	double[] fluxRatios = new double[numValidStrips];
        	double[] fluxRatioErrs = new double[numValidStrips];
	        for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
	        	double stripSourceCounts = getStripSourceCounts(srcIdx, stripIdx, paramValues);
	    		// For the primary itself this is 1 in each strip, provided its counts are
	    		// non-zero.
	    		fluxRatios[stripIdx] = stripSourceCounts / primarySrcCountsByStrip[stripIdx];
	        	if (srcIdx == primarySrcIdx) {
			        	fluxRatioErrs[stripIdx] = 0;
	        	} else {
		        	double stripSourceCountsErr = getStripSourceCountsError(srcIdx, stripIdx, paramErrors, covariance, paramValues);
		        	double term1 = stripSourceCountsErr / stripSourceCounts;
		        	double term2 = primarySrcCountsErrByStrip[stripIdx] / primarySrcCountsByStrip[stripIdx];
		        	double term3 = 2 * covariance.getEntry(getStripSourceCountsIndex(srcIdx, stripIdx), getStripSourceCountsIndex(primarySrcIdx, stripIdx))
			                	/ (stripSourceCounts * primarySrcCountsByStrip[stripIdx]);
	    			// Propagation for a ratio of correlated values: relative errors in quadrature
	    			// minus the covariance term; e.g. 10% and 5% with no covariance give about
	    			// 11.2% of the ratio.
	    			fluxRatioErrs[stripIdx] = fluxRatios[stripIdx] * Math.sqrt(term1*term1 + term2*term2 - term3);
	        	}
	        }
	        // The median across strips is reported as the source's ratio, and separately the
	        // median of the per-strip errors.
	        fluxRatioInfo[srcIdx][0] = CtSimpleStatistics.percentile(fluxRatios, 50, false);
			fluxRatioInfo[srcIdx][1] = CtSimpleStatistics.percentile(fluxRatioErrs, 50, false);
        }
		
		return fluxRatioInfo;
	}
	
	  /**
     * Return a 1D array index for an electron count fitted per source per strip
     */
    private int getStripSourceCountsIndex(int srcIdx, int stripIdx) {
        // Skips the block's location parameters; e.g. 2D with 3 strips, source 1 strip 2 maps to 5
        // + 2 + 2 = 9.
        return is1D ? srcIdx * paramPerSource + stripIdx + 1 : srcIdx * paramPerSource + stripIdx + 2;
    }
}
