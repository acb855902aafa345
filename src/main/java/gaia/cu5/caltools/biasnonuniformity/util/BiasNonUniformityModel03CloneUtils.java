package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.IntraTdiPhaseAnomalyParam03Impl;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Model 03 related clone utilities
 *
 */
public class BiasNonUniformityModel03CloneUtils
{
	/**
	 * Copies deeply the {@link IntraTdiPhaseAnomalyParam03}
	 * @param itpaParam the reference
	 * @return a new {@link IntraTdiPhaseAnomalyParam03} 
	 */
	public static IntraTdiPhaseAnomalyParam03 deepCopy(IntraTdiPhaseAnomalyParam03 itpaParam)
	{
    	// Both lookup tables are cloned so the copy does not share them with the source; null
    	// tables stay null.
    	return new IntraTdiPhaseAnomalyParam03Impl(itpaParam.getModelId(), ArrayUtils.clone(itpaParam.getOffsetLut()), ArrayUtils.clone(itpaParam.getOffsetErrorLut()));	
	}
}
