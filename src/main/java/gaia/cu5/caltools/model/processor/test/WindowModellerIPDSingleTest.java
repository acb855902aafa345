/*
 * Runs the single-source window modeller over every nominally gated window in strips up to AF2 of
 * a stored set of astrometric observations, once for each of six flag combinations. A class-level
 * setup reads the observations and an empirical LSF library from gbin files and builds one
 * ElsfManager that all tests share. For each window, doTest fills a solution key and an
 * observation key and asks the manager for a line or point spread sampler. It then configures a
 * WindowModellerIPDSingle, calls update, and reads back its parameter names, model, derivatives
 * and variance.
 */
package gaia.cu5.caltools.model.processor.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSingle;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowModellerIPDSingleTest extends CalibrationToolsTestCase {

    /**
     * The logger used.
     */
    protected static Logger logger = LoggerFactory.getLogger(WindowModellerIPDSingleTest.class);

    private static List<AstroObservation> aos;
    /**
     * Built from the loaded libraries in init; supplies the sampler for each window in doTest.
     */
    private static ElsfManager elsfManager;

    @BeforeClass
    public static void init() throws GaiaException {
        setUpTheDefaultCdb();

        // Set location of test data.
        String baseDataDirPath = "data/elsf/CalibratorData/";

        // Load AstroObservation
        aos = IOUtil.readGbin(new File(baseDataDirPath 
                + "AstroObservation_37594800000000000_37594810000000000_671.gbin"), AstroObservation.class);

        // Load Eslf library
        List<EmpiricalLsfLibrary> elsfLibs = IOUtil.readGbin(new File("data/elsf/"
                        + "gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary"
                        + "/elsf_ELSF-4.2.01740.00000-99999.00000.gbin"), EmpiricalLsfLibrary.class);

        // Prepare ELSF / EPSF
        elsfManager = ElsfFactory.getNewElsfManager(elsfLibs);
    }

    /**
     * Each test passes one combination of three flags to doTest: local-background fitting,
     * variance, and calibration errors. The two combinations without variance but with calibration
     * errors are not run.
     */
    @Test
    public void testNoLocalNoVarianceNoCalErrors() throws GaiaException {
        doTest(false,false,false);
    }

    @Test
    public void testNoLocalWithVarianceNoCalErrors() throws GaiaException {
        doTest(false,true,false);
    }

    @Test
    public void testNoLocalWithVarianceWithCalErrors() throws GaiaException {
        doTest(false,true,true);
    }

    @Test
    public void testWithLocalNoVarianceNoCalErrors() throws GaiaException {
        doTest(true,false,false);
    }

    @Test
    public void testWithLocalWithVarianceNoCalErrors() throws GaiaException {
        doTest(true,true,false);
    }

    @Test
    public void testWithLocalWithVarianceWithCalErrors() throws GaiaException {
        doTest(true,true,true);
    }

    private static void doTest(boolean fitLocalBackground, boolean withVariance, boolean includeCalibrationErrors) throws GaiaException {
        
        // Both keys are created once and reused for every window; each pass overwrites every field
        // set below, so no value carries over from the previous window.
        final ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
        final ElsfObservationKey obsKey = new ElsfObservationKeyImpl();
        // Fixed at 1/550, about 0.00182, and given to every observation key whatever the source.
        final double waveNumber = 1. / 550;

        for (AstroObservation ao : aos) {
            // Row, field of view, AF1 time and magnitude come from the transit and are shared by
            // all strips of this observation.
            long af1Obmt = TransitIdParser.getAf1Obmt(ao);
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ao.getTransitId());
            FOV fov = TransitIdParser.getFovEnum(ao.getTransitId());
            double gMag = GMag.decodeGMagnitude(ao.getGMag());

            for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {

                // Strips numbered above AF2 are skipped, so only strips up to and including AF2
                // are modelled.
                if (ccdStrip.getCcdStripNumber() > CCD_STRIP.AF2.getCcdStripNumber()) {
                    continue;
                }

                // SM gate or nominal AF gate
                CCD_GATE centralGate = AstroObservationUtils.getCcdGate(ao, ccdStrip);
                byte winClass = ELSFUtil.convertSp1ClassToWinClass(ao.getGClass(), ccdStrip);
                short ac = AstroObservationUtils.getAcWinCoordAstrium(ao, ccdStrip);

                SwsInfo swsInfo = AstroObservationUtils.getSwsInfo(ao, ccdStrip);

                // process only observations with nominal ccd gates
                if (AstroObservationUtils.hasNonNominalGates(ao, ccdStrip, AstroObservationUtils
                                .getHardcodedNominalGates(ccdStrip, winClass))) {
                    continue;
                }

                solKey.setCcdRow(ccdRow);
                solKey.setCcdGate(centralGate);
                solKey.setCcdStrip(ccdStrip);
                solKey.setWinClass(winClass);
                solKey.setSolutionKeyFoV(fov);

                obsKey.setWinAcPos(ac);
                obsKey.setDistToLastCi(AstroObservationUtils.getDistToLastCi(ao, ccdStrip));
                // Source electrons for the key are the G flux from the nominal zero point
                // multiplied by the integration time of the central gate.
                obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(gMag) * centralGate.getIntegrationTimeAsSecs());
                obsKey.setWaveNumber(waveNumber);
                obsKey.setAcRate(0.);
                obsKey.setBackground(10.);
                obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(fov, ccdRow, ccdStrip, af1Obmt));
                
                WindowModellerIPDSingle winModeller = null;

                // A 1D window gets an along-scan LSF sampler, looked up with the observation
                // itself, and only an AL location. Any other window gets a PSF sampler, looked up
                // with the AF1 time, and needs an AC location as well.
                if (swsInfo.is1D()) {
                    ELSFSampler elsfSampler = elsfManager.getAlongScanLSF(solKey, obsKey, ao);
                    winModeller = new WindowModellerIPDSingle(elsfSampler, swsInfo, fitLocalBackground);
                    winModeller.setALLocation(0.);
                    // The modeller's flux is fixed at 1000 electrons, independent of the
                    // magnitude-derived value placed in the observation key.
                    winModeller.setSrcElectrons(1000.);
                    winModeller.getELSFSampler();
                    
                } else {
                    EPSFSampler epsfSampler = elsfManager.getPSF(solKey, obsKey, af1Obmt);
                    winModeller = new WindowModellerIPDSingle(epsfSampler, swsInfo, fitLocalBackground);
                    winModeller.setALLocation(0.);
                    winModeller.setACLocation(0.);
                    winModeller.setSrcElectrons(1000.);
                    winModeller.getEPSFSampler();
                }

                   // New Java arrays hold zeros and false, so this gives a zero background with an
                   // all-false mask, one entry per window sample.
                   winModeller.setBackground(new double[swsInfo.getTotalSamples()], new boolean[swsInfo.getTotalSamples()]);

                // set subwindow if the CCD strip AF then the sub-windows are not set as it would not make a 
                // difference
                if (ccdStrip.isSm()) {
                    // For SM strips the sub-window depends on the G class. A class of 1 or below
                    // gives an AL offset of 16 and 8 samples; any higher class gives 8 and 4.
                    int alOffset = ao.getGClass() <= 1 ? 16 : 8;
                    int numAlSamplesSubWindow = ao.getGClass() <= 1 ? 8 : 4;
                    winModeller.setSubWindow(alOffset, numAlSamplesSubWindow);
                }

                // Computes the model with this run's variance and calibration-error flags; the
                // getters below read its results.
                winModeller.update(withVariance, includeCalibrationErrors);

                // Returned values are not compared with expected ones; the test fails only if one
                // of these calls throws.
                winModeller.getParameterNames();
                winModeller.getSampleModel();
                winModeller.getSampleModelDerivatives();
                winModeller.getSampleModelVariance();
            }
        }
    }
}
