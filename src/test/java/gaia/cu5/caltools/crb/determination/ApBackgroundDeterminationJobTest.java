/*
 * Builds synthetic transits for one CCD row and checks the astrophysical background records that
 * the determination derives from them. Each transit's window samples come from a known sky level
 * plus bias and dark signal, and on AF also a flat charge release. The same constants feed the
 * bias, CCD health, charge-release and injection-profile libraries given to the determination.
 * determine configures and runs the determination; records are fetched only afterwards, so a
 * refusal surfaces on that fetch rather than during invoke. The first test decodes every data
 * point back to time, AC position and sky, then serves the sky through a background manager.
 */
package gaia.cu5.caltools.crb.determination;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdHealthDtImpl;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.fl.dmimpl.CrBackgroundRecordDtImpl;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdHealthLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CiAcProfileLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CrBackgroundLibraryImpl;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.crb.dm.BkgMeasureMagInfo;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.manager.ApBackgroundManager;
import gaia.cu5.caltools.crb.manager.CiProfileManager;
import gaia.cu5.caltools.crb.manager.CrBackgroundManager;
import gaia.cu5.caltools.crb.util.recordutils.CiProfileRecordDefaultUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TestInputs;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;

/**
 * Astrophysical background records determined from the samples of the faint-star windows of
 * a row's transits (one second apart, a sky rising in time).
 */
public class ApBackgroundDeterminationJobTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    /**
     * Reference time, taken from revolution 3500; transit k lies k seconds after it.
     */
    private static final long T0 = TimeUtil.getApproxObmtNsFromRev(3500.0);
    private static final long SEC = 1_000_000_000L;
    /**
     * Validity span of every calibration library, from 1000 s before T0 to 3000 s after, so it
     * also covers the transit placed 2100 s after T0 in the span test.
     */
    private static final Range<Long> SPAN = Range.between(T0 - 1000 * SEC, T0 + 3000 * SEC);
    /**
     * Job window from 10 s before T0 to 2200 s after; every record must carry exactly these start
     * and end times.
     */
    private static final long JOB_START = T0 - 10 * SEC;
    private static final long JOB_END = T0 + 2200 * SEC;
    /**
     * These constants are shared by transit and the library builders, so the determination,
     * removing what the libraries describe, can recover the sky put into the samples.
     */
    private static final double BIAS = 1000;
    private static final double GAIN = 0.25641;
    private static final double TDN = 6.5;
    private static final double DARK_ADU = 0.3;
    private static final float CR_RATE = 0.5f;
    /**
     * Faint transits k = 0..39, one second apart.
     */
    private static final int N_OBS = 40;

    /**
     * Strip order used by every loop here, SM1 and SM2 first, so AF samples are appended from AF1
     * to AF9.
     */
    private static final CCD_STRIP[] STRIPS = { CCD_STRIP.SM1, CCD_STRIP.SM2, CCD_STRIP.AF1, CCD_STRIP.AF2,
            CCD_STRIP.AF3, CCD_STRIP.AF4, CCD_STRIP.AF5, CCD_STRIP.AF6, CCD_STRIP.AF7, CCD_STRIP.AF8,
            CCD_STRIP.AF9_WFS };

    /** Sky background [e-/s/pixel] at the time of observation k. */
    private static double sky(int k) {
        // The sky rises by 0.05 per second: k = 20 gives 2.0 + 1.0 = 3.0, the value served at T0 +
        // 20 s.
        return 2.0 + 0.05 * k;
    }

    /**
     * One record per device of the row; each holds one measure per faint-star window, at the window's
     * time and AC centre, equal to the sky of that window once bias, dark signal and charge release are
     * taken off. Bright stars give none. The records then serve that sky.
     */
    @Test
    public void testRecordsHoldTheSkyOfEachWindow() throws GaiaException, IOException {
        // A fixed seed makes the read noise, and so the tolerances, reproducible.
        Random rng = new Random(5);
        List<AstroObservation> aos = new ArrayList<>();
        for (int k = 0; k < N_OBS; k++) {
            // Magnitudes cycle through 16.5, 16.75, ..., 18.0 with k % 7.
            aos.add(transit(k, 16.5 + 0.25 * (k % 7), rng));
        }
        // Four G = 12 transits at the times of k = 0..3; the point counts checked below leave them
        // out, so they add no data point.
        for (int k = 0; k < 4; k++) {
            aos.add(transit(k, 12.0, rng));
        }
        List<ApBackgroundRecordDt> recs = determine(aos).getApBackgroundRecordDts(ApBackgroundRecordDt.class);

        // One record per strip of STRIPS, 11 in all.
        Assert.assertEquals(STRIPS.length, recs.size());
        for (ApBackgroundRecordDt rec : recs) {
            CCD_STRIP strip = CCD_STRIP.getCcdStrip(rec.getCcdStrip());
            Assert.assertEquals(ROW.getCcdRowNumber(), rec.getCcdRow());
            Assert.assertEquals(ApBackgroundRecordStatus.MEASURED, rec.getStatus());
            Assert.assertEquals(JOB_START, rec.getStartTime());
            Assert.assertEquals(JOB_END, rec.getEndTime());
            // SM1 sees the FOV1 transits (even k), SM2 the FOV2 ones; the AF strips see all.
            int first = strip == CCD_STRIP.SM2 ? 1 : 0;
            int step = strip.isSm() ? 2 : 1;
            // SM strips step by 2, giving 40 / 2 = 20 points (k = 0, 2, ..., 38 on SM1; k = 1,
            // ..., 39 on SM2); the AF strips hold all 40.
            Assert.assertEquals(strip.toString(), N_OBS / step, rec.getNumDataPoints());
            List<BkgMeasureMagInfo> mags = ApBackgroundDeterminationMeasures.decodeMagDataFromRecord(rec);
            for (int i = 0; i < rec.getNumDataPoints(); i++) {
                // Data point i maps back to observation k = first + i * step, so points are stored
                // in transit order.
                int k = first + i * step;
                // decodeDataPoint turns a coded point into [time, AC, value], taking the record's
                // first AL node as the time origin.
                double[] dp = ApBackgroundDeterminationMeasures.decodeDataPoint(rec.getSplineCoeffsBack()[i],
                        rec.getNodeALtimeAst()[0]);
                // Time must match to within one TDI period in nanoseconds.
                Assert.assertEquals(T0 + k * SEC, dp[0], TimeUtil.TDI_TO_NANOSEC);
                Assert.assertEquals(AstroObservationUtils.getAcWinCoordAstrium(aos.get(k), strip), dp[1], 0.0);
                // The 0.2 tolerance absorbs the read noise of TDN electrons per sample.
                Assert.assertEquals(strip + " k=" + k, sky(k), dp[2], 0.2);
                // Odd k are FOV2 transits (k % 2 is passed to TestInputs.transit) and must show as
                // following-FOV.
                Assert.assertEquals(k % 2 == 1, mags.get(i).isFollowingFov());
                Assert.assertFalse(mags.get(i).isVo());
            }
        }

        // The records serve the sky: the median of the measures nearest in time
        ApBackgroundManager served = CrbFactory.getNewApBackgroundManager(recs);
        for (CCD_STRIP strip : STRIPS) {
            // Served at T0 + 20 s and AC 800, in the middle of the sequence; every strip, SM
            // included, must give sky(20) = 3.0 within 0.15.
            Assert.assertEquals(sky(20), served.getInstantaneousAstroBackgroundRate(Device.of(ROW, strip),
                    T0 + 20 * SEC, 800.0), 0.15);
        }
    }

    /** Measures must span less than the time the record's data point code can hold. */
    @Test
    public void testTooLongASpanIsRefused() throws GaiaException {
        // Two faint transits 2100 s apart, both inside the job window and the libraries' span, so
        // only the time span of the measures can cause the refusal.
        Random rng = new Random(6);
        List<AstroObservation> aos = new ArrayList<>();
        aos.add(transit(0, 17.0, rng));
        aos.add(transit(2100, 17.0, rng));
        // invoke succeeds; the limit is checked when records are built.
        ApBackgroundDeterminationMeasures apm = determine(aos);
        try {
            apm.getApBackgroundRecordDts(ApBackgroundRecordDt.class);
            Assert.fail("measures 2100 s apart");
        } catch (GaiaException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("exceeds encodable limit"));
        }
        try {
            // A null record class is refused with GaiaInvalidDataException.
            apm.getApBackgroundRecordDts(null);
            Assert.fail("no record class");
        } catch (GaiaInvalidDataException e) {
            // expected
        }
    }

    /**
     * Every manager is set before invoke; each one wraps a single library, or the constant
     * prescans, all valid from SPAN's minimum.
     */
    private static ApBackgroundDeterminationMeasures determine(List<AstroObservation> aos) throws GaiaException {
        ApBackgroundDeterminationMeasures apm = new ApBackgroundDeterminationMeasures();
        apm.setObmtStart(JOB_START);
        apm.setObmtEnd(JOB_END);
        apm.setAstroObservations(aos);
        apm.setBiasManager(BiasFactory.getNewBiasManager(prescans()));
        apm.setCcdHealthManager(new CcdHealthLibManager(Collections.singletonList(health()), 1));
        apm.setCrBkgManager(new CrBackgroundManager(Collections.singletonList(chargeRelease())));
        apm.setCiProfileManager(new CiProfileManager(Collections.singletonList(injection())));
        apm.invoke();
        return apm;
    }

    /**
     * Observation k: FOV1 and FOV2 in turn, k seconds after T0, with the sky, the dark signal and the charge
     * release (AF) over the bias in all its windows.
     */
    private static AstroObservation transit(int k, double g, Random rng) throws GaiaException {
        // Time T0 + k s, FOV k % 2 and AC position 400 + 20 * (k % 40): k = 5 sits at 500, k =
        // 2100 at 800.
        AstroObservationImpl ao = TestInputs.transit(T0 + k * SEC, k % 2, ROW, 400 + 20 * (k % N_OBS), 3);
        ao.setGMag(GMag.codeGMagnitude(g));
        // Gate 12 on SM; wide windows (12 one-line samples of 12 columns) on AF2-AF9, narrow ones (6 samples) on AF1
        ao.getGates()[0] = CCD_GATE.GATE12.getGateNumber();
        Arrays.fill(ao.getCcdAcqFlags(), 2, 10, (byte) AstroObservationDmUtils.ACQ_WIDE_WINDOW);
        // All ten entries are 500 lines since the last injection, inside the 2000-entry
        // charge-release table, so every AF window picks up the flat CR_RATE.
        short[] dist = new short[10];
        Arrays.fill(dist, (short) 500);
        ao.setDistToLastCi(dist);

        List<Integer> af = new ArrayList<>();
        for (CCD_STRIP strip : STRIPS) {
            // A transit crosses only the SM strip of its own FOV, SM1 for even k and SM2 for odd
            // k; the other is skipped.
            if (strip.isSm() && strip != (k % 2 == 0 ? CCD_STRIP.SM1 : CCD_STRIP.SM2)) {
                continue;
            }
            SwsInfo sws = AstroObservationUtils.getSwsInfo(ao, strip);
            int n = SwsUtil.getNumSamples(ao, strip);
            // SM integrates for the gate-12 time, AF without a gate.
            double intTime = (strip.isSm() ? CCD_GATE.GATE12 : CCD_GATE.NOGATE).getIntegrationTimeAsSecs();
            int acPix = SwsUtil.getActualAcSampleSize(sws);
            // A sample sums hardware samples, each with its bias; the dark signal library holds one value per
            // column (per pair of columns in SM and AF1) and per AL software sample.
            int hwSamples = sws.getAlSwSampleSize() * sws.getAcSwSampleSize();
            // One dark entry per AL software sample and per column, halved on SM and AF1 where the
            // library holds one value per column pair.
            int darkEntries = sws.getAlSwSampleSize() * acPix / (strip.isSm() || strip.isAf1() ? 2 : 1);
            // Electrons over the integration time: sky over the sample's AL lines and AC pixels,
            // plus on AF the charge release of CR_RATE per column.
            double electrons = (sky(k) * sws.getAlSampleSize() * acPix + (strip.isSm() ? 0 : CR_RATE * acPix)) * intTime;
            int[] samples = new int[n];
            for (int i = 0; i < n; i++) {
                // ADU = bias of every hardware sample + all dark entries + gain times (electrons +
                // Gaussian read noise of TDN electrons), rounded to an integer.
                samples[i] = (int) Math.round(hwSamples * BIAS + darkEntries * DARK_ADU
                        + GAIN * (electrons + TDN * rng.nextGaussian()));
            }
            if (strip.isSm()) {
                ao.setSmSamples(samples);
            } else {
                for (int s : samples) {
                    af.add(s);
                }
            }
        }
        // The AF strips' samples go into one array, in STRIPS order.
        ao.setAfSamples(af.stream().mapToInt(Integer::intValue).toArray());
        return ao;
    }

    private static List<BiasRecordDt> prescans() {
        List<BiasRecordDt> recs = new ArrayList<>();
        for (CCD_STRIP strip : STRIPS) {
            // Constant bias BIAS, gain and noise TDN over SPAN for each strip.
            recs.add(TestInputs.constantPrescan(ROW, strip, SPAN.getMinimum(), SPAN.getMaximum(), BIAS, (float) GAIN, TDN));
        }
        return recs;
    }

    /** Dark signal of DARK_ADU in every column at the gates the windows use; no dead columns. */
    private static CcdHealthLibrary health() {
        List<CcdHealthDt> recs = new ArrayList<>();
        for (CCD_STRIP strip : STRIPS) {
            // 990 entries on SM and AF1, half the 1980 of the other strips, one per column pair as
            // the dark entry count in transit assumes.
            int n = strip.isSm() || strip.isAf1() ? 990 : 1980;
            // Both gates the windows use: ungated AF and gate-12 SM.
            for (CCD_GATE gate : new CCD_GATE[] { CCD_GATE.NOGATE, CCD_GATE.GATE12 }) {
                double[] ds = new double[n];
                Arrays.fill(ds, DARK_ADU);
                CcdHealthDt rec = new CcdHealthDtImpl();
                rec.setCcdRow(ROW.getCcdRowNumber());
                rec.setCcdStrip(strip.getCcdStripNumber());
                rec.setGate(gate.getGateNumber());
                rec.setDarkSignal(ds);
                // Zero errors, no dead columns and zero CRNU leave DARK_ADU as the only
                // correction.
                rec.setDarkSignalErr(new double[n]);
                rec.setDeadLut(new boolean[n]);
                rec.setCrnu(new double[n]);
                recs.add(rec);
            }
        }
        CcdHealthLibrary lib = new CcdHealthLibraryImpl();
        lib.setObmtStartTime(SPAN.getMinimum());
        lib.setCcdHealthRecords(recs.toArray(new CcdHealthDt[0]));
        return lib;
    }

    private static CiAcProfileLibrary injection() {
        List<CiProfileRecordDt> recs = new ArrayList<>();
        for (CCD_STRIP strip : STRIPS) {
            // Only AF strips get an injection profile; SM has none.
            if (strip.isAf()) {
                recs.add(CiProfileRecordDefaultUtils.getNominalCiProfileRecord(Pair.of(ROW, strip), SPAN,
                        Pair.of((short) 4, 2000), CiProfileRecordStatus.MEASURED, 20.0));
            }
        }
        CiAcProfileLibrary lib = new CiAcProfileLibraryImpl();
        lib.setObmtStartTime(SPAN.getMinimum());
        lib.setCiProfileRecords(recs.toArray(new CiProfileRecordDt[0]));
        return lib;
    }

    /** A flat charge release of CR_RATE e-/s per column at every distance from the injection. */
    private static CrBackgroundLibrary chargeRelease() {
        List<CrBackgroundRecordDt> recs = new ArrayList<>();
        for (CCD_STRIP strip : STRIPS) {
            // Likewise, only AF strips get a charge-release record, matching the CR term that
            // transit adds on AF alone.
            if (strip.isAf()) {
                CrBackgroundRecordDtImpl rec = new CrBackgroundRecordDtImpl();
                rec.setCcdRow(ROW.getCcdRowNumber());
                rec.setCcdStrip(strip.getCcdStripNumber());
                rec.setStartTime(SPAN.getMinimum());
                rec.setEndTime(SPAN.getMaximum());
                rec.setStatus(CrBackgroundRecordStatus.MEASURED);
                // 2000 entries, all CR_RATE, so the 500-line distance set in every window falls
                // inside the table.
                float[] lut = new float[2000];
                Arrays.fill(lut, CR_RATE);
                rec.setChargeReleaseLut(lut);
                rec.setChargeReleaseLutErrs(new float[2000]);
                recs.add(rec);
            }
        }
        CrBackgroundLibrary lib = new CrBackgroundLibraryImpl();
        lib.setObmtStartTime(SPAN.getMinimum());
        lib.setCrBackgroundRecords(recs.toArray(new CrBackgroundRecordDt[0]));
        return lib;
    }
}
