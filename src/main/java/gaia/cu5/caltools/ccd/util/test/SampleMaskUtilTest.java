/*
 * Tests SampleMaskUtil on SwsInfo built for a synthetic transit in ROW2, FOV1, at revolution 2131.
 * One test feeds gate patterns to getGateSpillForwardMask and checks which AL samples get flagged.
 * The other test feeds source mask values to updateSummaryMaskWithSourceMask and checks which
 * summary entries become DISCARD. Both tests use sample class 0 and wide windows.
 */
package gaia.cu5.caltools.ccd.util.test;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.ccd.util.SampleMaskUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleMaskUtilTest extends CalibrationToolsTestCase {

    /** Logger. */
    protected static final Logger logger = LoggerFactory.getLogger(SampleMaskUtilTest.class);
    

    @BeforeClass
    public static void init() {
        // The SWS lookups in both tests need the default CDB.
        CalibrationToolsTestCase.setUpTheDefaultCdb();

    }
    

    @Test
    public void testGateSpillForward() throws GaiaException {

        // Every SwsInfo in this class derives from this one transit id, so all sample counts
        // follow from it.
        long transitId = generateTransitId();
        byte sp1Class = 0;
        boolean isWide = true;
        
        SwsInfo swsInfo = SwsUtil.getSwsInfo(transitId, CCD_STRIP.AF5, sp1Class, isWide);

        // Holds one gate per AL sample, not per total sample.
        CCD_GATE[] ccdGates = new CCD_GATE[swsInfo.getAlSamples()];
        // Starts all false, the expected result when no sample is gated.
        boolean[] expectedMask = new boolean[swsInfo.getAlSamples()];
        
        
        for (int i=0; i < ccdGates.length; i++) ccdGates[i] = CCD_GATE.NOGATE;
        
        boolean[] mask;
        
        mask = SampleMaskUtil.getGateSpillForwardMask(swsInfo, ccdGates);
        logger.info("Mask = " + Arrays.toString(mask));        
        logger.info("Exp = " + Arrays.toString(expectedMask));        
        // With no gates anywhere, no sample may be flagged.
        Assert.assertArrayEquals(expectedMask, mask);
        

        // With every sample under GATE12, only the last AL sample is expected to be flagged.
        for (int i=0; i < ccdGates.length; i++) ccdGates[i] = CCD_GATE.GATE12;

        expectedMask[expectedMask.length-1] = true;

        mask = SampleMaskUtil.getGateSpillForwardMask(swsInfo, ccdGates);
        logger.info("Mask = " + Arrays.toString(mask));        
        logger.info("Exp = " + Arrays.toString(expectedMask));        
        Assert.assertArrayEquals(expectedMask, mask);


        // Gates cover samples 0 to 5 and then stop.
        for (int i=0; i < ccdGates.length; i++) ccdGates[i] = (i < 6) ? CCD_GATE.GATE12 : CCD_GATE.NOGATE;

        // Only sample 5, the last gated sample before the gate ends, is flagged; the flag on the
        // final sample from the previous case is cleared.
        expectedMask[5] = true;
        expectedMask[expectedMask.length-1] = false;

        mask = SampleMaskUtil.getGateSpillForwardMask(swsInfo, ccdGates);
        logger.info("Mask = " + Arrays.toString(mask));        
        logger.info("Exp = " + Arrays.toString(expectedMask));        
        Assert.assertArrayEquals(expectedMask, mask);


        // Repeat for BP and SM:

        SwsInfo bpSwsInfo = SwsUtil.getSwsInfo(transitId, CCD_STRIP.BP, sp1Class, isWide);
        // BP with no gates is only run to check that the call completes; its result is not
        // asserted.
        CCD_GATE[] bpGates = new CCD_GATE[bpSwsInfo.getAlSamples()];
        Arrays.fill(bpGates, CCD_GATE.NOGATE);
        SampleMaskUtil.getGateSpillForwardMask(bpSwsInfo, bpGates);
        
        
        SwsInfo smSwsInfo = SwsUtil.getSwsInfo(transitId, CCD_STRIP.SM1, sp1Class, isWide);
        CCD_GATE[] smGates = new CCD_GATE[smSwsInfo.getAlSamples()];
        Arrays.fill(smGates, CCD_GATE.GATE12);
        
        // The expected SM result is an all-false mask of the SM sample count.
        expectedMask = new boolean[smGates.length];
        
        mask = SampleMaskUtil.getGateSpillForwardMask(smSwsInfo, bpGates);
        Assert.assertArrayEquals(expectedMask, mask);
        
    }
    
    
    @Test
    public void testMaskUpdate() throws GaiaException {
        
        long transitId = generateTransitId();
        byte sp1Class = 0;
        boolean isWide = true;
        
        SwsInfo swsInfo = SwsUtil.getSwsInfo(transitId, CCD_STRIP.AF5, sp1Class, isWide);

        // One summary entry per total sample, all VALID at the start; the source mask starts all
        // zero.
        WindowSampleMask[] summaryMask = new WindowSampleMask[swsInfo.getTotalSamples()];
        Arrays.fill(summaryMask, WindowSampleMask.VALID);
        byte[] sourceMask = new byte[swsInfo.getTotalSamples()];
        CCD_GATE[] ccdGates = new CCD_GATE[swsInfo.getAlSamples()];
        
        for (int i=0; i < ccdGates.length; i++) ccdGates[i] = CCD_GATE.GATE12;
        
        
        // Copy of the starting summary, updated step by step alongside the real mask.
        WindowSampleMask[] expectedMask = new WindowSampleMask[summaryMask.length];
        for (int i=0; i < expectedMask.length; i++)  expectedMask[i] = summaryMask[i];
        
        
        // 1) Empty source mask
        boolean srcMasked = SampleMaskUtil.updateSummaryMaskWithSourceMask(swsInfo, ccdGates, summaryMask, sourceMask);
        
        // An all-zero source mask must leave the summary untouched and return false.
        Assert.assertFalse(srcMasked);
        Assert.assertArrayEquals(expectedMask, summaryMask);

        // 2) First element
        sourceMask[0] = 2;
        // A non-zero source value at index 0 turns that entry to DISCARD and makes the call return
        // true.
        expectedMask[0] = WindowSampleMask.DISCARD;
        srcMasked = SampleMaskUtil.updateSummaryMaskWithSourceMask(swsInfo, ccdGates, summaryMask, sourceMask);
        
        Assert.assertTrue(srcMasked);
        Assert.assertArrayEquals(expectedMask, summaryMask);

        // 3) Last element
        sourceMask[summaryMask.length-1] = 3;
        srcMasked = SampleMaskUtil.updateSummaryMaskWithSourceMask(swsInfo, ccdGates, summaryMask, sourceMask);
        // The summary carries over from step 2, so index 0 stays DISCARD while the last entry
        // joins it.
        expectedMask[summaryMask.length-1] = WindowSampleMask.DISCARD;
        
        Assert.assertTrue(srcMasked);
        Assert.assertArrayEquals(expectedMask, summaryMask);
    }

    
    // -------------------------------------------------------------------------
    
 
    private static long generateTransitId() throws GaiaInvalidDataException {
        // Builds the transit id from OBMT divided by 50, the FOV index, the CCD row number and an
        // AC value of 1000.
        FOV fov = FOV.FOV1;
        CCD_ROW ccdRow = CCD_ROW.ROW2;
        
        long obmtNs = TimeUtil.getApproxObmtNsFromRev(2131);
        short af1Ac = 1000;
        return TransitIdParser.generateTransitId(obmtNs / 50, fov.getIndex(), ccdRow.getCcdRowNumber(), (short) 1000);
    }
    
}
