package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.H01Correction;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.OptCorUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test case which covers the OptCorUtil functionality, using both
 * 1D and 2D OpticalCorrections.
 * 
 */

public class OptCorUtilTest extends CalibrationToolsTestCase {
    
    /** Logger object **/
    protected static final Logger LOGGER = LoggerFactory.getLogger(OptCorUtilTest.class.getCanonicalName());
    
    /** Path storing binary serializations of test OpticalCorrections */
    private static final String DATA_PATH = 
            "data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections/";

    /** Path storing binary serializations of test OpticalCorrectionsHH */
    private static final String OPTCORHH_DIR = 
            "data/elsf/gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH/";

    /** One serialization of a 2D OpticalCorrectionsHH object. */
    private static final File OPTCORHH_GBIN = new File(OPTCORHH_DIR
            + "OpticalCorrectionsHH_FOV2_ROW2_AF7_GATE12_WINCLASS0_GenShapelets_FullCovar.gbin");
    
    /** Serialization of the 1D OpticalCorrections object */
    private static final File OPT_CORS_1D_GBIN = new File(DATA_PATH
            + "OpticalCorrections_FOV2_ROW2_AF7_NOGATE_WINCLASS1_FullCovar.gbin");
    
    /**
     * Serialization of a 2D OpticalCorrections object obtained excluding
     * the dependence on TDI line cross talk.
     */
    private static final File OPT_CORS_2D_GBIN_EXC_TDILINE_DEP = new File(DATA_PATH
            + "OpticalCorrections_FOV2_ROW2_AF7_GATE12_WINCLASS0_GenShapelets_FullCovar_ExcTdiLineDep.gbin");
    
    /**
     * Serialization of a 2D OpticalCorrections object obtained including
     * the dependence on TDI line cross talk.
     */
    private static final File OPT_CORS_2D_GBIN_INC_TDILINE_DEP = new File(DATA_PATH
            + "OpticalCorrections_FOV2_ROW2_AF7_GATE12_WINCLASS0_GenShapelets_FullCovar_IncTdiLineDep.gbin");

    /**
     * Test the method to extract the H0 function and the method to create H01Correction
     * by loading up a few test OpticalCorrections and checking that all H01 corrections
     * created are valid.
     * 
     * @throws GaiaException if test data cannot be read
     */
    @Test
    public void testH0Methods() throws GaiaException {
        
        // read in test OpticalCorrections.
        List<OpticalCorrections> optCors = new LinkedList<>();
        // All three files are merged into one list, so the H0 extraction and H01 steps below run
        // on the 1D object as well as on both 2D ones.
        optCors.addAll(IOUtil.readGbin(OPT_CORS_1D_GBIN, OpticalCorrections.class));
        optCors.addAll(IOUtil.readGbin(OPT_CORS_2D_GBIN_EXC_TDILINE_DEP, OpticalCorrections.class));
        optCors.addAll(IOUtil.readGbin(OPT_CORS_2D_GBIN_INC_TDILINE_DEP, OpticalCorrections.class));
        
        // extract h0Function from each optCor to create corresponding optCorH0
        List<OpticalCorrections> optCorsH0 = new LinkedList<>();
        // The counts logged here and after each later step make it visible if one input yields
        // more or fewer outputs than expected.
        LOGGER.info("Loaded " + optCors.size() + " input OpticalCorrections");
        for (OpticalCorrections optCor : optCors) {
            // Each input gives exactly one H0-only OpticalCorrections, so optCorsH0 keeps the same
            // size and order as optCors.
            OpticalCorrections optCorH0 = OptCorUtil.extractH0Function(optCor);
            optCorsH0.add(optCorH0);
        }
        LOGGER.info("Extracted " + optCorsH0.size() + " OpticalCorrections containing only h0 calibrations");
         
        // then from each optCorH0 create a list of H01Correction.
        List<H01Correction> h01Corrections = new LinkedList<>();
        for (OpticalCorrections optCorH0 : optCorsH0) {
            // One OpticalCorrections can give several H01Correction objects, so the list is
            // flattened with addAll rather than add.
            h01Corrections.addAll(OptCorUtil.getH01Correction(optCorH0));
        }
        LOGGER.info("Created " + h01Corrections.size() + " H01Corrections");
        
        // ensure each h01 in the list is finite
        for (H01Correction h01Correction : h01Corrections) {
            // Only finiteness is checked: a NaN or infinite value in any correction fails the
            // test, but the values themselves are not compared against a reference.
            for (double h01 : h01Correction.getH01Correction()) {
                Assert.assertTrue(Double.isFinite(h01));
            }
        }
        
    }

    /**
     * Test the method to compute AL/AC achromatic shifts
     * from OpticalCorrections. Checks the validity of the points for which
     * the achromatic shifts were computed.
     * We check for 2D OpticalCorrections that suffer or not from
     * TDI line cross talk as well as for a 1D OpticalCorrections.
     * @throws GaiaException if test data cannot be read.
     */
    @Test
    public void testAlAcAchromaticConstraints() throws GaiaException {
        
        // get the two 2D optical correction objects containing a dependence
        // on and not on TDI line cross talk
        OpticalCorrections optCor2dExcTdi = IOUtil.readGbin(OPT_CORS_2D_GBIN_EXC_TDILINE_DEP,
                OpticalCorrections.class).get(0);
        // Only the first object of each file is used; any further records in the gbin are ignored
        // by this test.
        OpticalCorrections optCor2dIncTdi = IOUtil.readGbin(OPT_CORS_2D_GBIN_INC_TDILINE_DEP,
                OpticalCorrections.class).get(0);
        
        // get the 1D optical correction object
        OpticalCorrections optCor1d = IOUtil.readGbin(OPT_CORS_1D_GBIN,
                OpticalCorrections.class).get(0);
        
        // create a generic observation
        ElsfObservationKey obsKey = new ElsfObservationKeyImpl();
        // The key is filled field by field so that every input the shift computation may read is
        // set to a plausible value; the same key is reused for all three corrections.
        obsKey.setWinAcPos((short) 1000);
        obsKey.setWaveNumber(0.00138);
        obsKey.setAcRate(0);
        // An along-scan rate of TDI1_PER_SECOND with an across-scan rate of zero describes a
        // source moving at the nominal scan rate with no across-scan motion.
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
        obsKey.setDistToLastCi((short) 1000);
        // Source electrons are the G=15 flux times the NOGATE integration time, so the key
        // describes an ungated window on a G=15 source.
        obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15.)
                * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        // The across-scan location is the window centering offset for FOV2, ROW5, AF4 at
        // revolution 4500. It is a realistic value for that position, not the position the
        // corrections were fitted for.
        obsKey.setSrcAcLoc(
            WindowCenteringOffsetsUtil.getAcCenteringOffset(FOV.FOV2, CCD_ROW.ROW5, CCD_STRIP.AF4, 
                TimeUtil.getApproxObmtNsFromRev(4500.)));
        
        // A 2D correction yields two shifts, AL then AC. Both are required to be finite whether or
        // not the TDI line dependence was included.
        double[] alAcShifts = OptCorUtil.getAlAcAchromaticShifts(optCor2dExcTdi, obsKey);
        Assert.assertEquals(2, alAcShifts.length);
        Assert.assertTrue(Double.isFinite(alAcShifts[0]));
        Assert.assertTrue(Double.isFinite(alAcShifts[1]));
        
        alAcShifts = OptCorUtil.getAlAcAchromaticShifts(optCor2dIncTdi, obsKey);
        Assert.assertEquals(2, alAcShifts.length);
        Assert.assertTrue(Double.isFinite(alAcShifts[0]));
        Assert.assertTrue(Double.isFinite(alAcShifts[1]));
        
        // For the 1D correction only one shift is returned, so the expected length drops from 2 to
        // 1.
        alAcShifts = OptCorUtil.getAlAcAchromaticShifts(optCor1d, obsKey);
        Assert.assertEquals(1, alAcShifts.length);
        Assert.assertTrue(Double.isFinite(alAcShifts[0]));
        
    }

    /**
     * Test the method to eliminate the dependence on one data dimension
     * of a test OpticalCorrectionsHH object, for each dimension.
     * @throws GaiaException if test data cannot be read
     */
    @Test
    public void testEliminateDependence() throws GaiaException {
        
        // get the optical correction object
        OpticalCorrectionsHH optCorHh = IOUtil.readGbin(OPTCORHH_GBIN,
                OpticalCorrectionsHH.class).get(0);
        
        // get the dimensions upon which the corrections depends
        DimensionName[] dimNames = DimensionName.getDimensionNames(
                optCorHh.getComponentAmplitudeSolutions()[0].getDimensionNames());
        // Dimension names are taken from the first component only, which assumes every component
        // of the object shares the same dimensions.
        LOGGER.info("Eliminating DimensionNames: " + Arrays.toString(dimNames));
        
        // The same object is passed on every iteration. If eliminateDependence changes its
        // argument, later calls see an object already reduced in earlier dimensions. The test
        // passes as long as no exception is thrown.
        for (DimensionName dimName : dimNames) {
            OptCorUtil.eliminateDependence(optCorHh, dimName);
        }
        
    }

    /**
     * Test the method to obtain the IDU optical corrections from the
     * test OpticalCorrections.
     * @throws GaiaException if test data cannot be read
     */
    @Test
    public void testGetIduOpticalCorrections() throws GaiaException {
        
        // read in test OpticalCorrections for which to test the getter
        List<OpticalCorrections> optCors = new LinkedList<>();
        optCors.addAll(IOUtil.readGbin(OPT_CORS_1D_GBIN, OpticalCorrections.class));
        optCors.addAll(IOUtil.readGbin(OPT_CORS_2D_GBIN_EXC_TDILINE_DEP, OpticalCorrections.class));
        optCors.addAll(IOUtil.readGbin(OPT_CORS_2D_GBIN_INC_TDILINE_DEP, OpticalCorrections.class));
        
        // get IDU optical corrections
        for (OpticalCorrections optCor : optCors) {
            // The result is not inspected; the test only checks that each of the three inputs can
            // be converted without an exception.
            OptCorUtil.getIduOpticalCorrections(optCor);
        }

    }

}
