package gaia.cu5.caltools.biasnonuniformity.processor;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParamStatus;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.DeviceParam03Impl;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObsSpecialVo;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObsSpecialVo;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObsSpecialVoImpl;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;
import gaia.cu5.caltools.biasnonuniformity.dm.NURowJob;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.DeviceParam03Utils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TestInputs;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;

/**
 * NURowProcessor calibrates the NU model of a CCD row from the special VO observations of a calibration
 * activity, their object logs and the prescan bias.
 * <p>
 * The VO windows of ROW1 (preceding telescope, so SM1) are read in consecutive 18-line blocks: first blocks of three
 * 2D windows (SP1 class 0), then blocks of 1D windows (class 2, one 12-pixel sample each) side by side in two groups.
 * Every sample holds the bias, the common baseline of its device at its AC binning and noise; the fitted common
 * baselines must give those back.
 * </p>
 */
public class NURowProcessorJobTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    private static final long T0_NS = TimeUtil.getApproxObmtNsFromRev(3000.0);
    private static final double BIAS = 1000.0;
    /**
     * Gaussian noise on each sample. Recovered offsets are checked to 0.1 and gradients to 0.03.
     */
    private static final double NOISE = 2.0;
    private static final double SM_CB = 5.0;
    private static final double AF1_CB = 4.0;
    private static final double AF_CB_OFFSET = 3.0;
    /**
     * The AF2-AF9 baseline is 3 + 0.3 (b - 1): 3.0 at binning 1 and 6.3 at binning 12.
     */
    private static final double AF_CB_GRADIENT = 0.3;
    /** Blocks of 18 TDI lines of each window class. */
    private static final int BLOCKS = 10;

    @Test
    public void testCommonBaselinesOfTheRowAreRecovered() throws GaiaException {
        // VS observations pass the virtual-object selection; the second test shows CFS does not.
        final NURowProcessor processor = new NURowProcessor(job(SpObjectType.VS.getCode()));
        processor.run();
        final List<DeviceParam03> params = processor.getDeviceParams();

        // SM1 and AF1-AF9 have data (SM2 sees no window of the preceding telescope).
        Assert.assertEquals(1 + ROW.getAfStrips().length, params.size());
        for (DeviceParam03 param : params) {
            final CCD_STRIP strip = CCD_STRIP.getCcdStrip(param.getCcdStrip());
            Assert.assertEquals(ROW.getCcdRowNumber(), param.getCcdRow());
            Assert.assertEquals(DeviceParamStatus.MEASURED, param.getStatus());
            final double[] cb = param.getCommonBaseline()[0].getCoeffs();
            if (strip == CCD_STRIP.SM1) {
                Assert.assertEquals(SM_CB, cb[0], 0.1);
                Assert.assertEquals(8, param.getGlitches().length);
                Assert.assertEquals(BiasNonUniformityUtils.getMaxItpaLutSize(INSTRUMENT.SM1, false),
                    param.getIntraTdiPhaseAnomaly().getOffsetLut().length);
            } else if (strip.isAf1()) {
                Assert.assertEquals(AF1_CB, cb[0], 0.1);
                Assert.assertNull(param.getIntraTdiPhaseAnomaly().getOffsetLut());
            } else if (strip == CCD_STRIP.AF8 && !BiasNonUniformityUtils.isGateActivationSuitable(ROW.getCcdRowNumber(),
                strip.getCcdStripNumber(), param.getStartTime())) {
                // Calibration data taken with gates not all permanently active: the default parameters instead.
                final DeviceParam03 defaults = new DeviceParam03Impl();
                defaults.setCcdRow(ROW.getCcdRowNumber());
                defaults.setCcdStrip(strip.getCcdStripNumber());
                // Fills the defaults in place; the test expects the call to return true.
                Assert.assertTrue(DeviceParam03Utils.copyDefaultDeviceParameters(defaults));
                Assert.assertArrayEquals(defaults.getCommonBaseline()[0].getCoeffs(), cb, 0.0);
            } else {
                // The strip name in the message tells which AF strip failed.
                Assert.assertEquals(strip + " gradient", AF_CB_GRADIENT, cb[0], 0.03);
                Assert.assertEquals(strip + " offset", AF_CB_OFFSET, cb[1], 0.1);
                Assert.assertEquals(4, param.getGlitches().length);
                Assert.assertEquals(BiasNonUniformityUtils.getMaxItpaLutSize(INSTRUMENT.AF, false),
                    param.getIntraTdiPhaseAnomaly().getOffsetLut().length);
            }
        }
    }

    @Test
    public void testOnlySpecialVoObservationsCalibrate() throws GaiaException {
        // Windows of sources that are not virtual objects are left out, so nothing is calibrated.
        NURowProcessor processor = new NURowProcessor(job(SpObjectType.CFS.getCode()));
        processor.run();
        Assert.assertTrue(processor.getDeviceParams().isEmpty());

        // No observations at all.
        final NURowJob empty = job(SpObjectType.VS.getCode());
        // Only the observations are removed; the object logs and bias records stay.
        empty.setAstroVos(new ArrayList<AstroObsSpecialVo>());
        processor = new NURowProcessor(empty);
        processor.run();
        Assert.assertTrue(processor.getDeviceParams().isEmpty());
    }

    /** The job: object logs, their observations (of the given object type) and constant prescan bias records. */
    private static NURowJob job(int objectType) throws GaiaException {
        // A fixed seed gives the same noise on every run, so the tolerances hold from run to run.
        final Random random = new Random(11L);
        final List<ObjectLogAFXP> objLogs = new ArrayList<ObjectLogAFXP>();
        final List<AstroObsSpecialVo> vos = new ArrayList<AstroObsSpecialVo>();
        for (int block = 0; block < 2 * BLOCKS; block++) {
            final boolean twoD = block < BLOCKS;
            final int windows = twoD ? 3 : 12;
            for (int w = 0; w < windows; w++) {
                // 2D windows sit at AF1 AC 300, 900 and 1500. 1D windows sit at 300 to 360 and 966
                // to 1026, 12 pixels apart, so each group is contiguous.
                final int af1Ac = twoD ? 300 + 600 * w : (w < 6 ? 300 : 894) + 12 * w;
                // Each block starts 18 TDI lines after the previous one, and all windows of a
                // block share that time.
                addTransit(T0_NS + block * 18L * Params.TDI_TO_NANOSEC, af1Ac, (byte) (twoD ? 0 : 2), objectType,
                    random, objLogs, vos);
            }
        }
        final List<BiasRecordDt> biasRecs = new ArrayList<BiasRecordDt>();
        for (CCD_STRIP strip : CCD_STRIP.values()) {
            if (strip.isSm() || strip.isAf() || strip.isXp()) {
                biasRecs.add(TestInputs.nominalPrescan(Device.of(ROW, strip), Range.between(0L, Long.MAX_VALUE), BIAS,
                    0.25f, (float) (NOISE / 0.25)));
            }
        }
        final NURowJob job = new NURowJob();
        job.setCcdRow(ROW);
        job.setBiasRecs(biasRecs);
        job.setObjLogs(objLogs);
        job.setAstroVos(vos);
        job.setPhotoVos(new ArrayList<PhotoObsSpecialVo>());
        return job;
    }

    /**
     * A VO transit of ROW1's preceding telescope: its object log and its observation, whose SM and AF windows lie where
     * the object log puts them and whose samples are bias, common baseline and noise.
     */
    private static void addTransit(long af1ObmtNs, int af1Ac, byte gClass, int objectType, Random random,
        List<ObjectLogAFXP> objLogs, List<AstroObsSpecialVo> vos) throws GaiaException {
        final ObjectLogAFXP objLog = TestInputs.objectLog(af1ObmtNs, 2, ROW, af1Ac, gClass);
        final AstroObsSpecialVoImpl vo = new AstroObsSpecialVoImpl();
        vo.setTransitId(objLog.getTransitId());
        vo.setResRefTime(objLog.getResRefTime());
        vo.setGClass(gClass);
        vo.setObjectType(objectType);
        final byte[] flags = new byte[10];
        Arrays.fill(flags, (byte) AstroObservationDmUtils.ACQ_WIDE_WINDOW);
        vo.setCcdAcqFlags(flags);
        vo.setAcWinCoord(new byte[10]);
        TestInputs.placeWindows(vo, objLog, ROW, (strip, sws) -> {
            // 2D windows and AF1 use the hardware AC sample size. Other 1D windows are binned over
            // all their AC pixels.
            final int binAc = sws.is2D() || strip.isAf1() ? sws.getAcHwSampleSize() : sws.getAcPixels();
            final int[] samples = new int[sws.getTotalSamples()];
            for (int i = 0; i < samples.length; i++) {
                // Rounded, because samples are ints.
                samples[i] = (int) Math.round(BIAS + commonBaseline(strip, binAc) + NOISE * random.nextGaussian());
            }
            return samples;
        });
        objLogs.add(objLog);
        vos.add(vo);
    }

    private static double commonBaseline(CCD_STRIP strip, int binAc) {
        if (strip.isSm()) {
            return SM_CB;
        }
        // For example, binning 12 on AF5 gives 3 + 0.3 x 11 = 6.3.
        return strip.isAf1() ? AF1_CB : AF_CB_OFFSET + AF_CB_GRADIENT * (binAc - 1);
    }
}
