/*
 * Checks InjectionDistanceServer against a CI phasing time-line file chosen through a property for
 * this class only. testNominal reads AstroObservations from a gbin file and walks every observed
 * CCD strip of each one. It skips gated bright windows and AF strips with complex CI, then checks
 * that the distance to the last CI predicted from row, strip and window matches the distance
 * stored in or derived from the observation, through three entry points. The other tests cover
 * devices that must throw, a window start that falls outside the data, and the OBMT coverage range
 * per device.
 */
package gaia.cu5.caltools.ccd.util.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.util.InjectionDistanceServer;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectionDistanceServerTest extends CalibrationToolsTestCase {

    /** Logger. */
    protected static final Logger logger = LoggerFactory.getLogger(InjectionDistanceServerTest.class);

    @BeforeClass
    public static void init() {
        // Sets up the default CDB that the CCD and SWS helpers below read from.
        CalibrationToolsTestCase.setUpTheDefaultCdb();

        // Points the server at the REV11942 phasing time-line file, so every expected number in
        // this class is tied to that file.
        PropertyLoader.setProperty("gaia.cu5.caltools.ccd.util.InjectionDistanceServer.dataFilePath", "data/injection/CIPhasingTimeLines_REV11942_INC_XP.asc");
    }

    @AfterClass
    public static void restoreProp() {
        // Reloads the properties after all tests, replacing the data file path that init set.
        PropertyLoader.load();
    }


    @Test
    public void testNominal() throws GaiaException {
        
        AstroObservationDmUtils gtDmUtils = AstroObservationUtils.getGTDmUtils();
        
        String aoFilePath = "data/test/APB/gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation/REV_5477/AstroObservation_118303200000000000_118303260000000000_1302.gbin";
        List<AstroObservation> aos = IOUtil.readGbin(new File(aoFilePath), AstroObservation.class);
        
        for (AstroObservation ao : aos) {
            
            // AF1 OBMT of the transit, used later as the time for the CI period and duration
            // queries.
            long af1ObmtNs = TransitIdParser.getAf1Obmt(ao);
            
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ao.getTransitId());
            
            for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {
                
                CCD_GATE ccdGate = AstroObservationUtils.getCcdGate(ao, ccdStrip);
                
                // Remove all under gate observations and CI-contaminated data
                if (ao.getGClass() > 1 && ccdGate != CCD_GATE.NOGATE) continue;;
                
                
                // Strips with complex CI in this AF index are skipped, since only the simple
                // distance is compared.
                boolean hasAfComplexCi = gtDmUtils.hasAfComplexCi(ao, ccdStrip.getAfIndex());
                if (hasAfComplexCi) continue;

                
                // Nominal test:
                
                long[] winAlCoords = BasicObservationUtils.getWindowAlCoords(ao, ccdStrip, SamplingStrategy.TRANSMITTED);
                
                // The window AL coordinates are inclusive, so a window spanning 100 to 111 gives a
                // size of 12.
                long windowStartTdi1 = winAlCoords[0];
                int windowAlSizeTdi1 = (int) (winAlCoords [1] -  windowStartTdi1 + 1);
                
                // This prediction uses only row, strip and window position, with no access to the
                // observation itself.
                short predDistCI = InjectionDistanceServer.getSimpleDistCI(ccdRow, ccdStrip, windowStartTdi1, windowAlSizeTdi1);
                
                // For SM strips the expected distance is the first entry of the stored distance
                // array; other strips derive it from the observation with a period of 2000, the AF
                // CI period asserted below.
                int obsDistCI = ccdStrip.isSm() ? (int) ao.getDistToLastCi()[0] : AstroObservationUtils.getSimpleDistToLastCi(ao, ccdStrip, 2000);
                
                // The observed distance is the expected value, and the server's prediction must
                // match it exactly.
                Assert.assertEquals(obsDistCI, predDistCI);
                
                // With ao:
                
                short aoSimpleDist = InjectionDistanceServer.getSimpleDistToLastCI(ao, ccdStrip);
                // The observation-based entry point must give the same distance as the
                // coordinate-based one.
                Assert.assertEquals(obsDistCI, aoSimpleDist);

                // With sws:
                
                short aoSimpleDistSws = InjectionDistanceServer.getSimpleDistToLastCI(ao, SwsUtil.getSwsInfo(ao, ccdStrip));
                // The SwsInfo-based entry point must agree too, so all three routes are kept
                // consistent.
                Assert.assertEquals(obsDistCI, aoSimpleDistSws);

                
                if (ccdStrip.isAf()) {
                    // For AF strips at this time the CI period must be 2000 and the CI duration 4.
                    Assert.assertEquals(InjectionDistanceServer.getCIPeriod(af1ObmtNs, ccdRow, ccdStrip), 2000);
                    Assert.assertEquals(InjectionDistanceServer.getCIDuration(af1ObmtNs, ccdRow, ccdStrip), 4);
                }

            }
            
        }
                
        
        // At revolution 1200 the BP strip of ROW1 has a period of 5000, not the AF value, so the
        // period depends on strip and time.
        Assert.assertEquals(InjectionDistanceServer.getCIPeriod(TimeUtil.getApproxObmtNsFromRev(1200), CCD_ROW.ROW1, CCD_STRIP.BP), 5000);
        
    }

    
    /**
     * ROW6 with RVS1 is a device the server must reject with a GaiaException.
     */
    @Test(expected=GaiaException.class)
    public void testBadDevice() throws GaiaException {
        CCD_ROW ccdRow = CCD_ROW.ROW6;
        CCD_STRIP ccdStrip = CCD_STRIP.RVS1;
        
        InjectionDistanceServer.getSimpleDistCI(ccdRow, ccdStrip, 123, 12);
    }

    
    /**
     * ROW4 with AF9_WFS must throw, while the nearby ROW4 AF8 and ROW4 RP cases below must not.
     */
    @Test(expected=GaiaException.class)
    public void testROW4AF9() throws GaiaException {
        CCD_ROW ccdRow = CCD_ROW.ROW4;
        CCD_STRIP ccdStrip = CCD_STRIP.AF9_WFS;
        
        InjectionDistanceServer.getSimpleDistCI(ccdRow, ccdStrip, 123, 12);
    }


    /**
     * Passes as long as no exception is thrown; the returned distance is not checked.
     */
    @Test
    public void testROW4AF8() throws GaiaException {
        CCD_ROW ccdRow = CCD_ROW.ROW4;
        CCD_STRIP ccdStrip = CCD_STRIP.AF8;
        
        InjectionDistanceServer.getSimpleDistCI(ccdRow, ccdStrip, 123, 12);
    }

    @Test
    public void testROW4RP() throws GaiaException {
        CCD_ROW ccdRow = CCD_ROW.ROW4;
        CCD_STRIP ccdStrip = CCD_STRIP.RP;
        
        InjectionDistanceServer.getSimpleDistCI(ccdRow, ccdStrip, 123, 12);
    }


    @Test
    public void testInterRange() throws GaiaException {
        CCD_ROW ccdRow = CCD_ROW.ROW1;
        CCD_STRIP ccdStrip = CCD_STRIP.AF1;
        long winAlStartTdi1;
        short distCi;
        
        // This start lies where the server has a distance, so the result must not be
        // Short.MIN_VALUE.
        winAlStartTdi1 = 24287643485L;
        
        distCi = InjectionDistanceServer. getSimpleDistCI(ccdRow, ccdStrip, winAlStartTdi1, 12);

        Assert.assertNotEquals(Short.MIN_VALUE, distCi);
        
        // A start 2000 later must give Short.MIN_VALUE, the value the server returns here in place
        // of a distance.
        winAlStartTdi1 = 24287645485L;
        
        distCi = InjectionDistanceServer.getSimpleDistCI(ccdRow, ccdStrip, winAlStartTdi1, 12);

        Assert.assertEquals(Short.MIN_VALUE, distCi);
    }
    
    
    @Test
    public void testOBMTCoverage() throws GaiaException {
        
        CCD_ROW ccdRow = CCD_ROW.ROW1;
        CCD_STRIP ccdStrip = CCD_STRIP.AF1;
        
        // range[0] is the first and range[1] the last covered OBMT for ROW1 AF1.
        long[] range = InjectionDistanceServer.getInjectionCoverageOBMTRange(Device.of(ccdRow, ccdStrip));
        
        Assert.assertEquals(23700660485L, range[0]);
        Assert.assertEquals(262481381497L, range[1]);
        
        // BP on the same row is shifted from AF1, starting 774 later and ending 2774 later.
        long[] bpRange = InjectionDistanceServer.getInjectionCoverageOBMTRange(Device.of(ccdRow, CCD_STRIP.BP));

        Assert.assertEquals(23700661259L, bpRange[0]);
        Assert.assertEquals(262481384271L, bpRange[1]);
        
    }
    
}
