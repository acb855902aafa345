/*
 * Maps a multi-source fit onto a flat parameter vector in which only source 0, the primary,
 * carries per-strip electron counts. Each further source carries its locations plus a single flux
 * factor that scales those counts in every strip. initialise must run first to fix the block
 * sizes, parameter count and names that every index helper uses. updateModelAndDerivs turns
 * per-strip derivatives into the full derivative matrix, applying the chain rule for the flux
 * factors. The count, error and ratio methods rebuild each source's strip counts as the primary's
 * counts times its factor, and ratios can be re-expressed against any chosen source.
 */
package gaia.cu5.caltools.ipd.dm;

import java.util.Arrays;

import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This model fits for a flux ratio for the secondary sources, measured relative to the primary source
 */
public class ModelDesignV2 implements ModelDesign {
    protected Logger logger = LoggerFactory.getLogger(ModelDesignV2.class.getCanonicalName());
    private int numSources;
    private int numValidStrips;
    private boolean is1D;
    private boolean fitLocalBackground;
    /**
     * Primary block: location parameters, then one count per valid strip.
     */
    private int paramPerPrimarySource;
    /**
     * Secondary block: location parameters, then one flux factor; these sources have no per-strip
     * counts of their own.
     */
    private int paramPerSecondarySource;
    protected int nParam;
    private String[] paramNames;
    private int numSecondarySources;
    /**
     * 1 in 1D (AL only), 2 in 2D (AL and AC); also the index of the primary's first strip count.
     */
    private int numLocPar;

    @Override
    public int getRefALLocationIndex(int srcIdx) {
        // Secondary blocks follow the primary block, e.g. in 2D with 3 strips source 1 starts at 5
        // and source 2 at 8.
        if (srcIdx == 0)
            return 0;
        else
            return paramPerPrimarySource + (srcIdx -1) * paramPerSecondarySource;
    }

    @Override
    public int getRefACLocationIndex(int srcIdx) {
        // -1 in 1D, where no AC parameter exists; otherwise the AC location sits one past the AL
        // location.
        if (is1D)
            return -1;
        else if (srcIdx == 0)
            return 1;
        else
        return paramPerPrimarySource + (srcIdx -1)*paramPerSecondarySource + 1;
    }

    @Override
    public int getStripBackgroundIndex(int stripIdx) {
        // Background terms are the last numValidStrips entries, e.g. indices 11 to 13 when nParam
        // is 14 with 3 strips.
        if (fitLocalBackground)
            return nParam - numValidStrips + stripIdx;
        else
            return -1;
    }

    @Override
    public int getFluxFactorIndex(int srcIdx) {
        // The primary has no flux factor, so it gets -1; a secondary's factor follows its
        // locations, e.g. index 7 for source 1 in the 2D, 3-strip case.
        if (srcIdx == 0)
            return -1;
        else if (is1D)
            return paramPerPrimarySource + (srcIdx -1) * paramPerSecondarySource + 1;
        else
            return paramPerPrimarySource + (srcIdx -1) * paramPerSecondarySource + 2;
    }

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
        return "A flux ratio is fitted for the secondary sources";
    }

    @Override
    public void initialise(int numSources, int numValidStrips, boolean is1D, boolean fitLocalBackground) {
        this.numSources = numSources;
        this.numValidStrips = numValidStrips;
        this.is1D = is1D;
        this.fitLocalBackground = fitLocalBackground;

        // Note this works for 1D and 2D models. This depends on whether we have a parameter per strip for each source, or whether
        // there are multiple sources per strip for AC. For the 1D only version the number is smaller
        numLocPar = is1D ? 1 : 2;
        paramPerPrimarySource = is1D ? 1 + numValidStrips : 2 + numValidStrips;
        paramPerSecondarySource = is1D ? 2 : 3;
        numSecondarySources = numSources - 1;
        
        // Example: 2D, 3 strips and 3 sources give 5 + 3 * 2 = 11 source parameters, and 14 once
        // the 3 backgrounds are added.
        nParam = paramPerPrimarySource + paramPerSecondarySource * numSecondarySources;

        // Local background fitted
        if (fitLocalBackground) {
            nParam += numValidStrips;
        }

        logger.trace("numSources = " + numSources + " numValidStrips = " + numValidStrips + " nParam = " + nParam + " paramPerPrimarySource = " 
        				+ paramPerPrimarySource + " paramPerSecondarySource = " + paramPerSecondarySource + " is1D = " + is1D);

        paramNames = new String[nParam];
        // Source specific parameters
        int parIdx = 0;
        // parIdx runs across all blocks in order, so when this loop ends it points at the first
        // background slot.
        for (int srcIdx = 0; srcIdx < numSources; srcIdx++) {
            if (srcIdx == 0) {
            		paramNames[parIdx] = "Src" + (srcIdx + 1) + " AL Location";
            		parIdx++;
            		if (!is1D) {
	                paramNames[parIdx] = "Src" + (srcIdx + 1) + " AC Location";
	                parIdx++;
               }
              for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
                  paramNames[parIdx] = "Src" + (srcIdx + 1) + " Strip" + (stripIdx + 1) + " Source Electrons";
                  parIdx++;
              }
            } else {
            		paramNames[parIdx] = "Src" + (srcIdx + 1) + " AL Location";
            		parIdx++;
            		if (!is1D) {
	                paramNames[parIdx] = "Src" + (srcIdx + 1) + " AC Location";
	                parIdx++;
            		}
                paramNames[parIdx] = "Src" + (srcIdx + 1) + " Flux Factor";
                parIdx++;
            }
        }

        // Local background fitted
        if (fitLocalBackground) {
            for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
                paramNames[parIdx + stripIdx] = "Strip" + (stripIdx + 1) + " Local Background";
            }
        }
        logger.trace("ParamNames = " + Arrays.toString(paramNames));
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
		int numStripSamples = stripModelValues.length;
        // Strip derivative rows come in groups of numLocPar + 1 per source (locations, then
        // counts), with the background row last; this is that group size.
        int fittedSourceParPerStrip = is1D ? 2 : 3;

        for (int sampleIdx = 0; sampleIdx < numStripSamples; sampleIdx++) {
        		// Column of this sample in the full arrays, assuming every strip has
        		// numStripSamples samples.
        		int allSampleIdx = stripIdx * numStripSamples + sampleIdx;
            modelValues[allSampleIdx] = stripModelValues[sampleIdx];

            int parIdx = 0;
            for (int srcIdx = 0; srcIdx < numSources; srcIdx++) {
                if (srcIdx == 0) {
                    
                	parIdx = 0;
            		modelFirstDerivatives[parIdx][allSampleIdx] = stripModelFirstDerivatives[0][sampleIdx];
            		
            		if (!is1D) {
        				parIdx = 1;
                		modelFirstDerivatives[parIdx][allSampleIdx] = stripModelFirstDerivatives[1][sampleIdx];
            		}
            		
            		// The primary's counts derivative goes only to the count parameter of this
            		// strip; the count rows of other strips are not written in these columns.
            		parIdx = numLocPar + stripIdx;
            		int srcCountsIdx = numLocPar;
            		modelFirstDerivatives[parIdx][allSampleIdx] = stripModelFirstDerivatives[srcCountsIdx][sampleIdx];
            		
                } else { // Secondary sources
                	
                	parIdx = getRefALLocationIndex(srcIdx);
            		// Secondary location derivatives are copied directly; only the row index is
            		// remapped from the strip layout to the full layout.
            		modelFirstDerivatives[parIdx][allSampleIdx] = stripModelFirstDerivatives[fittedSourceParPerStrip * srcIdx][sampleIdx];
            		
            		if (!is1D) {
            			parIdx = getRefACLocationIndex(srcIdx);
                		modelFirstDerivatives[parIdx][allSampleIdx] = stripModelFirstDerivatives[fittedSourceParPerStrip * srcIdx + 1][sampleIdx];
            		}
            		
            		// Flux factor parameter
            		parIdx = getFluxFactorIndex(srcIdx);
            		double srcCountsDeriv =	stripModelFirstDerivatives[fittedSourceParPerStrip * srcIdx + numLocPar][sampleIdx];
            		double primarySrcCounts = paramValues[numLocPar + stripIdx];
            		// Chain rule: secondary counts equal primary counts times flux factor, so the
            		// derivative by the factor is the primary counts times the derivative by the
            		// secondary counts; e.g. 1000 * 0.003 = 3.
            		double fluxFactorDeriv = primarySrcCounts * srcCountsDeriv;
            		modelFirstDerivatives[parIdx][allSampleIdx] = fluxFactorDeriv; 
            		
            		// Flux parameters of primary source (above) are all treated as partial derivatives
            		//   = dSignal / dPrimarySrcFlux * dPrimarySrcFlux / dParPrimarySrcFlux
            		//   = srcCountsDeriv * 1
            				
            		// Flux parameters of seconday sources are treated as partial derivatives
            		//   = dSignal / dSecondarySrcFlux * dSecondarySrcFlux / dParSecondarySrcFlux
            		//   = srcCountsDeriv * primarySrcFlux
            		//
            		// Note that the partial / cross derivatives d^2Signal/(dPrimarySrcFlux * dSecondarySrcFlux) are not included in the model (assumed small)
                    
                }
            }

            // Local background model term derivative
            if (fitLocalBackground) {
                // Goes to this strip's own background parameter in the last block.
                parIdx = getStripBackgroundIndex(stripIdx);
                modelFirstDerivatives[parIdx][allSampleIdx] = stripModelFirstDerivatives[stripModelFirstDerivatives.length - 1][sampleIdx];
            }
        }
	}
	
	@Override
	public double getStripSourceCounts(int srcIdx, int stripIdx, double[] paramValues) {
		
        // Indexes straight into the primary block, where the strip counts start right after the
        // location parameters.
        double primarySrcCounts = paramValues[numLocPar + stripIdx];
        
        // If it is the primary source, then this is all we need
        if (srcIdx == 0) {
        	return primarySrcCounts;
        } 
        
        // Otherwise it is a secondary source
        
        double fluxFactor = paramValues[getFluxFactorIndex(srcIdx)];
        // Example: primary counts of 1000 in this strip and a flux factor of 0.2 give 200.
        return primarySrcCounts * fluxFactor;
	}
	
	@Override
	public double getStripSourceCountsError(
			int srcIdx, 
			int stripIdx, 
			double[] paramErrors, 
			RealMatrix covariance, 
			double[] paramValues)
	{
        // If it is the primary source, then this is all we need
        if (srcIdx == 0) {
        	return paramErrors[numLocPar + stripIdx];
        }         
        
        // Otherwise it is a secondary source
        
        double stripSrcCounts = getStripSourceCounts(srcIdx, stripIdx, paramValues);
        
        // e(strip_srcCounts)^2 = strip_srcCounts^2 * [(fluxFactorErr / fluxFactor)^2 + (primarySrcErr / primarySrc)^2 ...
        // ... + 2 * covariance(fluxFactor, primarySrc) / strip_srcCounts]
        
        int fluxFactorIdx = getFluxFactorIndex(srcIdx);
        // Relative error of the flux factor.
        double term1 = paramErrors[fluxFactorIdx] / paramValues[fluxFactorIdx];
        
        int primarySrcCountsIdx = numLocPar + stripIdx;
        double primarySrcCounts = paramValues[primarySrcCountsIdx];
        double primarySrcCountsError = paramErrors[primarySrcCountsIdx];
        double term2 = primarySrcCountsError / primarySrcCounts;
        
        // The covariance between the flux factor and this strip's primary counts enters scaled by
        // the combined counts.
        double term3 = 2 * covariance.getEntry(fluxFactorIdx, primarySrcCountsIdx) / stripSrcCounts;
        
        // Example: a factor of 0.2 ± 0.02 and a primary of 1000 ± 50 with zero covariance give 200
        // * sqrt(0.01 + 0.0025), about 22.4.
        return stripSrcCounts * Math.sqrt(term1*term1 + term2*term2 + term3);
	}
	
	@Override
	public void constrainFluxParameter(int srcIdx, double[] paramValues, double minSrcElectrons) {
		for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
            // Clamps the primary's count in each strip; all secondaries share these counts through
            // their flux factors, which are left unchanged.
            int stripPrimarySrcCountsIdx = numLocPar + stripIdx;
            paramValues[stripPrimarySrcCountsIdx] = Math.max(paramValues[stripPrimarySrcCountsIdx], minSrcElectrons);
         }
	}
	
	@Override
	public void setInitialFluxParameters(int srcIdx, double[] paramValues, double[] srcCountsByStrip) {
        // The primary must be set before any secondary, because a secondary's starting factor is
        // divided by the primary's first strip count.
        if (srcIdx == 0) {
            for (int stripIdx = 0; stripIdx < numValidStrips; stripIdx++) {
                int stripPrimarySrcCountsIdx = numLocPar + stripIdx;
                paramValues[stripPrimarySrcCountsIdx] = srcCountsByStrip[stripIdx];
            }        	
        } else {
            // Initial flux factor from the first strip
            int firstStripPrimarySrcCountsIdx = numLocPar;
            double firstStripPrimarySrcCounts = paramValues[firstStripPrimarySrcCountsIdx];
            double firstStripSrcCounts = srcCountsByStrip[0];
            // Only the first strip is used, e.g. 250 against a primary of 1000 gives a starting
            // factor of 0.25.
            double fluxFactor = firstStripSrcCounts / firstStripPrimarySrcCounts;
            paramValues[getFluxFactorIndex(srcIdx)] = fluxFactor;
        }
	}
	
	@Override
	public double[][] getFluxRatioInfo(int primarySrcIdx, double[] paramValues, double[] paramErrors, RealMatrix covariance) {
		double[][] fluxRatioInfo = new double[numSources][2];
		
		// Stored factors are ratios against source 0; dividing by the chosen source's factor
		// re-expresses them against that source, e.g. a factor of 0.5 gives renorm 2.
		double renorm = primarySrcIdx == 0 ? 1 : 1. / paramValues[getFluxFactorIndex(primarySrcIdx)];
		
        for (int srcIdx = 0; srcIdx < numSources; srcIdx++) {

	        if (srcIdx == 0) {
	        		fluxRatioInfo[srcIdx][0] = renorm;
	        		if (primarySrcIdx == 0) {
	        			fluxRatioInfo[srcIdx][1] = 0;
	        		} else {
	        			double primaryFluxFactor = paramValues[getFluxFactorIndex(primarySrcIdx)];
	        			// The error of 1 / f is the factor error divided by f squared, e.g. 0.05 /
	        			// 0.25 = 0.2.
	        			fluxRatioInfo[srcIdx][1] = paramErrors[getFluxFactorIndex(primarySrcIdx)] / (primaryFluxFactor * primaryFluxFactor);
	        		}
	        } else {
	        		// For the chosen source this gives 1; another source with factor 0.1 and
	        		// renorm 2 gets 0.2.
	        		fluxRatioInfo[srcIdx][0] = paramValues[getFluxFactorIndex(srcIdx)] * renorm;
				// Only this source's own factor error is scaled by renorm; the chosen source's
				// factor is treated as exact here.
				fluxRatioInfo[srcIdx][1] = paramErrors[getFluxFactorIndex(srcIdx)] * renorm;
	        }
        }		
		
		return fluxRatioInfo;
	}
}
