package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.LongRange;

/**
 * This DM transportation class is passed from preprocessing to the validation software.
 */
public class ElsfValidationJob {

    /** OBMT range for transit data. */
    private LongRange obmtRange;

    /** List of ELSFCalibrators grouped by CalibrationUnit. */
    private Map <CalibrationUnit, List <ELSFCalibrator>> elsfCals;

    /** A list of ELSF libraries. */
    private List <EmpiricalLsfLibrary> elsfLibs;

    public LongRange getObmtRange() {
        return obmtRange;
    }

    /**
     * Set obmt range to be set.
     *
     * @param obmtRangeToSet the OBMT range
     */
    public void setObmtRange(LongRange obmtRangeToSet) {
        this.obmtRange = obmtRangeToSet;
    }

    /**
     * Returns the live map; CalibrationUnit keys rely on its field-based equals and hashCode, so a
     * key changed while in the map can no longer be found.
     */
    public Map <CalibrationUnit, List <ELSFCalibrator>> getElsfCalibrators() {
        return elsfCals;
    }

    /**
     * Set the ElsfCalibrators to be set.
     *
     * @param elsfCalsToSet the ELSFCalibrators grouped by CalibrationUnit
     */
    public void setElsfCalibrators(Map <CalibrationUnit, List <ELSFCalibrator>> elsfCalsToSet) {
        // Stores the caller's map by reference without copying.
        this.elsfCals = elsfCalsToSet;
    }

    public List <EmpiricalLsfLibrary> getElsfLibs() {
        return elsfLibs;
    }

    /**
     * Set a single ELSF library or multiple of different types.
     * @param <T> Any class derived from the base class EmpiricalLsfLibrary
     * @param elsfLibsToSet the libraries to copy into a new list
     */
    public <T extends EmpiricalLsfLibrary> void setElsfLibs(List <T> elsfLibsToSet) {
        // Copied into a new list so any EmpiricalLsfLibrary subtype list is accepted; a null
        // argument throws NullPointerException after the field has already been replaced with an
        // empty list.
        this.elsfLibs = new LinkedList<>();
        this.elsfLibs.addAll(elsfLibsToSet);
    }

}
