/*
 * Builds independent copies of the model-02 common baseline, flush and glitch parameter objects.
 * Each overload first copies the nested fit result through BiasNonUniformityCloneUtils.deepCopy,
 * leaving it null if the source has none. It then passes that copy and the source's other values
 * into the implementing class's full constructor. The copy never shares its coefficient array with
 * the source.
 */
package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CommonBaselineParam02Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FlushParam02Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.GlitchParam02Impl;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Model 02 related clone utilities
 *
 */
public class BiasNonUniformityModel02CloneUtils
{
	/**
	 * Copies deeply the {@link CommonBaselineParam02}
	 * @param commonBaselineParam the reference
	 * @return a new {@link CommonBaselineParam02} 
	 */
	public static CommonBaselineParam02 deepCopy(CommonBaselineParam02 commonBaselineParam)
	{
    	final FitParam fitParamRef = commonBaselineParam.getFitParams();
    	final FitParam fitParamDeepCopy;
    	// A missing fit result stays null in the copy, because
    	// BiasNonUniformityCloneUtils.deepCopy reads the fields of its argument and would fail on
    	// null.
    	if(fitParamRef == null)
    	{
    		fitParamDeepCopy = null;	
    	}
        else
        {
        	fitParamDeepCopy = BiasNonUniformityCloneUtils.deepCopy(fitParamRef);
        }
    	
    	// ArrayUtils.clone gives the copy its own coefficient array, so editing one object's
    	// coefficients leaves the other unchanged; a null array stays null.
    	return new CommonBaselineParam02Impl(fitParamDeepCopy, commonBaselineParam.getModelId(), ArrayUtils.clone(commonBaselineParam.getCoeffs()));
    	
	}

	
	/**
	 * Copies deeply the {@link FlushParam02}
	 * @param flushParam the reference
	 * @return a new {@link FlushParam02} 
	 */
	public static FlushParam02 deepCopy(FlushParam02 flushParam)
	{
    	final FitParam fitParamRef = flushParam.getFitParams();
    	final FitParam fitParamDeepCopy;
    	// The null rule is the same as for the common baseline copy.
    	if(fitParamRef == null)
    	{
    		fitParamDeepCopy = null;	
    	}
        else
        {
        	fitParamDeepCopy = BiasNonUniformityCloneUtils.deepCopy(fitParamRef);
        }
    	
    	// The values follow the constructor's parameter order; swapping two adjacent doubles would
    	// still compile but put the values in the wrong fields.
    	return new FlushParam02Impl(fitParamDeepCopy, flushParam.getModelId(), flushParam.getDBin(), flushParam.getDeltaFlush1(), flushParam.getTauFlush(), flushParam.getTauRecover(), flushParam.getMaxbinAc());
    	
	}

 
	/**
	 * Copies deeply the {@link GlitchParam02}
	 * @param glitchParam the reference
	 * @return a new {@link GlitchParam02} 
	 */
	public static GlitchParam02 deepCopy(GlitchParam02 glitchParam)
	{
    	final FitParam fitParamRef = glitchParam.getFitParams();
    	final FitParam fitParamDeepCopy;
    	if(fitParamRef == null)
    	{
    		fitParamDeepCopy = null;	
    	}
        else
        {
        	fitParamDeepCopy = BiasNonUniformityCloneUtils.deepCopy(fitParamRef);
        }
    	
    	// The glitch number and all the glitch values are passed in the constructor's parameter
    	// order, so reordering them silently corrupts the copy.
    	return new GlitchParam02Impl(fitParamDeepCopy, glitchParam.getModelId(),
    			glitchParam.getGlitchNumber(), glitchParam.getDeltaGlitch0(),
    			glitchParam.getDeltaGlitch1(), glitchParam.getKGlitch(), 
    			glitchParam.getDeltaGlitchLim(), glitchParam.getEBin(), 
    			glitchParam.getMaxbinAc(), glitchParam.getTauRecover());    	
	}

}
