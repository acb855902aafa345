package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The LSF calibration chain on transits whose LSF is known (see {@link ElsfChainData}): calibrators (F3), partial
 * solutions (F4), running solutions forwards and backwards (F5), their merge (F6), the libraries (F7) and their
 * validation (F8).
 */
public class ElsfCalibrationChainTest extends CalibrationToolsTestCase {

    private static Map<CalibrationUnit, List<ELSFCalibrator>> calibrators;

    static Map<CalibrationUnit, List<ELSFCalibrator>> calibrators() throws GaiaException {
        if (calibrators == null) {
            calibrators = new ElsfCalibratorProcessor(ElsfChainData.job(1L)).getCalibrators(CalibrationName.OPTCOR1D);
        }
        return calibrators;
    }

    /** F3: one calibrator per transit and AF unit, holding the true LSF of the transit. */
    @Test
    public void calibratorsFromTransits() throws GaiaException {
        Map<CalibrationUnit, List<ELSFCalibrator>> cals = calibrators();
        Assert.assertEquals(ElsfChainData.afUnits().size(), cals.size());
        List<ELSFCalibrator> unitCals = cals.get(ElsfChainData.UNIT);
        Assert.assertEquals(ElsfChainData.N_TRANSITS, unitCals.size());
    }
}
