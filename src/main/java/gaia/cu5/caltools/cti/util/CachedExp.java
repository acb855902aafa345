/*
 * Tabulates exp(-dwell·TMC_TO_SECONDS/releaseTimescale) for each trap species of a device's serial
 * CDM parameters, for dwell times up to 3000, so that lookups replace repeated exp calls.
 */
package gaia.cu5.caltools.cti.util;

import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;

import org.apache.commons.math4.core.jdkmath.AccurateMath;

public class CachedExp {

	public double[][] cachedExpValues;
	
	private static final int MAX_DWELL_TIME_TMC=3000;
	 
	
	public CachedExp( DeviceSerialCdmParameters deviceCdmParameters){
		
		short numberOfTrapSpecies = (short)deviceCdmParameters.getCdmParameters().length;

		
		// Rows are indexed directly by dwell time and columns by trap species, which is why
		// getReleaseExpValue swaps its argument order when indexing.
		cachedExpValues = new double[MAX_DWELL_TIME_TMC+1][numberOfTrapSpecies];
		
		// Only even dwell times are tabulated
		for (short trapSpecies = 0; trapSpecies < numberOfTrapSpecies;trapSpecies ++ ){
			for (int dwellIndex = 2 ; dwellIndex<= MAX_DWELL_TIME_TMC;dwellIndex+=2){
				cachedExpValues[dwellIndex][trapSpecies] = AccurateMath.exp(
						-(dwellIndex)*Constants.TMC_TO_SECONDS
						/deviceCdmParameters.getCdmParameters()[trapSpecies].getReleaseTimescale()
						);
			}
		}
		
	}
	
	public double getReleaseExpValue(int trapSpeciesIndex, int dwellTimeTmc) {
		return cachedExpValues[dwellTimeTmc][trapSpeciesIndex];
	}
	
}
