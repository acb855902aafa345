package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfCalibratorJob;
import gaia.cu5.caltools.elsf.dm.ElsfSource;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/** The transits and windows the calibrator builder leaves out. */
public class ElsfCalibratorRejectionTest extends CalibrationToolsTestCase {

    /**
     * Of six transits, the first has no source, the second has no known charge injection before it (no reliable
     * charge-release background on AF) and the third has a source location 3 pixels off on the followed strip (its
     * samples far from the library LSF there); the others give calibrators.
     */
    @Test
    public void transitsWithoutSourceOrReliableBackgroundOrMatchingProfile() throws GaiaException {
        // Six transits from seed 2; the checks below depend on what this seed draws.
        ElsfCalibratorJob job = ElsfChainData.job(2L, 6);
        List<AstroObservation> aos = job.getAos();
        List<ElsfSource> sources = new ArrayList<>(job.getSourceInfo());
        // Sources now run one behind the transits: transit 0 has none, and sources.get(1) belongs
        // to transit 2.
        sources.remove(0);
        job.setSourceInfo(sources);
        short[] noCi = new short[10];
        // Short.MIN_VALUE on all ten devices marks the transit as having no known charge injection
        // before it.
        Arrays.fill(noCi, Short.MIN_VALUE);
        ((AstroObservationImpl) aos.get(1)).setDistToLastCi(noCi);
        // Index of STRIP in the ten per-device arrays, the same mapping ElsfChainData.job uses.
        int idx = ElsfChainData.STRIP.getCcdStripNumber() - 3;
        double[] al = sources.get(1).getAlLocation();
        al[idx] += 3;
        sources.get(1).setAlLocation(al);

        Map<CalibrationUnit, List<ELSFCalibrator>> cals = new ElsfCalibratorProcessor(job)
            .getCalibrators(CalibrationName.OPTCOR1D);
        for (Map.Entry<CalibrationUnit, List<ELSFCalibrator>> e : cals.entrySet()) {
            Set<Long> ids = new HashSet<>();
            e.getValue().forEach(c -> ids.add(c.getTransitId()));
            Assert.assertFalse(ids.contains(aos.get(0).getTransitId()));
            Assert.assertFalse(ids.contains(aos.get(1).getTransitId()));
            // The shifted location touches only STRIP, so the third transit stays in every other
            // unit.
            Assert.assertEquals(!e.getKey().equals(ElsfChainData.UNIT), ids.contains(aos.get(2).getTransitId()));
            // Six transits less the two rejected everywhere leaves 4; UNIT also loses the third,
            // leaving 3.
            Assert.assertEquals(e.getKey().equals(ElsfChainData.UNIT) ? 3 : 4, ids.size());
        }
    }
}
