/*
 * Exercises the modeller that combines several single-source window models, using the same stored
 * observations and LSF library as the single-source test. For each nominally gated window in
 * strips up to AF2, doTest builds two WindowModellerIPDSingle instances from identical keys. It
 * wraps them in a MultiSrcWindowDerivsModellerIPD and hands that, with relative AL, AC and flux
 * values, to a WindowModellerIPDSystem. The system is then given its own location, flux and zero
 * background, and updated without variance or calibration errors. Finally its parameter names,
 * model, derivatives and variance are read back.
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
import gaia.cu5.caltools.model.processor.MultiSrcWindowDerivsModellerIPD;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSingle;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSystem;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowModellerIPDSystemTest extends CalibrationToolsTestCase {

    /**
     * The logger used.
     */
    protected static Logger logger = LoggerFactory.getLogger(WindowModellerIPDSystemTest.class);
    
    private static List<AstroObservation> aos;
    /**
     * Built from the loaded libraries in init; both source modellers of every window get their
     * samplers from it.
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
     * The only test: local background fitted, no variance, no calibration errors.
     */
    @Test
    public void test() throws GaiaException {
        doTest(true,false,false);
    }
    

    /**
     * the system of IPDs amounts to two sources with the same spectrum therefore has the same number of samples as an IPD for a
     * single source
     */
    private static void doTest(boolean fitLocalBackground, boolean withVariance, boolean includeCalibrationErrors) throws GaiaException {
        
        // Both keys are created once and reused for every window; each pass overwrites every field
        // set below, so no value carries over from the previous window.
        final ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
        final ElsfObservationKey obsKey = new ElsfObservationKeyImpl();
        // Fixed at 1/550, about 0.00182, and given to every observation key whatever the source.
        final double waveNumber = 1. / 550;

        for (AstroObservation ao : aos) {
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
                
                // Both start as null and are assigned in whichever branch below matches the
                // window's dimensionality.
                WindowModellerIPDSingle winModellerOne = null;
                WindowModellerIPDSingle winModellerTwo = null;

                // Each source gets its own sampler lookup with the same keys, so both model the
                // same LSF or PSF. Each is placed at location zero with 1000 electrons and a zero
                // background, with an all-false mask, sized to the window's sample count.
                if (swsInfo.is1D()) {
                    ELSFSampler elsfSamplerOne = elsfManager.getAlongScanLSF(solKey, obsKey, ao);
                    winModellerOne = new WindowModellerIPDSingle(elsfSamplerOne, swsInfo, fitLocalBackground);
                    winModellerOne.setALLocation(0.);
                    winModellerOne.setSrcElectrons(1000.);
                    winModellerOne.setBackground(new double[swsInfo.getTotalSamples()], new boolean[swsInfo.getTotalSamples()]);
                    
                    // The lookup uses exactly the same solution key, observation key and
                    // observation as the first source.
                    ELSFSampler elsfSamplerTwo = elsfManager.getAlongScanLSF(solKey, obsKey, ao);
                    winModellerTwo = new WindowModellerIPDSingle(elsfSamplerTwo, swsInfo, fitLocalBackground);
                    winModellerTwo.setALLocation(0.);
                    winModellerTwo.setSrcElectrons(1000.);
                    winModellerTwo.setBackground(new double[swsInfo.getTotalSamples()], new boolean[swsInfo.getTotalSamples()]);
                    
                } else {
                    // Any window that is not 1D gets PSF samplers looked up with the AF1 time. It
                    // also fixes the AC location of each source at zero.
                    EPSFSampler epsfSamplerOne = elsfManager.getPSF(solKey, obsKey, af1Obmt);
                    winModellerOne = new WindowModellerIPDSingle(epsfSamplerOne, swsInfo, fitLocalBackground);
                    winModellerOne.setALLocation(0.);
                    winModellerOne.setACLocation(0.);
                    winModellerOne.setSrcElectrons(1000.);
                    winModellerOne.setBackground(new double[swsInfo.getTotalSamples()], new boolean[swsInfo.getTotalSamples()]);
                    
                    EPSFSampler epsfSamplerTwo = elsfManager.getPSF(solKey, obsKey, af1Obmt);
                    winModellerTwo = new WindowModellerIPDSingle(epsfSamplerTwo, swsInfo, fitLocalBackground);
                    winModellerTwo.setALLocation(0.);
                    winModellerTwo.setACLocation(0.);
                    winModellerTwo.setSrcElectrons(1000.);
                    winModellerTwo.setBackground(new double[swsInfo.getTotalSamples()], new boolean[swsInfo.getTotalSamples()]);
                }

                // Array order decides which modeller is first and which is second in the
                // multi-source modeller.
                WindowModellerIPDSingle[] srcWinModellers = new WindowModellerIPDSingle[]{winModellerOne, winModellerTwo};
                
                // Each relative array holds a single value: AL 3, AC 1 and flux 0.5. Two source
                // modellers are passed alongside them.
                float[] relAlLocs = {3};
                float[] relAcLocs = {1};
                float[] relFluxes = {0.5f};
                
                // Combines the two sources over the same window with the same background-fitting
                // flag. Its parameter names are requested before the system wraps it.
                MultiSrcWindowDerivsModellerIPD multiSrcWinModeller = 
                    new MultiSrcWindowDerivsModellerIPD(srcWinModellers, swsInfo, fitLocalBackground);
                multiSrcWinModeller.getParameterNames();
              
                WindowModellerIPDSystem systemIPD = new WindowModellerIPDSystem(multiSrcWinModeller, relAlLocs, relAcLocs, relFluxes);
     
                // set subwindow if the CCD strip AF then the sub-windows are not set as it would not make a 
                // difference
                if (ccdStrip.isSm()) {
                        // For SM strips the sub-window depends on the G class: a class of 1 or
                        // below gives an AL offset of 16 and 8 samples; any higher class gives 8
                        // and 4. It is set on the system, not on the individual source modellers.
                        int alOffset = ao.getGClass() <= 1 ? 16 : 8;
                        int numAlSamplesSubWindow = ao.getGClass() <= 1 ? 8 : 4;
                        systemIPD.setSubWindow(alOffset, numAlSamplesSubWindow);
                }

               // A zero background with an all-false mask is set on the multi-source modeller here
               // and again on the system below. Each is sized to the window's total sample count.
               multiSrcWinModeller.setBackground(new double[swsInfo.getTotalSamples()], new boolean[swsInfo.getTotalSamples()]);

                // System parameters differ from the sources' zeros: AL is -0.2, and AC is 0.5 only
                // for 2D windows. No AC location is set anywhere in this method for 1D windows.
                systemIPD.setALLocation(-0.200);
                if (swsInfo.is2D()) {
                    systemIPD.setACLocation(0.500);
                }
                // System flux is 750 electrons, against 1000 for each source modeller.
                systemIPD.setSrcElectrons(750.);
                systemIPD.setBackground(new double[swsInfo.getTotalSamples()], new boolean[swsInfo.getTotalSamples()]);

                systemIPD.update(false, false);

                // Returned values are not compared with expected ones; the test fails only if one
                // of these calls throws.
                systemIPD.getParameterNames();
                systemIPD.getSampleModel();
                systemIPD.getSampleModelDerivatives();
                systemIPD.getSampleModelVariance();
            }
        }
    }
}
