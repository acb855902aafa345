/*
 * Exercises the static helpers of AstroElementaryUtils against an AstroElementary built by hand,
 * with the default CDB set up before each test. The first test fills in a transit ID, AF1
 * centring, distances to the last CI, acquisition flags, window coordinates, centroids and mu
 * values. It asserts a few derived values and calls the other helpers only to check that they run
 * without throwing. The second test writes each bias mitigation type into the transit processing
 * flags through a private helper. It then checks that both the CU1 parser and AstroElementaryUtils
 * read back the matching strategy.
 */
package gaia.cu5.caltools.util.observation.test;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.mdb.cu3.id.dmimpl.AstroElementaryImpl;
import gaia.cu1.tools.dmutils.DmUtilsFactory;
import gaia.cu1.tools.dmutils.id.AstroElementaryDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.time.ObmtUtils;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroElementaryUtils;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AstroElementaryUtilsTest extends CalibrationToolsTestCase {

    @Before
    public void setUp() throws GaiaException {

        // Runs before every test, so each test starts from the base test case's default CDB rather
        // than from state left by an earlier test.
        setUpTheDefaultCdb();
    }

    /**
     * A rather trivial test to check for simple mistakes
     */
    @Test
    public void testAeUtilMethods() throws GaiaException {

        // create astro elementary and set some basic info
        AstroElementary ae = new AstroElementaryImpl();

        FOV fov = FOV.FOV1;
        CCD_ROW row = CCD_ROW.ROW3;
        final short acPos = 456;

        // The transit ID packs an approximate OBMT for revolution 1300, FOV1, CCD row 3 and an AC
        // position of 456, so helpers that receive only the AstroElementary can recover these
        // fields from it.
        long obmt50 = new ObmtUtils().toObmt50(TimeUtil.getApproxObmtNsFromRev(1300));
        final long trId = TransitIdParser.generateTransitId(obmt50, fov.getIndex(),
            row.getCcdRowNumber(), (short) 456);

        ae.setTransitId(trId);
        final byte activeCentringAf1 = 2;
        ae.setAf1Centring(activeCentringAf1);

        // trivial test of the centring derived for consecutive AF strips
        Assert.assertEquals(AstroElementaryUtils.getAfCentering(ae, CCD_STRIP.AF1), 2);
        // AF1 centring is set to 2, and the expected value for AF2 is 3, so the centring for each
        // AF strip steps up by one from the stored AF1 value.
        Assert.assertEquals(AstroElementaryUtils.getAfCentering(ae, CCD_STRIP.AF2), 3);

        // The array is indexed by strip: index 0 holds SM1 and index afIdx+1 holds AF strip afIdx.
        // With these values AF1 reads 101 and AF9 reads 109, which is what the loop below checks.
        short[] ciDist = new short[]{100, 101, 102, 103, 104, 105, 106, 107, 108, 109};
        ae.setDistToLastCi(ciDist);

        Assert.assertEquals(AstroElementaryUtils.getDistToLastCi(ae, CCD_STRIP.SM1),
            ciDist[0]);
        for (int afIdx = 0; afIdx < 9; ++afIdx) {
            Assert.assertEquals(AstroElementaryUtils.getDistToLastCi(ae,
                CCD_STRIP.getAfStrip(afIdx)), ciDist[afIdx+1]);
        }
        
        int maxAcTime = 2000;
        // The result is not asserted; the call only has to complete for AF2 with an AC time limit
        // of 2000.
        AstroElementaryUtils.getSimpleDistToLastCi(ae, CCD_STRIP.AF2, maxAcTime);

        byte[] ccdAcqFlags = new byte[10];
        ae.setCcdAcqFlags(ccdAcqFlags);
        
        // set the acquisition flags checked by isActiveCentringDisabled()
        for (int sIdx = 0; sIdx < 10; ++sIdx) {
            // Every entry starts at 64. Clearing only index 1 makes the helper report centring as
            // disabled, and also clearing index 2 makes it report not disabled, so the answer
            // depends on both entries together.
            ccdAcqFlags[sIdx] = (byte) 64;
        }
        ccdAcqFlags[1] = (byte) 0;
        Assert.assertTrue(AstroElementaryUtils.isActiveCentringDisabled(ae));
        ccdAcqFlags[2] = (byte) 0;
        Assert.assertTrue(!AstroElementaryUtils.isActiveCentringDisabled(ae));

        short[] acWinCoord = new short[]{100, 101, 102, 103, 104, 105, 106, 107,     108,    109};
        ae.setAcWinCoord(acWinCoord);
        
        // test trivial getAcWinCoordAstrium() method for gClass=1 and gClass=3
        ae.setGClass((byte) 1);

        AstroElementaryUtils.getAcWinCoordAstrium(ae, CCD_STRIP.SM1);
        for (int afIdx = 0; afIdx < 9; ++afIdx) {
            AstroElementaryUtils.getAcWinCoordAstrium(ae, CCD_STRIP.getAfStrip(afIdx));
        }

        ae.setGClass((byte) 3);

        AstroElementaryUtils.getAcWinCoordAstrium(ae, CCD_STRIP.SM1);
        for (int afIdx = 0; afIdx < 9; ++afIdx) {
            AstroElementaryUtils.getAcWinCoordAstrium(ae, CCD_STRIP.getAfStrip(afIdx));
        }
        
        AstroElementaryUtils.isWindowAtCcdEdge(ae, CCD_STRIP.AF2);
        AstroElementaryUtils.getObservedCcdStrips(ae);
        
        double alLoc = 0.6;
        
        // Only index 2, the AF2 entry in the SM1-then-AF layout, is filled in the centroid and mu
        // arrays, matching the strip passed to the location helpers; every other entry stays zero.
        float[] alCentroids = new float[10];
        alCentroids[2] = 10.1f;
        ae.setAlCentroid(alCentroids);
        
        // deliberately testing negativity here
        double acLoc = -0.2;
        double acCen = 6.3;
        double mu = 107.3;
                
        float[] mus = new float[10];
        mus[2] = (float) mu;
        ae.setMu(mus);
        
        // The same SwsInfo is passed to both location helpers, so the AL and AC expectations are
        // checked against one AF2 configuration for this transit.
        SwsInfo swsInfo = SwsUtil.getSwsInfo(trId, CCD_STRIP.AF2, (byte) 0, true);
        
        // Both locations are compared with a tolerance of 1E-4, so float rounding in the stored
        // centroid and mu values does not fail the test.
        Assert.assertEquals(alLoc, AstroElementaryUtils.getAlLocation(ae, CCD_STRIP.AF2, swsInfo), 1E-4);
        Assert.assertEquals(acLoc, AstroElementaryUtils.getAcLocation(ae, CCD_STRIP.AF2, swsInfo), 1E-4);
        
        // this should just return the instance coming from gaia.cu1.tools
        AstroElementaryUtils.getGTDmUtils();
    }
    
    /**
     * A rather trivial test to check for simple mistakes
     */
    @Test
    public void testNUMode() {
        // The CU1 parser is checked alongside AstroElementaryUtils, so each step asserts that both
        // read the same bits to the matching strategy.
        AstroElementaryDmUtils dmParser = DmUtilsFactory.getInstance().getAstroElementaryDmUtils();
        AstroElementary ae = new AstroElementaryImpl();

        BiasMitigationType type = BiasMitigationType.PRESCAN;
        // Each call clears bits 4 to 6 before writing, so the previous type never leaks into the
        // next check on the same object.
        setBiasPemStrategy(ae, type);
        Assert.assertTrue(dmParser.getBiasPemOiStrategy(ae) == AstroElementaryDmUtils.BiasPemOiStrategy.PRESCAN);
        Assert.assertTrue(AstroElementaryUtils.getRequestedBiasNuType(ae) == type);

        type = BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY;
        setBiasPemStrategy(ae, type);
        Assert.assertTrue(dmParser.getBiasPemOiStrategy(ae)
                == AstroElementaryDmUtils.BiasPemOiStrategy.PRESCAN_AND_PEMNU_BASELINE);
        Assert.assertTrue(AstroElementaryUtils.getRequestedBiasNuType(ae) == type);

        type = BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY;
        setBiasPemStrategy(ae, type);
        Assert.assertTrue(dmParser.getBiasPemOiStrategy(ae) == AstroElementaryDmUtils.BiasPemOiStrategy.FULL_PEMNU);
        Assert.assertTrue(AstroElementaryUtils.getRequestedBiasNuType(ae) == type);
    }

    /**
     * Used (as an anti-pattern) to replicate what the spacecraft does in order to assert that we read the correct
     * biasPemStrategy
     */
    private static void setBiasPemStrategy(final AstroElementary ae, final BiasMitigationType type) {
        byte mitigationTypeNumber = (byte) type.getMitigationTypeNumber();
        // The mask 0x7 << 4 is 0x70, and its complement clears bits 4 to 6 while keeping the rest.
        // For example, with flags 0x00FF and a type number of 2, clearing gives 0x008F, 2 << 4 is
        // 0x20, and the result is 0x00AF. A type number above 7 loses its upper bits to
        // PEM_OI_MASK.
        short PEM_OI_NEG_MASK = ~(0x7 << 4); // set zero to bits 4,5,6
        short PEM_OI_MASK = (7 << 4);
        short PEM_OI_SHIFT = 4;
                
        short updatedTransitProcFlags = (short) ((short)(ae.getTransitProcFlags() & PEM_OI_NEG_MASK)
                | (short)(mitigationTypeNumber << PEM_OI_SHIFT & PEM_OI_MASK)); // place the type in bits 4,5,6
        
        ae.setTransitProcFlags(updatedTransitProcFlags);
    }
}
