package gaia.cu5.caltools.crb.handler;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.PrescanUtilities;
import gaia.cu5.caltools.ccd.dm.ChargeReleaseTemplate;
import gaia.cu5.caltools.ccd.util.ChargeReleaseTemplateServer;
import gaia.cu5.caltools.ccd.util.RICHUtil;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.crb.util.InjectionUtils;
import gaia.cu5.caltools.crb.util.recordutils.CrBackgroundRecordUtils;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Record handler: object that helps to handle {@code CrBackgroundRecordDt} records; 
 * 'handling' means, apart from encapsulating the record, 
 * processing or extracting a specific piece of information from the record.
 * 
 */
public class CrBackgroundRecordHandler
{
	protected static Logger LOGGER = LoggerFactory.getLogger( CrBackgroundRecordHandler.class.getCanonicalName() );

    private final CrBackgroundRecordDt record;
    
    /** CR Curve for all columns */
    private final float[] values;
    /** CR Curve ERRORS for all columns */
    private final float[] errors;
    /** Injection Period */
    private final int injPeriod;

    /** Hardware AC Bin */
    private final int hwAcBin;

    
    /** Number of lines needed to discard injection artefacts */
    private static final int INJ_DURATION = 4;
    /** Flag to indicate if CR Background record has column-dependent damage parameter */
    private final boolean hasDamageParameter;
    /** Flag to indicate if CR Background record has injection dependent scaling */
    private final boolean hasInjectionScaling;
    
    /** Charge release as a function of line number for given column correction */
    private double[] zeroCurveByLineNum = null;
    /** Charge release as a function of line number for given column correction */
    private double[] damageCurveByLineNum = null;
    
    /** Damage parameter for column dependent CR template */
    private float damageParam = Float.NaN;
    /** Uncertainty on damage parameter */
    private float damageParamErr = Float.NaN;

    /** CR template weight (or zero-level factor) for column-dependent CR template */
    private float[] wCorrByAc = null;
    /** CR template weight (or damage factor) for column-dependent CR template */
    private float[] kCorrByAc = null;
    
    /**
     * Constructor
     * @param recToHandle
     *  record to handle
     */
    public CrBackgroundRecordHandler(CrBackgroundRecordDt recToHandle)
    {
        this.record = recToHandle;
        this.values = recToHandle.getChargeReleaseLut();
        this.errors = recToHandle.getChargeReleaseLutErrs();
        CCD_ROW ccdRow = CCD_ROW.getCcdRow( recToHandle.getCcdRow() );
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip( recToHandle.getCcdStrip() );
        // AF strips inject every 2000 lines and the other strips every 5000. This period bounds
        // the FITTED range and the line wrapping.
        injPeriod = ccdStrip.isAf() ? 2000 : 5000;
        // AF1 is read binned by 2 in AC, so the column loops step by 2 there.
        hwAcBin = ccdStrip.isAf1() ? 2 : 1;
        hasDamageParameter = CrBackgroundRecordUtils.hasDamageParameter(recToHandle);
        hasInjectionScaling = CrBackgroundRecordUtils.hasInjectionScaling(recToHandle);
        
        // Records without a damage parameter, and SM strips, use only the LUT (values/errors). In
        // that case the template fields stay null or NaN.
        if (hasDamageParameter && (!ccdStrip.isSm())) {
            Device dev = Device.of(ccdRow, ccdStrip);
            ChargeReleaseTemplate crt = ChargeReleaseTemplateServer.getChargeReleaseTemplate(dev);
            
            // The column weights and curves come from the template, so a record fitted against a
            // different template solution cannot be combined with them.
            if (recToHandle.getSolutionId() != crt.getSolutionId()) {
                throw new GaiaRuntimeException( "SolutionId of CR record (" + recToHandle.getSolutionId() + 
                    ") does not match with ChargeReleaseTemplate (" + crt.getSolutionId() + ") - check the CalTools version.");
            }
            
            damageParam = recToHandle.getDamageParam();
            damageParamErr = recToHandle.getDamageParamErr();
            
            // The template arrays are cloned so that the anomaly interpolation below changes only
            // this handler's copy, not the arrays held by the template.
            wCorrByAc = crt.getWByAc().clone();
            kCorrByAc = crt.getKByAc().clone();
            
            Set<Short> injAnomalyColumns = crt.getInjAnomalyColumns();
            if ( (injAnomalyColumns != null) && ( ! injAnomalyColumns.isEmpty()) ) {
                // This must run before any rate is computed, because all rate methods read
                // wCorrByAc and kCorrByAc directly by column.
                handleInjAnomalies(wCorrByAc, injAnomalyColumns);
                handleInjAnomalies(kCorrByAc, injAnomalyColumns);
            }
            
            // With injection scaling, the template is normalised to the canned level per binned
            // line. For example, AF1 with hwAcBin 2 gives 6, and the other strips give 12.
            int templateFactor = hasInjectionScaling ? (12 / hwAcBin) : 1;  // Canned injection level of 12 e-/line AL
            double gain;
				// When the CDB gain lookup fails, a static gain is used with a logged warning.
				try {
					gain = GaiaFactory.getCdbDataManager().getFpaGain(ccdRow, ccdStrip, record.getStartTime());
				} catch ( GaiaException e ) {
					LOGGER.warn("Unable to obtain gain from CDB, using GPDB value", e);
					gain = PrescanUtilities.getStaticGain(INSTRUMENT.getInstrument(ccdRow, ccdStrip));
				}
            
            double integrationSec = CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
            // Dividing the ADU curves by templateFactor * gain * integration time converts them
            // into e-/sec per unit weight, matching the LUT units of records without a damage
            // parameter.
            double factor = templateFactor * gain * integrationSec;  // Factor to get CR template in units [e-/sec]
            float[] zeroCurveByLineNumAdu = crt.getZeroCurveByLineNum();
            float[] damageCurveByLineNumAdu = crt.getRefCurveByLineNum();

            zeroCurveByLineNum = new double[zeroCurveByLineNumAdu.length];
            damageCurveByLineNum = new double[damageCurveByLineNumAdu.length];
            // The loop bound is the damage curve length, so the zero curve is expected to be at
            // least as long.
            for (int i=0; i < damageCurveByLineNumAdu.length; i++) {
                zeroCurveByLineNum[i] = zeroCurveByLineNumAdu[i] / factor;
                damageCurveByLineNum[i] = damageCurveByLineNumAdu[i] / factor;
            }
        }
    }
    
    /**
     * Creates a {@code BackgroundStatus} status of a CR Background prediction based on
     * the status of the LUT in the CrBackgroundRecord and whether the
     * charge injection is abnormal.
     *
     * @param distToLastCi
     *      distance from the measurement pixel to the last charge injection
     * @param hasAbnormalInj
     * 		whether this block has an abnormal charge injection
     * 
     * Returns the status as a {@code BackgroundStatus} value:
     * <ul>
     * <li>FITTED <-- MEASURED
     * <li>EXTRAPOLATION <-- MEASURED
     * <li>BAD_VALUE <-- All other cases
     * </ul>
     */
    public BackgroundStatus getCrStatus(int distToLastCi, boolean hasAbnormalInj) {

    	// An abnormal injection or a non-positive distance gives BAD_VALUE.
    	if((distToLastCi <= 0) || (hasAbnormalInj)) { 
    		return BackgroundStatus.BAD_VALUE;
    	}
    	
        BackgroundStatus crStatus;

        switch (record.getStatus()) {
            case MEASURED:
                // Distances within one injection period are covered by the fitted curve. Longer
                // distances rely on the curve's last value.
                if (distToLastCi <= injPeriod) {    // injPeriod:= nbLines
                    crStatus = BackgroundStatus.FITTED;
                } else {
                    crStatus = BackgroundStatus.EXTRAPOLATION;
                }
                break;
            default:
                crStatus = BackgroundStatus.BAD_VALUE;
                break;
        }
                
        return crStatus;
    }
    
    
    /**
     * Return the charge release rate for one pixel, as corrected by injection
     * @param device the CCD row and strip (not used)
     * @param af1Obmt the obmt of the solitary af1 sample in the rbm of the af1 observation (not used)
     * @param scalingFactor The scaling factor should include the effect of any instantaneous
     *         charge injections at the pixel location
     * @param foldedDistToLastCi the number of lines between the line in CR time series <b>aperture</b> and the line in 
     * CR time series ({@code CiTrendingRecord}); we receive the folded distance since the last CI by assumption.
     * @param ac the AC position of the pixel
     * @return the rate
     */
    public double getPixelChargeReleaseRate(Device device, long af1Obmt, double scalingFactor,
    		int foldedDistToLastCi, int ac) {
        
        // A non-positive distance yields zero rate, and getLutIndex is never reached with 0.
        if (foldedDistToLastCi <= 0) {
            return 0;
        }
        
        if (hasDamageParameter) {
            // The template curves are indexed from the injection line. Adding INJ_DURATION skips
            // the 4 artefact lines, so foldedDistToLastCi must stay below the curve length minus
            // 4.
            int lineNum = foldedDistToLastCi + INJ_DURATION;
            if (hasInjectionScaling) {
                return scalingFactor * (wCorrByAc[ac] * zeroCurveByLineNum[lineNum] + kCorrByAc[ac] * damageParam * damageCurveByLineNum[lineNum]); 
            } else {
                return (wCorrByAc[ac] * zeroCurveByLineNum[lineNum] + kCorrByAc[ac] * damageParam * damageCurveByLineNum[lineNum]); 
            }

        } else {
            // The LUT index is clamped, so distances beyond the LUT reuse its last entry.
            return this.values[getLutIndex(foldedDistToLastCi)] * scalingFactor;
        }
    }
    
    /** Returns the charge release rate and its error for one pixel, as corrected by injection 
     * @param device the CCD row and strip (not used)
     * @param af1Obmt the obmt of the solitary af1 sample in the rbm of the af1 observation (not used)
     * @param scalingFactor The scaling factor should include the effect of any instantaneous
     *         charge injections at the pixel location
     * @param distToLastCi the number of lines between the line in CR time series <b>aperture</b> and the line in 
     * CR time series ({@code CiTrendingRecord}); we receive the folded distance since the last CI by assumption.
     * @param ac the AC position of the pixel
     * @return array with charge release rate, followed by its error
     */
    public double[] getPixelChargeReleaseRateAndError(Device device, long af1Obmt, double scalingFactor, int distToLastCi, int ac) {
        
        // A non-positive distance yields rate and error both 0.
        if (distToLastCi <= 0) {
            return new double[2];
        }
        
        int lutIdx = getLutIndex(distToLastCi);
        double[] result = new double[2];        // Gets initialized to 0.0 values
        
        if (hasDamageParameter) {
            int lineNum = distToLastCi + INJ_DURATION;
            
            if (hasInjectionScaling) {
                result[0] = scalingFactor * (wCorrByAc[ac] * zeroCurveByLineNum[lineNum] + kCorrByAc[ac] * damageParam * damageCurveByLineNum[lineNum]); 
                // Only the damage-parameter uncertainty is propagated. The template weights carry
                // no error here.
                result[1] = scalingFactor * kCorrByAc[ac] * damageParamErr * damageCurveByLineNum[lineNum];
            } else {
                result[0] = (wCorrByAc[ac] * zeroCurveByLineNum[lineNum] + kCorrByAc[ac] * damageParam * damageCurveByLineNum[lineNum]); 
                result[1] = kCorrByAc[ac] * damageParamErr * damageCurveByLineNum[lineNum];
            }
            
        } else {
            result[0] = this.values[lutIdx] * scalingFactor;
            result[1] = this.errors[lutIdx] * scalingFactor;
        }
        
        return result;
    }

    public double[][] getSampleReleaseRateAndError(final int firstLineNum, final int alSize, final Pair<short[],byte[]> sampleInfo, CiProfileRecordHandler ciHandler, boolean hasAbnormalInj) {

    	// With an abnormal injection, the CR model is all zeros.
    	if(hasAbnormalInj) {
    		// The result has two rows (rate, error), each with one entry per sample, all 0.
    		return new double[2][sampleInfo.getLeft().length];
    	}
    	
        if (hasDamageParameter) {
            return getSampleReleaseRateAndErrorColCorr(firstLineNum, alSize, sampleInfo, ciHandler);
        } else {
            return getSampleReleaseRateAndErrorLegacy(firstLineNum, alSize, sampleInfo, ciHandler);
        }
    }

    private double[][] getSampleReleaseRateAndErrorColCorr(final int firstLineNum, final int alSize, final Pair<short[],byte[]> sampleInfo, CiProfileRecordHandler ciHandler) {

        short[] sampleAcStarts = sampleInfo.getLeft();
        byte[] sampleAcLengths = sampleInfo.getRight();
        
        CrBackgroundRecordDt crRec = getRecord();
        float nomInjLevel = crRec.getNominalInjectionLevel();
        float releaseResponseGradient = crRec.getReleaseResponseGradient();
        
        int numSamples = sampleAcStarts.length;
        double[][] refReleaseRateAndError = new double[2][numSamples];
        // Samples are ordered AL-major: sampleIdx = alIdx * acSize + acIdx. The sample count is
        // expected to be a multiple of alSize.
        int acSize = sampleAcStarts.length / alSize;
        
        for (int alIdx = 0; alIdx < alSize; alIdx++) {
            
            int lineNum = RICHUtil.getWrappedLineNumber(firstLineNum, alIdx, injPeriod);
            // Lines that fall inside the injection artefact after wrapping are given the
            // end-of-period value rather than a curve value from the artefact.
            if (lineNum <= INJ_DURATION) {
                lineNum = injPeriod;
            }
            
            for (int acIdx = 0; acIdx < acSize; acIdx++) {
                
                int sampleIdx = alIdx * acSize + acIdx;
                short sampleAcStart = sampleAcStarts[sampleIdx];
                byte sampleAcLength = sampleAcLengths[sampleIdx];
                
                double crRate = 0.0;
                double crRateErr = 0.0;

                // Rates are summed over every read column of the sample, stepping by hwAcBin. The
                // sample value is therefore a total over its width, not a mean.
                for (int ac = sampleAcStart; ac < sampleAcStart + sampleAcLength; ac += hwAcBin) {
                    
                    // Only columns 14 to 1979 contribute. Samples lying entirely outside this
                    // range get 0.
                    if ((ac >= 14) && 
                        (ac <= 1979)) {
                        
                        if (hasInjectionScaling) {
                            double injLevel = ciHandler.getInstantaneousInjection(ac);
                            double injScalingFactor = InjectionUtils.calculateInjectionReleaseResponseFactor(injLevel, nomInjLevel, releaseResponseGradient);
                            crRate += injScalingFactor * (wCorrByAc[ac] * zeroCurveByLineNum[lineNum]
                                            + kCorrByAc[ac] * damageParam * damageCurveByLineNum[lineNum]);
                            // The error is summed linearly over columns, using the damage curve at
                            // the same line.
                            crRateErr += injScalingFactor * kCorrByAc[ac] * damageParamErr * damageCurveByLineNum[lineNum];
                            
                        } else {
                            crRate += wCorrByAc[ac] * zeroCurveByLineNum[lineNum]
                                            + kCorrByAc[ac] * damageParam * damageCurveByLineNum[lineNum];
                            crRateErr += kCorrByAc[ac] * damageParamErr * damageCurveByLineNum[lineNum];
                        }
                    }
                }
                
                refReleaseRateAndError[0][sampleIdx] = crRate;
                refReleaseRateAndError[1][sampleIdx] = crRateErr;
            }            
        }

        return refReleaseRateAndError;        
    }
    	
    private double[][] getSampleReleaseRateAndErrorLegacy(final int firstLineNum, final int alSize, final Pair<short[],byte[]> sampleInfo, CiProfileRecordHandler ciHandler) {

        short[] sampleAcStarts = sampleInfo.getLeft();
        byte[] sampleAcLengths = sampleInfo.getRight();
        
        CrBackgroundRecordDt crRec = getRecord();
        float nomInjLevel = crRec.getNominalInjectionLevel();
        float releaseResponseGradient = crRec.getReleaseResponseGradient();
        
        int numSamples = sampleAcStarts.length;
        double[][] refReleaseRateAndError = new double[2][numSamples];
        int acSize = sampleAcStarts.length / alSize;
        
        for (int sampleIdx = 0; sampleIdx < sampleAcLengths.length; sampleIdx++) {
            short sampleAcStart = sampleAcStarts[sampleIdx];
            byte sampleAcLength = sampleAcLengths[sampleIdx];
            
            // Get dist to the last charge injection for the sample (i.e. distance from aperture_trailing_edge_line_number)
            int alIdx = sampleIdx / acSize;
            // The wrapped line is the sample's line within the current injection period, counted
            // from the line of the last injection.
            int lineNum = RICHUtil.getWrappedLineNumber(firstLineNum, alIdx, injPeriod);
            if (lineNum <= INJ_DURATION) {
                lineNum = injPeriod; 
            }
            // lineNumberFromInjection = lineNum - INJ_DURATION is used as the LUT distance.
            // lineNum above is wrapped around injPeriod
            
            double sumFactor = 0.0;
            int numCol = 0;
            for (int ac = sampleAcStart; ac < sampleAcStart + sampleAcLength; ac += hwAcBin) {
                if ((ac >= 14) && 
                    (ac <= 1979)) {
                    double injLevel = ciHandler.getInstantaneousInjection(ac);
                    double injScalingFactor = InjectionUtils.calculateInjectionReleaseResponseFactor(injLevel, nomInjLevel, releaseResponseGradient);
                    sumFactor += injScalingFactor;
                    numCol++;
                }
            }     
            // With no usable columns, the factor is 0, so the sample's rate and error are 0.
            double meanFactor = (numCol > 0) ? sumFactor / numCol : 0.0;
            
            // LUT distances start after the artefact lines. For example, wrapped line 5 maps to
            // distance 1, which is LUT index 0.
            int lutIdx = getLutIndex(lineNum - INJ_DURATION);            
            // The mean injection factor is applied to one LUT value and then scaled by the full
            // sample width. Unlike the column-corrected path, the width here includes columns
            // outside 14 to 1979.
            refReleaseRateAndError[0][sampleIdx] = meanFactor * values[lutIdx] * sampleAcLength;
            refReleaseRateAndError[1][sampleIdx] = meanFactor * errors[lutIdx] * sampleAcLength;
        }
        
        return refReleaseRateAndError;
    }
    
    
    /** get index of LUT element for given line number / distance to last charge injection 
     * @param distCroppedToLastCi
     *   distance either to line number, or to last charge injection, as input to the array
     * @return
     *   index into the correction function
     */
    private int getLutIndex(int distCroppedToLastCi)
    {
        // A distance of d maps to index d - 1, so distance 1 is the first LUT entry. Distances at
        // or beyond the LUT length use the last entry. With a 5000-entry LUT, for example,
        // distance 6000 gives index 4999. Callers must pass d >= 1.
        if (distCroppedToLastCi < values.length) {
            return distCroppedToLastCi - 1;
        } else {
            return values.length-1;
        }
    }
    
    public CrBackgroundRecordDt getRecord()
    {
        return this.record;
    }
    
    
    /**
     * Replaces the template value of each injection-anomaly column by linear interpolation between
     * the nearest non-anomalous columns on either side. Columns at the edge of the range take the
     * single neighbour's value. Only columns 14 to 1978 on the hwAcBin grid are candidates for
     * neighbours. The array is modified in place.
     */
    private void handleInjAnomalies(float[] corrByAc, Set<Short> injAnomalyColumns) {
        
        TreeMap<Short, Float> corrByAcMap = new TreeMap<Short, Float>();
        
        for (short ac = 14; ac < 1979; ac += hwAcBin) {
            if (! injAnomalyColumns.contains(ac)) {
                corrByAcMap.put(ac, corrByAc[ac]);
            }
        }
        
        for (Short injAnomalyAc : injAnomalyColumns) {
            Map.Entry<Short, Float> leftEntry = corrByAcMap.lowerEntry(injAnomalyAc);
            Map.Entry<Short, Float> rightEntry = corrByAcMap.higherEntry(injAnomalyAc);
            
            if (leftEntry == null) {
                corrByAc[injAnomalyAc] = rightEntry.getValue();
            } else if (rightEntry == null) {
                corrByAc[injAnomalyAc] = leftEntry.getValue();
            } else {
         
                short leftAc = leftEntry.getKey();
                float leftCorr = leftEntry.getValue();
                short rightAc = rightEntry.getKey();
                float rightCorr = rightEntry.getValue();
                
         
                // interpolate correction at injAnomalyAc
                double m = (rightCorr - leftCorr)/(rightAc - leftAc);
                double c = leftCorr - m*leftAc;
                double interpCorr = c + m*injAnomalyAc;
                
                corrByAc[injAnomalyAc] = (float) interpCorr;
            }
        }
    }
}
