/*
 * Checks that BloomingMasker loads its data file from the path held in the property
 * gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath, and that it masks real observations
 * without error. Each test sets that property before constructing the masker, because construction
 * is where the file is read and where the expected GaiaRuntimeException is raised. The property is
 * process-wide state shared by all tests here. The nominal test reads observations from a gbin
 * file and, for each strip, builds the window, the sample layout and the mask that processSample
 * needs; it passes only if no call throws.
 */
package gaia.cu5.caltools.ccd.util.test;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.ccd.util.BloomingMasker;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloomingMaskerTest extends CalibrationToolsTestCase {
    
    protected static final Logger logger = LoggerFactory.getLogger(BloomingMaskerTest.class);
    
    @BeforeClass
    public static void init() {
        
        // Runs once before any test, so every test in the class sees the default CDB.
        CalibrationToolsTestCase.setUpTheDefaultCdb();
    }
    
    @AfterClass
    public static void restoreProp(){
        // Calls PropertyLoader.load() after the last test, so properties are loaded afresh rather
        // than left holding whichever dataFilePath override ran last.
        PropertyLoader.load();
    }
    
    @Test
    public void testNominal() throws GaiaException {
        PropertyLoader.setProperty("gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath",
            "data/blooming/BloomingLibrary.gbin");
        BloomingMasker masker = new BloomingMasker();
        String aoFilePath =
            "data/test/APB/gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation/REV_5477/AstroObservation_118303200000000000_118303260000000000_1302.gbin";
        List<AstroObservation> aos = IOUtil.readGbin(new File(aoFilePath), AstroObservation.class);
        for (AstroObservation ao : aos) {
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ao.getTransitId());
            for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {
                // The gClass check depends only on the observation, so an observation with gClass
                // above 1 is skipped for all of its strips, and only gClass 0 and 1 (or lower)
                // reach the masker.
                if (ao.getGClass() > 1) {
                    continue;
                }
                CCD_GATE ccdGate = AstroObservationUtils.getCcdGate(ao, ccdStrip);
                CcdLibSolutionKey key = new CcdLibSolutionKey(ccdRow, ccdStrip, ccdGate);
                SwsInfo swsInfo = SwsUtil.getSwsInfo(ao, ccdStrip);
                ObservationWindow obsWin = new ObservationWindow();
                obsWin.setStripSamples(ObsUtil.getStripSamples(ao, ccdStrip));
                // The sample counts from SwsInfo are narrowed to byte, so they keep their value
                // only up to 127.
                obsWin.setNumSwSamplesAL((byte) swsInfo.getAlSamples());
                obsWin.setNumSwSamplesAC((byte) swsInfo.getAcSamples());
                Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(ao,
                    ccdStrip, swsInfo);
                short[] sampleAcStarts = sampleInfo.getLeft();
                // Holds one mask entry per window sample, all VALID to start, so the array handed
                // to processSample begins with no sample flagged.
                WindowSampleMask[] bloomingMask = new WindowSampleMask[swsInfo.getTotalSamples()];
                Arrays.fill(bloomingMask, WindowSampleMask.VALID);
                // Pairs each sample index with its AC start from getSampleInformation, whose left
                // array must hold at least getTotalSamples entries; nothing is asserted, so the
                // test only checks that processing completes.
                for (int sampleIdx = 0; sampleIdx < swsInfo.getTotalSamples(); sampleIdx++) {
                    masker.processSample(key, sampleIdx, sampleAcStarts[sampleIdx], obsWin, bloomingMask);
                }
            }
        }
    }
    
    @Test(expected = GaiaRuntimeException.class)
    public void testInvalidBloomingDataFileOne() throws GaiaException {
        // Coverage files one to four must each make the constructor throw GaiaRuntimeException;
        // the test fails if construction succeeds.
        PropertyLoader.setProperty("gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath",
            "data/test/CCD/BLOOM/BloomingLibrary_TestCoverage1.gbin");
        new BloomingMasker();
    }
    @Test(expected = GaiaRuntimeException.class)
    public void testInvalidBloomingDataFileTwo() throws GaiaException {
        PropertyLoader.setProperty("gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath",
            "data/test/CCD/BLOOM/BloomingLibrary_TestCoverage2.gbin");
        new BloomingMasker();
    }
    @Test(expected = GaiaRuntimeException.class)
    public void testInvalidBloomingDataFileThree() throws GaiaException {
        PropertyLoader.setProperty("gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath",
            "data/test/CCD/BLOOM/BloomingLibrary_TestCoverage3.gbin");
        new BloomingMasker();
    }
    @Test(expected = GaiaRuntimeException.class)
    public void testInvalidBloomingDataFileFour() throws GaiaException {
        PropertyLoader.setProperty("gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath",
            "data/test/CCD/BLOOM/BloomingLibrary_TestCoverage4.gbin");
        new BloomingMasker();
    }
    
    @Test
    public void testSMBloomingDataFileFive() throws GaiaException {
        // Coverage files five and six must load, and these tests pass as long as the constructor
        // does not throw.
        PropertyLoader.setProperty("gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath",
            "data/test/CCD/BLOOM/BloomingLibrary_TestCoverage5.gbin");
        new BloomingMasker();
    }
    
    @Test
    public void testMultipleNeighbourBloomingDataFileSix() throws GaiaException {
        PropertyLoader.setProperty("gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath",
            "data/test/CCD/BLOOM/BloomingLibrary_TestCoverage6.gbin");
        new BloomingMasker();
    }
}
