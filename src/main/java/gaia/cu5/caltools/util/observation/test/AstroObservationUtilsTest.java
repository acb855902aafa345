/*
 * Runs AstroObservationUtils and BasicObservationUtils over AstroObservation records read from
 * GBIN test files, with the default CDB set up before each test. One test tallies how many
 * observations and strips each boolean helper flags and only logs that census. In that census the
 * nominal gate set for every AF strip is looked up in a ranged extended CDB manager covering the
 * file's time range. Other tests assert the non-nominal gate result for three known transits and
 * compare hard-coded nominal gate sets with expected EnumSets. The rest expect a GaiaException for
 * an unsupported strip and check that the basic helpers return SWS info and the stored reference
 * time.
 */
package gaia.cu5.caltools.util.observation.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.cdb.NominalGateKey;
import gaia.cu5.caltools.util.cdb.RangedExtendedCdbDataManager;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests for the AstroObservationUtils class.
 * 
 */
public class AstroObservationUtilsTest extends CalibrationToolsTestCase {

    protected Logger logger = LoggerFactory.getLogger(AstroObservationUtilsTest.class);
    
    /**
     * Reloaded from the file in setUp before every test; only testBooleanMethods reads it.
     */
    private List<AstroObservation> astroObservations;

    @Before
    public void setUp() throws GaiaException {

        setUpTheDefaultCdb();
        
        // read observation data from file
        File testData = new File("data/test/AstroObservations/"
            + "AstroObservation_37584000000000000_37584060000000000_18685.gbin");
        
        // The file name carries the same two bounds later given to RangedExtendedCdbDataManager,
        // so the CDB lookups cover the data being read.
        astroObservations = IOUtil.readGbin(testData, AstroObservation.class);
        
        logger.info("Loaded " + astroObservations.size() + " AstroObservations");
    }
    
    @Test
    public void testBooleanMethods() throws GaiaException {

        // The range bounds repeat the numbers in the file name loaded in setUp, so each nominal
        // gate lookup below falls inside the range the manager holds.
        RangedExtendedCdbDataManager extCdbManager = new RangedExtendedCdbDataManager(37584000000000000L,
                37584060000000000L);
        
        // Each slot counts hits for one helper, and the log lines at the end pair each slot with
        // its name. The denominators are objects for per-observation checks, afStrips for AF-only
        // checks and allStrips for checks run on every strip.
        int NUMMETH = 15;
        int[] counts = new int[NUMMETH];
        
        int objects = 0; // object count
        int afStrips = 0; // AF strip count
        int allStrips = 0; // all strips count
        
        for (AstroObservation ao : astroObservations) {

            // The strip list comes from ObsUtil, so each observation contributes only the strips
            // it was actually observed on to the AF and all-strip totals.
            List<CCD_STRIP> ccdStrips = ObsUtil.getObservedCcdStrips(ao);

            // These checks run once per observation, so their counts are reported out of objects,
            // not out of strips.
            counts[0] += AstroObservationUtils.hasIrregularShape(ao) ? 1 : 0;
            counts[2] += AstroObservationUtils.isCalibrationFaintStar(ao) ? 1 : 0;
            ++objects;

            for (CCD_STRIP ccdStrip : ccdStrips) {

                // AF strips
                if (ccdStrip.isAf()) {

                    // Only AF strips reach this block, so each count here is reported against
                    // afStrips.
                    counts[3] += AstroObservationUtils.hasCiInsideWindow(ao, ccdStrip) ? 1 : 0;
                    
                    counts[4] += AstroObservationUtils.hasAfComplexCi(ao, ccdStrip) ? 1 : 0;
                    
                    counts[5] += AstroObservationUtils.hasAfGateRelease(ao, ccdStrip) ? 1 : 0;
                    
                    counts[6] += AstroObservationUtils.hasAfMultipleGate(ao, ccdStrip) ? 1 : 0;
                    
                    // The key combines the row and FOV from the transit ID with this strip and the
                    // window class converted from gClass for this strip. The lookup uses the
                    // observation's AF1 OBMT, so the nominal set can differ by strip, window class
                    // and time.
                    NominalGateKey nominalGateKey = new NominalGateKey();
                    nominalGateKey.setCcdRow(TransitIdParser.getCcdRowEnum(ao.getTransitId()));
                    nominalGateKey.setCcdStrip(ccdStrip);
                    nominalGateKey.setFoV(TransitIdParser.getFovEnum(ao.getTransitId()));
                    nominalGateKey.setWinClass(
                            ELSFUtil.convertSp1ClassToWinClass(ao.getGClass(), ccdStrip));
                    Set<CCD_GATE> nominalGates = extCdbManager.getNominalGates(nominalGateKey,
                            TransitIdParser.getAf1Obmt(ao));
                    
                    // This overload takes the gate set looked up just above, whereas
                    // testNonNominalGateMethods uses the overload that takes the CDB manager and
                    // does its own lookup.
                    counts[7] += AstroObservationUtils.hasNonNominalGates(ao, ccdStrip, nominalGates) 
                            ? 1
                            : 0;

                    counts[8] += AstroObservationUtils.isGated(ao, ccdStrip) ? 1 : 0;

                    counts[9] += AstroObservationUtils.isAfAocsUpdateAffected(ao, ccdStrip) ? 1
                            : 0;

                    int maxAcTime = 2000;

                    // The result is discarded; the call only has to complete for each AF strip
                    // with an AC time limit of 2000.
                    AstroObservationUtils.getSimpleDistToLastCi(ao, ccdStrip, maxAcTime);
                    ++afStrips;
                }

                // AF, BAM or SM strips
                counts[10] += AstroObservationUtils.hasAocsUpdate(ao, ccdStrip) ? 1 : 0;
                
                // These checks also apply to SM and BAM strips, so they count against allStrips.
                counts[11] += AstroObservationUtils.hasMissingSamples(ao, ccdStrip) ? 1 : 0;
                
                counts[12] += AstroObservationUtils.isWindowAtCcdEdge(ao, ccdStrip) ? 1 : 0;

                counts[13] += AstroObservationUtils.isMissingWindow(ao, ccdStrip) ? 1 : 0;
                
                counts[14] += AstroObservationUtils.isWideWindow(ao, ccdStrip) ? 1 : 0;

                ++allStrips;
            }
        }

        // Nothing is asserted; the test fails only if a helper or lookup throws, and the census is
        // just logged for inspection.
        logger.info("AstroObservationUtils census:");
        logger.info(" hasIrregularShape      = " + counts[0] + " / " + objects);
        logger.info(" isCalibrationFaintStar = " + counts[2] + " / " + objects);
        logger.info(" hasCiInsideWindow      = " + counts[3] + " / " + afStrips);
        logger.info(" hasAfComplexCi         = " + counts[4] + " / " + afStrips);
        logger.info(" hasAfGateRelease       = " + counts[5] + " / " + afStrips);
        logger.info(" hasAfMultipleGate      = " + counts[6] + " / " + afStrips);
        logger.info(" hasAfNonNominalGate    = " + counts[7] + " / " + afStrips);
        logger.info(" isGated                = " + counts[8] + " / " + afStrips);
        logger.info(" isAfAocsUpdateAffected = " + counts[9] + " / " + afStrips);
        logger.info(" hasAocsUpdate          = " + counts[10] + " / " + allStrips);
        logger.info(" hasMissingSamples      = " + counts[11] + " / " + allStrips);
        logger.info(" isWindowAtCcdEdge      = " + counts[12] + " / " + allStrips);
        logger.info(" isMissingWindow        = " + counts[13] + " / " + allStrips);
        logger.info(" isWideWindow           = " + counts[14] + " / " + allStrips);
    }

    @Test
    public void testNonNominalGateMethods() throws GaiaException {

        List<AstroObservation> aos = IOUtil
                .readGbin(new File("data/test/CCD/AO/"
                        + "AstroObservation_15120000000000000_15120060000000000_3461.gbin"), AstroObservation.class);

        // The range bounds match the numbers in this file's name, so the manager covers every
        // observation read from it.
        RangedExtendedCdbDataManager extCdb = new RangedExtendedCdbDataManager(15120000000000000L, 15120060000000000L);

        for (AstroObservation ao : aos) {
            
            // The SM strip depends on the FOV decoded from the transit ID, so the SM check runs on
            // the strip the observation actually used.
            CCD_STRIP smStrip = TransitIdParser.getFovEnum(ao.getTransitId()).getSmCcdStrip();
            boolean smNonNom = AstroObservationUtils.hasNonNominalGates(ao, smStrip, extCdb);
            boolean afNonNom = AstroObservationUtils.hasNonNominalGates(ao, CCD_STRIP.AF1, extCdb);
            
            long transitId = ao.getTransitId();
            // transit #1 has no non nominal gates
            if (transitId == 9676800056422718L) {
                Assert.assertFalse(smNonNom);
                Assert.assertFalse(afNonNom);
            }
            
            // transit #2 has non nominal gates on AF
            if (transitId == 9676800112332992L) {
                Assert.assertFalse(smNonNom);
                Assert.assertTrue(afNonNom);
            }
            
            // transit #3 has non nominal gates on AF
            if (transitId == 9676800109188405L) {
                Assert.assertFalse(smNonNom);
                Assert.assertTrue(afNonNom);
            }
        }
    }
    
    @Test
    public void testHardcodedNominalGateMethod() throws GaiaException {
        
        // EnumSet.equals compares contents, so the order of the add calls does not matter. Window
        // class 0 on SM1 expects only GATE12, window class 0 on AF1 expects NOGATE plus seven
        // gates, and window class 1 on AF1 expects only NOGATE.
        Set<CCD_GATE> nominalSMGates = EnumSet.noneOf(CCD_GATE.class);
        nominalSMGates.add(CCD_GATE.GATE12);
        Set<CCD_GATE> nominalAFWinClass0Gates = EnumSet.noneOf(CCD_GATE.class);
        nominalAFWinClass0Gates.add(CCD_GATE.NOGATE);
        nominalAFWinClass0Gates.add(CCD_GATE.GATE4);
        nominalAFWinClass0Gates.add(CCD_GATE.GATE7);
        nominalAFWinClass0Gates.add(CCD_GATE.GATE8);
        nominalAFWinClass0Gates.add(CCD_GATE.GATE9);
        nominalAFWinClass0Gates.add(CCD_GATE.GATE10);
        nominalAFWinClass0Gates.add(CCD_GATE.GATE11);
        nominalAFWinClass0Gates.add(CCD_GATE.GATE12);
        Set<CCD_GATE> nominalAFWinClass12Gates = EnumSet.noneOf(CCD_GATE.class);
        nominalAFWinClass12Gates.add(CCD_GATE.NOGATE);

        Assert.assertTrue(AstroObservationUtils
                .getHardcodedNominalGates(CCD_STRIP.SM1, (byte) 0).equals(nominalSMGates));
        Assert.assertTrue(AstroObservationUtils
                .getHardcodedNominalGates(CCD_STRIP.AF1, (byte) 0).equals(nominalAFWinClass0Gates));
        Assert.assertTrue(AstroObservationUtils
                .getHardcodedNominalGates(CCD_STRIP.AF1, (byte) 1).equals(nominalAFWinClass12Gates));
    }
    
    @Test(expected=GaiaException.class)
    public void testHardcodedNominalGateMethodUnsupportedStrip() throws GaiaException {
        // BP is outside the strips the hard-coded table supports, so the test passes only when
        // GaiaException is thrown.
        AstroObservationUtils.getHardcodedNominalGates(CCD_STRIP.BP, (byte) 0);
    }

    
    @Test
    public void testBasicObservationUtilsMethods() throws GaiaException {

        List<AstroObservation> aos = IOUtil
                .readGbin(new File("data/test/CCD/AO/"
                        + "AstroObservation_15120000000000000_15120060000000000_3461.gbin"), AstroObservation.class);

        for (AstroObservation ao : aos) {
            // Each observation from the file must yield non-null SWS info for AF1 and a reference
            // time equal to the stored field.
            Assert.assertNotNull(BasicObservationUtils.getSwsInfo(ao, CCD_STRIP.AF1));
            Assert.assertEquals(ao.getResRefTime(), BasicObservationUtils.getResRefTime(ao));
        }
    }
}
