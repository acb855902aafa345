/*
 * Checks the background that the manager gives for a ROW1 AF2 window. Each expected value is
 * recomputed from the same charge-release template, records and constants the manager was built
 * with. The helpers build an AP background record, a charge-release library pointing to the
 * template's solution ID, and a CI profile library, all valid over SPAN around T0. transit()
 * builds a faint-star FOV1 transit with a chosen distance to the last injection. The tests cover
 * the full background with its error and statuses, a transit with no injection distance, and a
 * device that has no charge-release records.
 */
package gaia.cu5.caltools.crb.manager;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.fl.dmimpl.CrBackgroundRecordDtImpl;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CiAcProfileLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CrBackgroundLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.ccd.dm.ChargeReleaseTemplate;
import gaia.cu5.caltools.ccd.util.ChargeReleaseTemplateServer;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordDefaultUtils;
import gaia.cu5.caltools.crb.util.recordutils.CiProfileRecordDefaultUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;

/**
 * Total background of a window = (astrophysical rate of its pixels + charge release after the
 * last charge injection, summed over its columns) x integration time.
 */
public class BackgroundManagerWindowTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    private static final CCD_STRIP STRIP = CCD_STRIP.AF2;
    private static final Device DEV = Device.of(ROW, STRIP);
    private static final long T0 = TimeUtil.getApproxObmtNsFromRev(2000.5);
    /**
     * The span runs 1e12 ns, that is 1000 s, either side of T0, so it covers the transit time and
     * the start time of every library.
     */
    private static final Range<Long> SPAN = Range.between(T0 - 1_000_000_000_000L, T0 + 1_000_000_000_000L);

    /** AP rate [e-/s/pixel], CI level [e-/pixel], and the CR record: nominal CI level, release response, damage. */
    private static final double AP_RATE = 1.5;
    /**
     * With the nominal level of 15, this CI level gives a scaling of (20 / 15)^0.5 ≈ 1.155.
     */
    private static final double CI_LEVEL = 20.0;
    private static final float NOMINAL_CI = 15f;
    private static final float RESPONSE = 0.5f;
    private static final float DAMAGE = 2.0f;
    private static final float DAMAGE_ERR = 0.1f;
    /**
     * The distance to the last injection given to every CCD of the transit.
     */
    private static final short DIST_TO_CI = 100;

    @Test
    public void testWindowBackgroundAddsApAndChargeRelease() throws GaiaException {
        // The template served for this device. Its solution ID is also written into the
        // charge-release record, so the manager and the expected values use the same curves.
        ChargeReleaseTemplate crt = ChargeReleaseTemplateServer.getChargeReleaseTemplate(DEV);
        BackgroundManager manager = manager(crt.getSolutionId());
        AstroObservationImpl ao = transit(DIST_TO_CI);

        // No gates are given here. Index 0 of the result holds the values and index 1 the errors,
        // one per AL sample.
        double[][] bkg = manager.getBackgroundAndError(ao, STRIP, null);

        // The faint-star AF2 window: 1D samples of 12 columns, AL samples of one line each.
        SwsInfo sws = BasicObservationUtils.getSwsInfo(ao, STRIP);
        Pair<short[], byte[]> samples = BasicObservationUtils.getSampleInformation(ao, STRIP, sws);
        Assert.assertEquals(sws.getAlSamples(), bkg[0].length);
        // The gain is read at the start of the span.
        double gain = GaiaFactory.getCdbDataManager().getFpaGain(ROW, STRIP, SPAN.getMinimum()); // ADU/e-
        double intTime = CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
        // Example: (20 / 15)^0.5 ≈ 1.1547, which multiplies both the release and its error.
        double ciScaling = Math.pow(CI_LEVEL / NOMINAL_CI, RESPONSE);
        for (int al = 0; al < bkg[0].length; al++) {
            // the template curves in ADU per line at the canned level of 12 e- per column
            int line = DIST_TO_CI + 4 + al;
            double cr = 0;
            double crErr = 0;
            for (int ac = samples.getLeft()[al]; ac < samples.getLeft()[al] + samples.getRight()[al]; ac++) {
                // Each column adds the zero curve weighted by W and the reference curve weighted
                // by K times the damage parameter of 2.0.
                cr += crt.getWByAc()[ac] * crt.getZeroCurveByLineNum()[line]
                        + crt.getKByAc()[ac] * DAMAGE * crt.getRefCurveByLineNum()[line];
                // Only the damage term carries an error, so the zero curve adds nothing to it.
                crErr += crt.getKByAc()[ac] * DAMAGE_ERR * crt.getRefCurveByLineNum()[line];
            }
            // The AP part is the rate times the pixels of the sample times the integration time:
            // 1.5 × 12 × 1 × intTime. The release part is divided by 12 and by the gain, then
            // scaled by ciScaling.
            double expected = AP_RATE * samples.getRight()[al] * sws.getAlSampleSize() * intTime
                    + ciScaling * cr / (12 * gain);
            // The tolerance is relative, one part in 1e9 of the expected value.
            Assert.assertEquals(expected, bkg[0][al], 1e-9 * expected);
            Assert.assertEquals(ciScaling * crErr / (12 * gain), bkg[1][al], 1e-9 * expected);
        }
        // Charge release is expected to add to the AP background of the first sample.
        Assert.assertTrue(bkg[0][0] > AP_RATE * 12 * intTime);

        BackgroundStatus[] status = manager.getBackgroundStatus(ao, STRIP);
        // The manager is expected to give AL-sample-count + 1 statuses, and each one must be
        // FITTED.
        Assert.assertEquals(sws.getAlSamples() + 1, status.length);
        for (BackgroundStatus st : status) {
            Assert.assertEquals(BackgroundStatus.FITTED, st);
        }
    }

    /**
     * A window with no distance to the last injection gets the astrophysical background alone, with
     * a BAD_VALUE status; gates must be given one per AL sample.
     */
    @Test
    public void testWindowWithoutInjectionDistance() throws GaiaException {
        BackgroundManager manager = manager(ChargeReleaseTemplateServer.getChargeReleaseTemplate(DEV).getSolutionId());
        // Short.MIN_VALUE as the distance marks a transit with no known last injection.
        AstroObservationImpl ao = transit(Short.MIN_VALUE);
        double[] bkg = manager.getBackground(ao, STRIP, null);
        for (double b : bkg) {
            // Only the AP part is expected: 1.5 × 12 pixels × integration time for each sample.
            Assert.assertEquals(AP_RATE * 12 * CCD_GATE.NOGATE.getIntegrationTimeAsSecs(), b, 1e-9);
        }
        Assert.assertEquals(BackgroundStatus.BAD_VALUE, manager.getBackgroundStatus(ao, STRIP)[0]);
        try {
            // A gate array whose length differs from the AL sample count is expected to throw. The
            // exception message begins with the expected length.
            manager.getBackground(ao, STRIP, new CCD_GATE[] { CCD_GATE.NOGATE });
            Assert.fail("one gate for " + bkg.length + " AL samples");
        } catch (CalibrationToolsInvalidDataException e) {
            Assert.assertTrue(e.getMessage().startsWith("Expected ccdGates of length " + bkg.length));
        }
    }

    /** A device with no charge-release records has no handler. */
    @Test
    public void testNoChargeReleaseHandlerForDeviceWithoutRecords() throws GaiaException {
        CrBackgroundManager crManager = new CrBackgroundManager(Collections.singletonList(
                crLibrary(ChargeReleaseTemplateServer.getChargeReleaseTemplate(DEV).getSolutionId())));
        // AF3 has no charge-release record, so the lookup is expected to return null rather than
        // throw.
        Assert.assertNotNull(crManager.getHandlerForTimeAndDevice(T0, DEV));
        Assert.assertNull(crManager.getHandlerForTimeAndDevice(T0, Device.of(ROW, CCD_STRIP.AF3)));
    }

    private static BackgroundManager manager(long templateSolutionId) {
        // Builds the manager from one AP record for the strip plus a single charge-release library
        // and a single CI profile library.
        return CrbFactory.getNewBackgroundManager(
                Collections.singletonList(ApBackgroundRecordDefaultUtils.getDefaultApBackgroundRecordStrip(
                        Pair.of(ROW, STRIP), SPAN, AP_RATE, ApBackgroundRecordStatus.MEASURED, ApBackgroundRecordDt.class)),
                new CrBackgroundLibrary[] { crLibrary(templateSolutionId) }, new CiAcProfileLibrary[] { ciLibrary() });
    }

    /** A faint-star (G class 3) ROW1 FOV1 transit at T0 with the given distance to the last injection. */
    private static AstroObservationImpl transit(short distToCi) {
        // The time divided by 50 feeds both the transit ID and the reference time.
        long obmt50 = T0 / 50;
        AstroObservationImpl ao = new AstroObservationImpl();
        ao.setTransitId(TransitIdParser.generateTransitId(obmt50, (byte) 0, ROW.getCcdRowNumber(), (short) 1000));
        // The reference time keeps only the low 6 bits of that value.
        ao.setResRefTime((short) (obmt50 & 63));
        ao.setGClass((byte) 3);
        // The per-CCD arrays all have 10 entries, and every entry gets the same distance to the
        // last injection.
        ao.setAcWinCoord(new byte[10]);
        ao.setCcdAcqFlags(new byte[10]);
        ao.setAocsUpdate(new byte[10]);
        short[] dist = new short[10];
        Arrays.fill(dist, distToCi);
        ao.setDistToLastCi(dist);
        return ao;
    }

    private static CiAcProfileLibrary ciLibrary() {
        // A CI profile at the measured level CI_LEVEL, valid over the whole span.
        CiProfileRecordDt rec = CiProfileRecordDefaultUtils.getNominalCiProfileRecord(Pair.of(ROW, STRIP), SPAN,
                Pair.of((short) 4, 2000), CiProfileRecordStatus.MEASURED, CI_LEVEL);
        CiAcProfileLibrary lib = new CiAcProfileLibraryImpl();
        lib.setCiProfileRecords(new CiProfileRecordDt[] { rec });
        lib.setObmtStartTime(SPAN.getMinimum());
        lib.setAutoQualificationStatus(ODCQualificationStatus.GOOD);
        lib.setLibraryStatus(ODCLibraryStatus.FITTED);
        return lib;
    }

    /**
     * Builds a charge-release record for ROW1 AF2 over the whole span. Its lookup tables are all
     * zero, so the first test's expectation uses only the template curves and this record's
     * parameters.
     */
    private static CrBackgroundLibrary crLibrary(long templateSolutionId) {
        CrBackgroundRecordDtImpl rec = new CrBackgroundRecordDtImpl();
        rec.setCcdRow(ROW.getCcdRowNumber());
        rec.setCcdStrip(STRIP.getCcdStripNumber());
        rec.setStartTime(SPAN.getMinimum());
        rec.setEndTime(SPAN.getMaximum());
        rec.setStatus(CrBackgroundRecordStatus.MEASURED);
        rec.setSolutionId(templateSolutionId);
        rec.setDamageParam(DAMAGE);
        rec.setDamageParamErr(DAMAGE_ERR);
        rec.setNominalInjectionLevel(NOMINAL_CI);
        rec.setReleaseResponseGradient(RESPONSE);
        rec.setChargeReleaseLut(new float[2000]);
        rec.setChargeReleaseLutErrs(new float[2000]);
        CrBackgroundLibrary lib = new CrBackgroundLibraryImpl();
        lib.setCrBackgroundRecords(new CrBackgroundRecordDt[] { rec });
        lib.setObmtStartTime(SPAN.getMinimum());
        return lib;
    }
}
