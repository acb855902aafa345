/*
 * Tests that bias managers can be built from data read from files, with complete inputs and with
 * one optional input missing, and checks the number mapping and mode flags of BiasMitigationType.
 * The constructor test reads bias records, AC shifts, object logs and non-uniformity libraries,
 * builds a manager three times through BiasFactory, and logs the mitigation type found for one
 * device and time. The remaining tests check, for each of the three mitigation types, its number
 * in both directions and the result of each of the four mode-support queries.
 */
package gaia.cu5.caltools.bias.manager.test;

import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for the bias manager builds.
 * 
 */
public final class BiasManagerConstructorTest extends CalibrationToolsTestCase {
    private static final Logger LOGGER = LoggerFactory.getLogger(BiasManagerConstructorTest.class);

    @Test
    public void testBiasManagerConstructor() throws GaiaException {
        // Preparation
        CalibrationToolsTestCase.setUpTheDefaultCdb();
        // The property is set before any manager is built, so the factory calls below read the
        // single-row value rather than whatever the loaded properties hold.
        PropertyLoader.setProperty(
            "gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory.singleRowMode",
            "true");

        List<BiasRecordDt> biasRecList = IOUtil.readGbin(
            new File("data/test/PEMNU/BiasManagerTest/bias.02048.00000-02058.00000.R5.gbin"),
            BiasRecordDt.class);

        List<AcShifts> acShifts = IOUtil.readGbin(
            new File("data/test/PEMNU/BiasManagerTest/as.02055.00000-02055.10800.R5.gbin"),
            AcShifts.class);
        List<ObjectLogAFXP> objectLogs = IOUtil.readGbin(
            new File("data/test/PEMNU/BiasManagerTest/ol.02055.03427-02055.09067.R5.gbin"),
            ObjectLogAFXP.class);
        List<BiasNUCalibrationLibrary> biasNuList = IOUtil.readGbin(
            new File("data/test/PEMNU/BiasManagerTest/nul.00300.00000-99999.00000.gbin"),
            BiasNUCalibrationLibrary.class);
        // The list is copied into two parallel arrays: the library and its start time share index
        // i, which is how the factory pairs each library with the time it applies from.
        BiasNUCalibrationLibrary[] biasNuLibs = new BiasNUCalibrationLibrary[biasNuList.size()];
        long[] biasNuApplicTimes = new long[biasNuLibs.length];
        for (int i = 0; i < biasNuLibs.length; i++) {
            biasNuLibs[i] = biasNuList.get(i);
            biasNuApplicTimes[i] = biasNuLibs[i].getObmtStartTime();
        }

        // Test
        Device dev = Device.of(CCD_ROW.ROW5, CCD_STRIP.AF2);
        long obmtTdi = 45168329953L;
        // This is the baseline run, with every input present; the other runs differ from it only
        // in the argument that is set to null.
        BiasManager biasManager = BiasFactory.getNewBiasManager(biasNuLibs, biasNuApplicTimes, biasRecList, objectLogs, acShifts, false);

        BiasMitigationType type = biasManager.getBiasMitigationType(dev, obmtTdi);
        // The type is only logged and never asserted, so each of the three runs passes as long as
        // building the manager and querying it throw no exception.
        LOGGER.info("Complete inputs: Type = " + type);

        // Object logs are passed as null, to check that the factory can still build a manager
        // without them.
        biasManager = BiasFactory.getNewBiasManager(biasNuLibs, biasNuApplicTimes, biasRecList, null, acShifts, false);
        type = biasManager.getBiasMitigationType(dev, obmtTdi);
        LOGGER.info("Null ObjLogs: Type = " + type);

        // AC shifts are passed as null this time, while the object logs are supplied again.
        biasManager = BiasFactory.getNewBiasManager(biasNuLibs, biasNuApplicTimes, biasRecList, objectLogs, null, false);
        type = biasManager.getBiasMitigationType(dev, obmtTdi);
        LOGGER.info("Null AcShifts: Type = " + type);
    }

    /**
     * The expected numbers run 1, 2, 3 in the order the types are listed here.
     */
    @Test
    public void testGetMitigationTypeNumber() {
        Assert.assertEquals(1, BiasMitigationType.PRESCAN.getMitigationTypeNumber());
        Assert.assertEquals(2, BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY.getMitigationTypeNumber());
        Assert.assertEquals(3, BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY.getMitigationTypeNumber());
    }

    /**
     * This is the inverse of the previous test: each number maps back to the same type.
     */
    @Test
    public void testGetMitigationType() {
        Assert.assertEquals(BiasMitigationType.PRESCAN, BiasMitigationType.getMitigationType(1));
        Assert.assertEquals(BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY, BiasMitigationType.getMitigationType(2));
        Assert.assertEquals(BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY, BiasMitigationType.getMitigationType(3));
    }

    /**
     * Both non-uniformity types report non-uniformity support; plain prescan does not.
     */
    @Test
    public void testModeSupportsPemNu() {
        Assert.assertEquals(false, BiasMitigationType.PRESCAN.modeSupportsPemNu());
        Assert.assertEquals(true, BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY.modeSupportsPemNu());
        Assert.assertEquals(true, BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY.modeSupportsPemNu());
    }

    /**
     * Partial and full support are exclusive: each non-uniformity type reports true for exactly
     * one of the two.
     */
    @Test
    public void testModeSupportsPartialPemNu() {
        Assert.assertEquals(false, BiasMitigationType.PRESCAN.modeSupportsPartialPemNu());
        Assert.assertEquals(true, BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY.modeSupportsPartialPemNu());
        Assert.assertEquals(false, BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY.modeSupportsPartialPemNu());
    }

    @Test
    public void testModeSupportsFullPemNu() {
        Assert.assertEquals(false, BiasMitigationType.PRESCAN.modeSupportsFullPemNu());
        Assert.assertEquals(false, BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY.modeSupportsFullPemNu());
        Assert.assertEquals(true, BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY.modeSupportsFullPemNu());
    }

    /**
     * For all three types the expected values match those of modeSupportsPemNu.
     */
    @Test
    public void testModeSupportsPreScanPemNu() {
        Assert.assertEquals(false, BiasMitigationType.PRESCAN.modeSupportsPreScanAndPemNu());
        Assert.assertEquals(true, BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY.modeSupportsPreScanAndPemNu());
        Assert.assertEquals(true, BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY.modeSupportsPreScanAndPemNu());
    }

}
