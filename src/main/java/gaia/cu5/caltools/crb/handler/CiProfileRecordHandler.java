package gaia.cu5.caltools.crb.handler;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.vpu.utils.VpuConstants;

/**
 * Handler giving access to the charge injection profile lookup table of a
 * CI profile record.
 */
public class CiProfileRecordHandler {

    /** Record to handle */
    private final CiProfileRecordDt record;
    
    private final float[] values;
    private final float[] errors;

    /**
     * Constructor
     */
    public CiProfileRecordHandler(CiProfileRecordDt recToHandle) {
        record = recToHandle;
        values = recToHandle.getCiProfileLut();
        errors = recToHandle.getCiProfileLutErrs();
    }
    
    /**
     * Get the instantaneous value of the charge injection for a given ac pos
     * @param ac
     * @return the value of charge injection at given ac pos
     */
    public double getInstantaneousInjection(int ac) {
        return values[getLutIndex(ac)];    
    }
    
    /**
     * Get the instantaneous value and error of the charge injection for a given ac pos
     * @param ac
     * @return the value and error of charge injection at given ac pos
     */
    public double[] getInstantaneousInjectionAndError(int ac) {
        int lutIndex = getLutIndex(ac);
        return new double[]{values[lutIndex], errors[lutIndex]};    
    }
    
    /**
     * Return the injection status
     * @return the corresponding status code
     */
    public BackgroundStatus getInjStatus() {
        // Only MEASURED records count as fitted; every other status reports a bad value.
        if (record.getStatus() == CiProfileRecordStatus.MEASURED) {
            return BackgroundStatus.FITTED;
        } 
        return BackgroundStatus.BAD_VALUE;
    }

    /**
     * Get LUT index given ac pos
     * @param ac The AC position
     * @return The LUT index for the given ac pos
     */
    private int getLutIndex(int ac) {
        // AC is clamped to the sensitive range. The table is indexed from 0 while AC starts at 1,
        // so index = AC - 1.
        int lutIdx = Math.max(ac, VpuConstants.AC_SENSITIVE_MIN);
        lutIdx = Math.min(lutIdx, VpuConstants.AC_SENSITIVE_MAX);
        return lutIdx-1;
    }
    
    /** get the CI profile record corresponding to this Handler
     * @return the record
     */
    public CiProfileRecordDt getRecord() {
        return record;
    }
}
