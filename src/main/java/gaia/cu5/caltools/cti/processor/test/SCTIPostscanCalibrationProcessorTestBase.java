/*
 * Shared driver for the processor tests. setUp loads the default CDB and records whether the utds
 * directory exists. process then feeds the gbin file of each non-SM device found in a directory
 * into one shared processor, in parallel, and asserts the auto-qualification status of the
 * library. Subclasses choose the directory and the expected status.
 */
package gaia.cu5.caltools.cti.processor.test;

import gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dm.SifPemObservation;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.cti.processor.SCTIPostscanCalibrationProcessor;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;

import org.junit.Assert;
import org.junit.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCTIPostscanCalibrationProcessorTestBase extends CalibrationToolsTestCase {

    protected static final Logger logger = LoggerFactory.getLogger(SCTIPostscanCalibrationProcessorTestBase.class.getCanonicalName());

    protected static final String PATH_STR = "gaia.cu5.caltools.cti.processor.test.SCTIPostscanCalibrationProcessorTest/014/gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dm.SifPemObservation";

    protected static String testDataDirPath = "utds/" + PATH_STR; 

    /**
     * Set in setUp; subclasses check it to skip work when the full data set has not been synced.
     */
    protected boolean testDataPresent;

    @Before
    public void setUp() throws GaiaException {
        CalibrationToolsTestCase.setUpTheDefaultCdb();

        testDataPresent = new File(testDataDirPath).exists();
    }

    protected void process(final String dataDirPath, ODCQualificationStatus expectedQual) throws GaiaException {

        final SCTIPostscanCalibrationProcessor processor = new SCTIPostscanCalibrationProcessor(32068337228865404L);

        ForkJoinPool poolS = ForkJoinPool.commonPool();

        try {
            // The parallel stream is started from a task in the common pool, and get() blocks
            // until it finishes, so the library is read only after every device has been handled.
            poolS.submit(() -> {
                LibraryUtil.getSmAfXpDevices().parallelStream().forEach(dev -> {
                    try {
                        processDev(processor, dev, dataDirPath);
                    } catch (GaiaException e1) {
                        // A failing device is logged rather than rethrown, so the other devices
                        // still run and only the final assertion decides the result.
                        logger.error("Unable to process " + dev.getCcdRow() + " " + dev.getCcdStrip().getLeftName(), e1);
                    }
                });
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Unable to process devices.", e);
        }

        SerialCdmParameterLibrary lib = processor.getLibrary();

        Assert.assertEquals(expectedQual, lib.getAutoQualificationStatus());
    }
    
    private static void processDev(SCTIPostscanCalibrationProcessor processor, Device dev, final String dataDirPath) throws GaiaException {
        CCD_ROW ccdRow = dev.getCcdRow();
        CCD_STRIP ccdStrip = dev.getCcdStrip();

        // SM strips are skipped even though the device list includes them.
        if (ccdStrip.isSm()) {
            return;
        }

        // The file name joins the row and the strip's left name, and a device with no such file is
        // silently skipped.
        String devFilePath = dataDirPath + File.separator + "SifPemObservation_" + ccdRow + "_"
                + ccdStrip.getLeftName() + ".gbin";

        if (!new File(devFilePath).exists()) {
            return;
        }

        logger.info("Processing " + ccdRow + " " + ccdStrip.getLeftName());

        List<SifPemObservation> spos = IOUtil.readGbin(new File(devFilePath), SifPemObservation.class);

        // Called concurrently from several threads on the same processor.
        processor.processDevice(ccdRow, ccdStrip, spos);
    }
}
