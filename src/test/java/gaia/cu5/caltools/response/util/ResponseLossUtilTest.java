package gaia.cu5.caltools.response.util;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.mdb.cu3.id.dmimpl.AstroElementaryImpl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.dmutils.id.AstroElementaryDmUtils.IpdResult;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.response.dm.ResponseLossSample;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Response-loss samples (IPD magnitude less catalogue magnitude) of the windows of an AstroElementary.
 */
public class ResponseLossUtilTest {

    /**
     * deltaG = ZP - 2.5 log10(flux) - catalogue magnitude.
     */
    private static final double ZP = 25.7;
    private static final long AF1_OBMT = 40_000_000_000_000_000L;
    /**
     * SM2 is included so that the test shows it is dropped for a FOV1 transit.
     */
    private static final Set<CCD_STRIP> STRIPS = EnumSet.of(CCD_STRIP.SM1, CCD_STRIP.SM2, CCD_STRIP.AF1,
        CCD_STRIP.AF2, CCD_STRIP.AF3, CCD_STRIP.AF4);

    /** A G-class 2 transit of FOV1 with its windows SM, AF1-AF9 at index 0-9. */
    private static AstroElementaryImpl element() {
        AstroElementaryImpl ae = new AstroElementaryImpl();
        ae.setTransitId(TransitIdParser.generateTransitId(AF1_OBMT / 50, (byte) 0, (byte) 3, (short) 1000));
        ae.setGClass((byte) 2);
        float[] flux = new float[10];
        byte[] ipd = new byte[10];
        short[] ac = new short[10];
        for (int i = 0; i < 10; i++) {
            // Fluxes are 10000 * (1 + 0.01 i); AF2, at index 2, gets 10200.
            flux[i] = 10000f * (1 + 0.01f * i);
            ipd[i] = (byte) IpdResult.SUCCESS.ordinal();
            ac[i] = (short) (1000 + i);
        }
        // AF2 is flagged ODD_LSF and is still expected to give a sample; AF3 is flagged
        // FAILED_ITERATION and must be dropped.
        ipd[2] = (byte) IpdResult.ODD_LSF.ordinal();
        ipd[3] = (byte) IpdResult.FAILED_ITERATION.ordinal();
        ae.setFlux(flux);
        ae.setIpdStatus(ipd);
        ae.setAcWinCoord(ac);
        byte[] gates = new byte[10];
        gates[4] = 3; // AF4 gated
        ae.setGates(gates);
        return ae;
    }

    @Test
    public void samplesOfSuccessfulUngatedWindowsOfTheTransitsFov() {
        // Wave number 1.7e-3 lies 0.1e-3 from 1.6e-3, inside 0.2e-3; 1.9e-3 lies 0.3e-3 away,
        // outside it.
        ResponseLossUtil util = new ResponseLossUtil(ZP, 1.6e-3, 0.2e-3);
        Map<CCD_STRIP, ResponseLossSample> samples = util.getResponseLossSamples(element(), 15.0f, 1.7e-3f, STRIPS,
            true);
        // SM2 belongs to the other telescope, AF3 failed its IPD, AF4 was gated; AF2's odd LSF is usable
        Assert.assertEquals(EnumSet.of(CCD_STRIP.SM1, CCD_STRIP.AF1, CCD_STRIP.AF2), samples.keySet());
        ResponseLossSample af2 = samples.get(CCD_STRIP.AF2);
        // 25.7 - 2.5 * log10(10200) - 15 = 25.7 - 10.02 - 15, which is about 0.68.
        Assert.assertEquals(ZP - 2.5 * Math.log10(10000f * 1.02f) - 15.0, af2.getDeltaG(), 1e-6);
        Assert.assertEquals(TransitIdParser.getAf1Obmt(element().getTransitId(), 0L), af2.getObmtNs());
        Assert.assertEquals(1.7e-3f, af2.getWaveNum(), 0f);
        // coded AC coordinates, decoded for G class 2: SM +3, AF -5
        Assert.assertEquals(1000 + 2 - 5, af2.getWinAcCentre());
        // SM1 sits at index 0: coded 1000, plus 3.
        Assert.assertEquals(1000 + 3, samples.get(CCD_STRIP.SM1).getWinAcCentre());
        Assert.assertEquals(ZP - 2.5 * Math.log10(10000f) - 15.0, samples.get(CCD_STRIP.SM1).getDeltaG(), 1e-6);
    }

    @Test
    public void sourcesThatCannotBeUsedGiveNoSamples() {
        ResponseLossUtil util = new ResponseLossUtil(ZP, 1.6e-3, 0.2e-3);
        AstroElementaryImpl ae = element();
        // wave number beyond the margin around the reference, when only reference-colour sources are asked for
        Assert.assertTrue(util.getResponseLossSamples(ae, 15.0f, 1.9e-3f, STRIPS, true).isEmpty());
        // With the colour restriction off, the same wave number is accepted.
        Assert.assertFalse(util.getResponseLossSamples(ae, 15.0f, 1.9e-3f, STRIPS, false).isEmpty());
        // the default wave number: no colour known
        Assert.assertTrue(util.getResponseLossSamples(ae, 15.0f, (float) BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT,
            STRIPS, false).isEmpty());
        // A NaN catalogue magnitude gives no deltaG, so there is no sample.
        Assert.assertTrue(util.getResponseLossSamples(ae, Float.NaN, 1.7e-3f, STRIPS, false).isEmpty());
        ae.setTransitProcFlags((short) 1); // colour problem
        Assert.assertTrue(util.getResponseLossSamples(ae, 15.0f, 1.7e-3f, STRIPS, false).isEmpty());
        // This uses a fresh element, because ae now carries the colour-problem flag.
        AstroElementaryImpl faintClass = element();
        faintClass.setGClass((byte) 1);
        Assert.assertTrue(util.getResponseLossSamples(faintClass, 15.0f, 1.7e-3f, STRIPS, false).isEmpty());
    }
}
