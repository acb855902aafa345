/*
 * Drives the IPD algorithm implementations over real AstroObservations read from gbin files, and
 * asserts nothing, so each test passes when every call completes without throwing. The
 * @BeforeClass method loads the observations once and builds the shared bias, background and
 * saturation managers that every test reads. For each observation and each observed strip up to
 * AF2 whose gates are nominal, doTest and testSLC calibrate the samples, fill the ELSF solution
 * and observation keys, get a line or point spread sampler for a WindowModellerIPDSingle, and then
 * call reset, the setters and invoke on each algorithm in that order. doTest starts IPDImpl from a
 * centre-of-flux estimate, while testSLC starts it from the InitialIPDImpl estimate.
 */
package gaia.cu5.caltools.ipd.algoimpl.test;

import gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.manager.CcdSaturationLibManager;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.manager.BackgroundManager;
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
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.ipd.algo.IPD;
import gaia.cu5.caltools.ipd.algoimpl.CentreOfFluxIPDImpl;
import gaia.cu5.caltools.ipd.algoimpl.IPDImpl;
import gaia.cu5.caltools.ipd.algoimpl.InitialIPDImpl;
import gaia.cu5.caltools.ipd.algoimpl.MaxSampleIPDImpl;
import gaia.cu5.caltools.ipd.algoimpl.TukeyBiweightIPDImpl;
import gaia.cu5.caltools.ipd.dm.IpdInfo;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.ipd.util.IpdUtils;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSingle;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test methods to exercise the IPD Algorithms using real data
 */
public class IPDTest extends CalibrationToolsTestCase {

    /** Logger */
    protected static final Logger LOGGER = LoggerFactory.getLogger(IPDTest.class);

    /** Directory of the input data */
    private static String baseDataDirPath = "data/elsf/CalibratorData/";

    /** AstroObservations (.gbin file) */
    private static File aosGbin = new File(baseDataDirPath
            + "AstroObservation_37594800000000000_37594810000000000_671.gbin");
    /** BiasRecords (directory with .gbin files) */
    private static File biasRecsGbinDir = new File("data/elsf/gaia.cu1.mdb.cu3.id.dm.BiasRecordDt");
    /** ApBackgroundRecords (directory with .gbin files) */
    private static File apBkgRecsGbinDir =
            new File("data/elsf/gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt/CALIPD-4.2/");
    /** CrBackgroundLibrary (.gbin file) */
    private static File crLibsGbin = new File(
            "data/elsf/gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary/CALIPD-4.1/crl.01738.00000-99999.00000.gbin");
    /** CiAcProfileLibrary (.gbin file) */
    private static File ciLibsGbin = new File(
            "data/elsf/gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary/CALIPD-4.1/cil.01078.00000-99999.00000.gbin");
    /** EmpiricalLsfLibrary (.gbin file) */
    private static File elsfLibGbin = new File(
            "data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/elsf_ELSF-4.2.01740.00000-99999.00000.gbin");
    /** EmpiricalLsfLibrary (.gbin file) */
    private static File elsfSlcLibGbin = new File(
            "data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/elsf_DBVOR-65_with_slc_AF.04400.00000-99999.00000.gbin");
    /** EmpiricalLsfLibrary (.gbin file) */
    private static File elsfLibSubsetFullCovarGbin = new File(
            "data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/elsf_we_ELSF-4.2_FOV1_ROW1_SM1_AF1_AF2_WC12_WC0GATE12.01740.00000-99999.00000.gbin");
    /** CcdSaturationLibrary (.gbin file) */
    private static File satLibGbin = new File("data/sat/CcdSaturationLibrary_4599864069405540357.gbin");

    /** Actual input AstroObservations */
    private static List<AstroObservation> aos;
    /** Bias manager */
    private static BiasManager biasManager;
    /** Background manager */
    private static BackgroundManager bkgManager;
    /** Saturation library manager */
    private static CcdSaturationLibManager satLibManager;

    /**
     * Set up AstroObservation and library inputs
     * 
     * @throws GaiaException
     *             if parsing one of the input files fails
     */
    @BeforeClass
    public static void init() throws GaiaException {
        // Sets up the default CDB from the test base class before any reader or manager below is
        // created; everything built after this is static and shared by every test in the class.
        setUpTheDefaultCdb();

        // Read AstroObservations and libraries from previously generated .gbins
        aos = IOUtil.readGbin(aosGbin, AstroObservation.class);

        // Every gbin under the bias directory is read, and the combined records go into one
        // BiasManager, which later removes bias from the window samples and supplies the prescan
        // noise value.
        List<BiasRecordDt> brs = IOUtil.readGbins(biasRecsGbinDir, BiasRecordDt.class);
        biasManager = BiasFactory.getNewBiasManager(brs);

        // Background records are kept as a list and are only passed to the background manager,
        // together with the two library arrays built below.
        List<ApBackgroundRecordDt> apBkgRecs = IOUtil.readGbins(apBkgRecsGbinDir, ApBackgroundRecordDt.class);

        // The Cr background and CiAc profile libraries are stored in the fl data model and
        // converted to the idu types that CrbFactory takes, hence the fully qualified names for
        // classes that share a simple name.
        List<gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary> crLibs =
                FLDmUtil.convertFLToIDUCrLibs(IOUtil.readGbin(crLibsGbin,
                        gaia.cu1.mdb.cu3.fl.dm.CrBackgroundLibrary.class));
        List<gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary> ciLibs =
                FLDmUtil.convertFLToIDUInjLibs(IOUtil.readGbin(ciLibsGbin,
                        gaia.cu1.mdb.cu3.fl.dm.CiAcProfileLibrary.class));

        // toArray with a presized array gives the typed arrays that getNewBackgroundManager
        // expects for the libraries.
        gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary[] ciLibArr =
                ciLibs.toArray(new gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary[ciLibs.size()]);
        gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary[] crLibArr =
                crLibs.toArray(new gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary[crLibs.size()]);

        // The resulting manager combines the record backgrounds with both library sets and later
        // returns the sampleBackground array used by every IPD run.
        bkgManager = CrbFactory.getNewBackgroundManager(apBkgRecs, crLibArr, ciLibArr);

        // Saturation libraries are also converted from the fl to the idu type; in the shown code
        // the manager is used only for computeWinLinearityCorrection on each window.
        List<CcdSaturationLibrary> satLibs = IOUtil.readGbin(satLibGbin, CcdSaturationLibrary.class);
        satLibManager = new CcdSaturationLibManager(FLDmUtil.convertFLToIDUSatLibs(satLibs), 1);
    }

    /**
     * Runs doTest with local background fitting off, no trace logging and the standard ELSF
     * library.
     */
    @Test
    public void testNoLocalAtInfo() throws GaiaException {
        doTest(false, false, false);
    }

    @Test
    @Ignore
    public void testNoLocalAtTrace() throws GaiaException {
        doTest(false, true, false);
    }

    /**
     * Runs doTest with local background fitting on, at the default log level.
     */
    @Test
    public void testLocalAtInfo() throws GaiaException {
        doTest(true, false, false);
    }

    /**
     * Local background fitting with TRACE logging; skipped by JUnit like testNoLocalAtTrace.
     */
    @Test
    @Ignore
    public void testLocalAtTrace() throws GaiaException {
        doTest(true, true, false);
    }

    /**
     * Local background fitting plus full covariance, which makes doTest read the separate
     * full-covariance ELSF library and keep only ROW1, FOV1 transits.
     */
    @Test
    public void testLocalFullCovarAtInfo() throws GaiaException {
        doTest(true, false, true);
    }

    /**
     * Runs InitialIPDImpl and then IPDImpl with local background fitting forced on, after
     * switching WindowModellerIPDSingle to the SLC option through a system property and loading
     * the ELSF library named for SLC.
     */
    @Test
    public void testSLC() throws GaiaException {

        // The current setting is captured first so it can be written back at the end of the test.
        boolean origUseSlc = PropertyLoader
                .getPropertyAsBoolean("gaia.cu5.caltools.model.processor.WindowModellerIPDSingle.useElsfSlc");
        // Set before any WindowModellerIPDSingle is built in the loop below.
        System.setProperty("gaia.cu5.caltools.model.processor.WindowModellerIPDSingle.useElsfSlc",
                "true");

        List<EmpiricalLsfLibrary> elsfLibs = IOUtil.readGbin(elsfSlcLibGbin, EmpiricalLsfLibrary.class);
        for (EmpiricalLsfLibrary lib : elsfLibs) {
            // Each library's start time is overwritten with the value
            // TimeUtil.getApproxObmtNsFromRev returns for 1000, before the manager is built from
            // the list.
            lib.setStartTime(TimeUtil.getApproxObmtNsFromRev(1000));
        }

        ElsfManager elsfManager = ElsfFactory.getNewElsfManager(elsfLibs);

        // One instance of each algorithm is reused for every window, and reset is called before
        // each window's setters.
        IPD initIpd = new InitialIPDImpl();
        boolean fitLocalBackground = true;
        IPD ipd = new IPDImpl();
        LOGGER.info("Testing ML IPD " + ipd.getAlgorithmName() + " Version " + ipd.getAlgorithmVersion());

        ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
        ElsfObservationKey obsKey = new ElsfObservationKeyImpl();

        double waveNumber = 1d / 550;

        for (AstroObservation ao : aos) {

            // The AF1 OBMT of the transit is the single time used for the linearity correction,
            // the noise lookup, the centring offset and the PSF lookup on every strip of this
            // observation.
            long af1Obmt = TransitIdParser.getAf1Obmt(ao);

            // Row and FOV are parsed from the transit id and, together with strip, gate and window
            // class, select the ELSF solution.
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ao.getTransitId());
            FOV fov = TransitIdParser.getFovEnum(ao.getTransitId());

            // The decoded G magnitude feeds the expected source electron count set in the
            // observation key.
            double gMag = GMag.decodeGMagnitude(ao.getGMag());

            for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {

                // Any strip numbered above AF2 is skipped, so the loop only handles strips up to
                // and including AF2.
                if (ccdStrip.getCcdStripNumber() > CCD_STRIP.AF2.getCcdStripNumber()) {
                    continue;
                }

                // centralGate keys the solution and gives the integration time, while ccdGates
                // holds the gates used by the background and linearity steps.
                CCD_GATE centralGate = AstroObservationUtils.getCcdGate(ao, ccdStrip);
                // The window class is derived per strip from the G class, so it is recomputed for
                // every strip of the transit.
                byte winClass = ELSFUtil.convertSp1ClassToWinClass(ao.getGClass(), ccdStrip);
                short ac = AstroObservationUtils.getAcWinCoordAstrium(ao, ccdStrip);
                SwsInfo swsInfo = AstroObservationUtils.getSwsInfo(ao, ccdStrip);
                CCD_GATE[] ccdGates = AstroObservationUtils.getGates(ao, ccdStrip, swsInfo, null);

                // Windows whose gates differ from the hard-coded nominal gates for this strip and
                // window class are skipped before any samples are read.
                if (AstroObservationUtils.hasNonNominalGates(ao, ccdStrip,
                        AstroObservationUtils.getHardcodedNominalGates(ccdStrip, winClass))) {
                    continue;
                }

                // Sample information and gates go to the saturation manager for the window
                // linearity correction; this call comes before the samples are taken from the bias
                // manager.
                Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(ao, ccdStrip, swsInfo);
                satLibManager.computeWinLinearityCorrection(af1Obmt, fov, ccdGates, sampleInfo, swsInfo);

                // Bias-subtracted samples; their length sets the size of every mask array built
                // for this window.
                double[] electronSamples = biasManager.getWindowSamplesWithoutBias(ao, ccdStrip);
                double[] sampleBackground = bkgManager.getBackground(ao, ccdStrip, ccdGates);

                // Starts all false; in this test only SM windows get entries set to true.
                boolean[] sampleMask = new boolean[electronSamples.length];

                // For SM windows the sub-window rule is applied to a WindowSampleMask array that
                // starts all VALID, and every sample it marks as anything other than VALID is
                // copied into sampleMask as true.
                if (ccdStrip.isSm()) {
                    WindowSampleMask[] wsm = new WindowSampleMask[sampleMask.length];
                    Arrays.fill(wsm, WindowSampleMask.VALID);
                    IpdUtils.updateSMMaskForSubWindow(wsm, winClass);
                    for (int i = 0; i < wsm.length; i++) {
                        if (wsm[i] != WindowSampleMask.VALID) {
                            sampleMask[i] = true;
                        }
                    }
                }

                // The detection noise comes from the bias prescan manager for this row and strip
                // at the AF1 time and is later given to IPDImpl as its read-out noise.
                Device device = Device.of(ccdRow, ccdStrip);
                double ron = biasManager.getEncapsulatedBiasPrescanManager()
                        .getBiasPrescanMeasuredTotalDetectionNoise(device, af1Obmt);

                // solKey and obsKey are shared by all windows, and the fields set here are
                // overwritten for each window before the sampler lookup.
                solKey.setCcdRow(ccdRow);
                solKey.setCcdGate(centralGate);
                solKey.setCcdStrip(ccdStrip);
                solKey.setWinClass(winClass);
                solKey.setSolutionKeyFoV(fov);
                obsKey.setWinAcPos(ac);
                obsKey.setDistToLastCi(AstroObservationUtils.getDistToLastCi(ao, ccdStrip));
                // Expected source electrons are the flux times the central gate's integration time
                // in seconds; a flux of 1000 per second with a 2 s integration, for example, gives
                // 2000.
                obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(gMag) * centralGate.getIntegrationTimeAsSecs());
                // The wave number is fixed at 1/550, about 0.001818, for every window.
                obsKey.setWaveNumber(1d / 550);
                // AC rate and background in the key are fixed at 0 and 10 rather than taken from
                // the window.
                obsKey.setAcRate(0d);
                obsKey.setBackground(10d);
                // The source AC location is the centring offset for this FOV, row, strip and time.
                obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(fov, ccdRow, ccdStrip, af1Obmt));

                // Initialize the InitialIpdImpl
                initIpd.reset();
                initIpd.setDataValues(electronSamples);
                // In testSLC the initial estimator gets an all-true mask built by
                // ArrayUtil.fillArray, while IPDImpl later gets sampleMask.
                initIpd.setIpdMask(ArrayUtil.fillArray(electronSamples.length, true));
                initIpd.setSwsInfo(swsInfo);
                initIpd.setBackground(sampleBackground);
                initIpd.setFitLocalBackground(true);

                // Set up IPD impl
                ipd.reset();
                // Tolerances depend on the strip, on whether the window is 2D and on the
                // background-fitting flag, passed as true here to match
                // setFitLocalBackground(true).
                ipd.setAbsoluteTolerances(IpdUtils.getAbsoluteTolerances(ccdStrip, swsInfo.is2D(), true));
                ipd.setBackground(sampleBackground);
                ipd.setDataValues(electronSamples);

                // 1D windows use an along-scan line spread sampler and the rest use a point spread
                // sampler; in both branches the same modeller instance is given to both
                // algorithms.
                if (swsInfo.is1D()) {
                    // The along-scan lookup takes the whole observation, whereas getPSF below
                    // takes only the AF1 time.
                    ELSFSampler elsfSampler = elsfManager.getAlongScanLSF(solKey, obsKey, ao);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(elsfSampler, swsInfo, true);
                    ipd.setWinModeller(winModeller);
                    initIpd.setWinModeller(winModeller);
                } else {
                    EPSFSampler epsfSampler = elsfManager.getPSF(solKey, obsKey, af1Obmt);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(epsfSampler, swsInfo, true);
                    ipd.setWinModeller(winModeller);
                    initIpd.setWinModeller(winModeller);
                }

                // Setting the SubWindows for the SM.
                if (ccdStrip.isSm()) {
                    // Sub-window placement depends on the G class: class 0 or 1 gives an AL offset
                    // of 16 and a length of 8, and any higher class gives 8 and 4.
                    final int alOffset = ao.getGClass() <= 1 ? 16 : 8;
                    final int numAlSamplesSubWindow = ao.getGClass() <= 1 ? 8 : 4;
                    ipd.setSubWindowALOffset(alOffset);
                    ipd.setSubWindowALLength(numAlSamplesSubWindow);
                    initIpd.setSubWindowALOffset(alOffset);
                    initIpd.setSubWindowALLength(numAlSamplesSubWindow);
                }

                // Initialize the IpdImpl coordinates
                // Initial position = along scan position of the window
                if (swsInfo.is1D()) {
                    // initIpd gets a new modeller from a fresh sampler lookup with the same keys,
                    // replacing the one assigned above, and its sub-window settings are applied
                    // again below.
                    ELSFSampler elsfSampler = elsfManager.getAlongScanLSF(solKey, obsKey, ao);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(elsfSampler, swsInfo, true);
                    initIpd.setWinModeller(winModeller);
                } else {
                    EPSFSampler epsfSampler = elsfManager.getPSF(solKey, obsKey, af1Obmt);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(epsfSampler, swsInfo, true);
                    initIpd.setWinModeller(winModeller);
                }

                // Setting the SubWindows for the SM.
                if (ccdStrip.isSm()) {
                    final int alOffset = ao.getGClass() <= 1 ? 16 : 8;
                    final int numAlSamplesSubWindow = ao.getGClass() <= 1 ? 8 : 4;
                    initIpd.setSubWindowALOffset(alOffset);
                    initIpd.setSubWindowALLength(numAlSamplesSubWindow);
                }

                // Compute initial coordinates 
                initIpd.invoke();
                // The estimate from invoke becomes IPDImpl's starting point, so initIpd must be
                // invoked before getNewParamEstimates is read.
                double[] initParamEstimates = initIpd.getNewParamEstimates();

                // The remaining IPDImpl inputs are set once the initial estimate exists; the
                // iteration limit and the fractional error come from IpdUtils.
                ipd.setFitLocalBackground(true);
                ipd.setFracError(IpdUtils.getFracError());
                ipd.setInitialParamEstimates(initParamEstimates);
                ipd.setIpdMask(sampleMask);
                ipd.setMaxIter(IpdUtils.getMaxIter());
                ipd.setReadOutNoise(ron);
                ipd.setSwsInfo(swsInfo);
                // IPD info is recorded only when the FOV is the preceding telescope.
                ipd.setRecordIpdInfo(fov.isPrecedingTelescope());
                // In testSLC the fit result is not read back; the test relies on invoke
                // completing.
                ipd.invoke();
            }
        }

        // The value captured at the start is written back through PropertyLoader after the loop
        // ends.
        PropertyLoader.setProperty("gaia.cu5.caltools.model.processor.WindowModellerIPDSingle.useElsfSlc",
                Boolean.toString(origUseSlc));
    }

    /**
     * Runs the three simple estimators, InitialIPDImpl and IPDImpl on every eligible window;
     * fitLocalBackground is passed to every algorithm and modeller, traceLogging raises the IPD
     * logger for the duration, and fullCovar picks the ELSF library and limits the windows.
     */
    private static void doTest(boolean fitLocalBackground, boolean traceLogging, boolean fullCovar)
            throws GaiaException {

        // Trace logging is set only on the IPD logger and is put back to INFO at the end of the
        // method.
        if (traceLogging) {
            Configurator.setLevel("gaia.cu5.caltools.ipd.algo.IPD", Level.TRACE);
        }

        // Set whether full covariance system should be considered/evaluated or not
        System.setProperty("gaia.cu5.caltools.ipd.algoimpl.IPDImpl.includeCalibrationErrors",
                Boolean.toString(fullCovar));

        // With fullCovar the separate elsfLibSubsetFullCovarGbin library is read instead of the
        // standard one, and the loop below keeps only ROW1, FOV1 transits.
        List<EmpiricalLsfLibrary> elsfLibs = new LinkedList<>();
        if (fullCovar) {
            elsfLibs.addAll(IOUtil.readGbin(elsfLibSubsetFullCovarGbin, EmpiricalLsfLibrary.class));
        } else {
            elsfLibs.addAll(IOUtil.readGbin(elsfLibGbin, EmpiricalLsfLibrary.class));
        }

        ElsfManager elsfManager = ElsfFactory.getNewElsfManager(elsfLibs);

        // Five algorithm instances are created once and reused for all windows, and each is reset
        // before its inputs are set.
        IPD maxSamIpd = new MaxSampleIPDImpl();
        LOGGER.info(
                "Testing initial IPD " + maxSamIpd.getAlgorithmName() + " Version " + maxSamIpd.getAlgorithmVersion());

        IPD cofIpd = new CentreOfFluxIPDImpl();
        LOGGER.info("Testing initial IPD " + cofIpd.getAlgorithmName() + " Version " + cofIpd.getAlgorithmVersion());

        IPD tukeyIpd = new TukeyBiweightIPDImpl();
        LOGGER.info(
                "Testing Tukey biweight IPD " + tukeyIpd.getAlgorithmName() + " Version " + tukeyIpd.getAlgorithmVersion());

        IPD initIpd = new InitialIPDImpl();
        LOGGER.info("Testing initial IPD " + initIpd.getAlgorithmName() + " Version " + initIpd.getAlgorithmVersion());

        IPD ipd = new IPDImpl();
        LOGGER.info("Testing ML IPD " + ipd.getAlgorithmName() + " Version " + ipd.getAlgorithmVersion());

        ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
        ElsfObservationKey obsKey = new ElsfObservationKeyImpl();

        double waveNumber = 1d / 550;

        for (AstroObservation ao : aos) {

            long af1Obmt = TransitIdParser.getAf1Obmt(ao);

            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ao.getTransitId());
            FOV fov = TransitIdParser.getFovEnum(ao.getTransitId());

            double gMag = GMag.decodeGMagnitude(ao.getGMag());

            // Only test FULL ELSF with full covariance
            if (fullCovar && (ccdRow != CCD_ROW.ROW1 || fov != FOV.FOV1)) {
                continue;
            }

            for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {

                if (ccdStrip.getCcdStripNumber() > CCD_STRIP.AF2.getCcdStripNumber()) {
                    continue;
                }

                CCD_GATE centralGate = AstroObservationUtils.getCcdGate(ao, ccdStrip);
                byte winClass = ELSFUtil.convertSp1ClassToWinClass(ao.getGClass(), ccdStrip);
                short ac = AstroObservationUtils.getAcWinCoordAstrium(ao, ccdStrip);
                SwsInfo swsInfo = AstroObservationUtils.getSwsInfo(ao, ccdStrip);
                CCD_GATE[] ccdGates = AstroObservationUtils.getGates(ao, ccdStrip, swsInfo, null);

                if (AstroObservationUtils.hasNonNominalGates(ao, ccdStrip,
                        AstroObservationUtils.getHardcodedNominalGates(ccdStrip, winClass))
                        // Do not take backgrounds under non-12 gates into account. We don't have a full-covar LSF for those.
                        || (fullCovar && ccdStrip.isAf() && winClass == 0 && centralGate != CCD_GATE.GATE12)) {
                    continue;
                }

                Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(ao, ccdStrip, swsInfo);
                satLibManager.computeWinLinearityCorrection(af1Obmt, fov, ccdGates, sampleInfo, swsInfo);

                double[] electronSamples = biasManager.getWindowSamplesWithoutBias(ao, ccdStrip);
                double[] sampleBackground = bkgManager.getBackground(ao, ccdStrip, ccdGates);

                // Starts all false; an entry set to true excludes the sample, which is why the
                // empty-window case below sets every entry.
                boolean[] sampleMask = new boolean[electronSamples.length];

                // ---- Test edge cases ----------

                if (ao.getTransitId() == 24060672537531494L && ccdStrip.isSm()) {
                    // Negative background
                    sampleBackground[0] = -10;
                }

                // Together with the negative background set just above, these blocks change chosen
                // windows of two fixed transit ids so the algorithms receive degenerate inputs:
                // all-zero samples, a fully masked window and a masked first sample.
                if (ao.getTransitId() == 24060672537531494L && ccdStrip.isAf1()) {
                    // Low SNR
                    Arrays.fill(electronSamples, 0);
                }

                if (ao.getTransitId() == 24060672537531494L && ccdStrip == CCD_STRIP.AF2) {
                    // Empty window
                    Arrays.fill(sampleMask, true);
                }

                if (ao.getTransitId() == 24060678385211108L && ccdStrip == CCD_STRIP.AF2) {
                    // Single good sample
                    sampleMask[0] = true;
                }

                // -------------------------------

                if (ccdStrip.isSm()) {
                    // The SM sub-window mask is merged after the edge cases, so their masked
                    // entries stay true.
                    WindowSampleMask[] wsm = new WindowSampleMask[sampleMask.length];
                    Arrays.fill(wsm, WindowSampleMask.VALID);
                    IpdUtils.updateSMMaskForSubWindow(wsm, winClass);
                    for (int i = 0; i < wsm.length; i++) {
                        if (wsm[i] != WindowSampleMask.VALID) {
                            sampleMask[i] = true;
                        }
                    }

                    // The middle sample is masked on top of the sub-window mask; for a mask of
                    // length 12 that is index 6.
                    if (ao.getTransitId() == 24060678385211108L) {
                        // Masked sample
                        sampleMask[sampleMask.length / 2] = true;
                    }
                }

                Device device = Device.of(ccdRow, ccdStrip);
                // This noise value goes both to TukeyBiweightIPDImpl below and to IPDImpl.
                double ron = biasManager.getEncapsulatedBiasPrescanManager()
                        .getBiasPrescanMeasuredTotalDetectionNoise(device, af1Obmt);

                // ---- Run theSmall Sample Impl algorithms ----------

                // Run the MaxSampleIPDImpl
                maxSamIpd.reset();
                // Each simple estimator gets the same samples, mask, background and fitting flag,
                // and each is invoked before its estimates and errors are read.
                maxSamIpd.setDataValues(electronSamples);
                maxSamIpd.setIpdMask(sampleMask);
                maxSamIpd.setSwsInfo(swsInfo);
                maxSamIpd.setBackground(sampleBackground);
                maxSamIpd.setFitLocalBackground(fitLocalBackground);
                maxSamIpd.invoke();
                double[] maxSamEstimates = maxSamIpd.getNewParamEstimates();
                double[] maxSamErrorEstimates = maxSamIpd.getNewParamErrors();

                // Run the CentreOfFluxIPDImpl
                cofIpd.reset();
                cofIpd.setDataValues(electronSamples);
                cofIpd.setIpdMask(sampleMask);
                cofIpd.setSwsInfo(swsInfo);
                cofIpd.setBackground(sampleBackground);
                cofIpd.setFitLocalBackground(fitLocalBackground);
                cofIpd.invoke();
                // This centre-of-flux estimate is what IPDImpl later receives as its initial
                // parameters; it is read here, before cofIpd is reset and rerun further down.
                double[] initParamEstimates = cofIpd.getNewParamEstimates();
                double[] cofErrorEstimates = cofIpd.getNewParamErrors();

                // Run the TukeyBiweightIPDImpl
                tukeyIpd.reset();
                tukeyIpd.setDataValues(electronSamples);
                tukeyIpd.setIpdMask(sampleMask);
                tukeyIpd.setSwsInfo(swsInfo);
                // Of the three simple estimators, only the Tukey biweight one is given the
                // read-out noise in this first pass.
                tukeyIpd.setReadOutNoise(ron);
                tukeyIpd.setBackground(sampleBackground);
                tukeyIpd.setFitLocalBackground(fitLocalBackground);
                tukeyIpd.invoke();
                double[] tukeyEstimates = tukeyIpd.getNewParamEstimates();
                double[] tukeyErrorEstimates = tukeyIpd.getNewParamErrors();

                // -----------------------------------------------

                // Set up the ELSF solution and observation keys
                solKey.setCcdRow(ccdRow);
                // The keys are refilled per window as in testSLC, since the same instances serve
                // every strip.
                solKey.setCcdGate(centralGate);
                solKey.setCcdStrip(ccdStrip);
                solKey.setWinClass(winClass);
                solKey.setSolutionKeyFoV(fov);
                obsKey.setWinAcPos(ac);
                obsKey.setDistToLastCi(AstroObservationUtils.getDistToLastCi(ao, ccdStrip));
                obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(gMag) * centralGate.getIntegrationTimeAsSecs());
                obsKey.setWaveNumber(1d / 550);
                obsKey.setAcRate(0d);
                obsKey.setBackground(10d);
                obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(fov, ccdRow, ccdStrip, af1Obmt));

                // Set up IPD impl
                ipd.reset();
                // Here the tolerances follow the test's fitLocalBackground flag, whereas testSLC
                // passes true.
                ipd.setAbsoluteTolerances(IpdUtils.getAbsoluteTolerances(ccdStrip, swsInfo.is2D(), fitLocalBackground));
                ipd.setBackground(sampleBackground);
                ipd.setDataValues(electronSamples);

                // -----------------------------------------------

                // Initialize the InitialIpdImpl
                initIpd.reset();
                // This first initIpd run uses sampleMask and shares the modeller given to IPDImpl.
                initIpd.setDataValues(electronSamples);
                initIpd.setIpdMask(sampleMask);
                initIpd.setSwsInfo(swsInfo);
                initIpd.setBackground(sampleBackground);
                initIpd.setFitLocalBackground(fitLocalBackground);

                // The modeller is built with the test's fitLocalBackground flag, so it matches the
                // flag given to the algorithms.
                if (swsInfo.is1D()) {
                    ELSFSampler elsfSampler = elsfManager.getAlongScanLSF(solKey, obsKey, ao);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(elsfSampler, swsInfo, fitLocalBackground);
                    ipd.setWinModeller(winModeller);
                    initIpd.setWinModeller(winModeller);
                } else {
                    EPSFSampler epsfSampler = elsfManager.getPSF(solKey, obsKey, af1Obmt);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(epsfSampler, swsInfo, fitLocalBackground);
                    ipd.setWinModeller(winModeller);
                    initIpd.setWinModeller(winModeller);
                }

                // Setting the SubWindows for the SM.
                if (ccdStrip.isSm()) {
                    // Same G-class rule as in testSLC: class 0 or 1 gives 16 and 8, higher classes
                    // give 8 and 4.
                    final int alOffset = ao.getGClass() <= 1 ? 16 : 8;
                    final int numAlSamplesSubWindow = ao.getGClass() <= 1 ? 8 : 4;
                    ipd.setSubWindowALOffset(alOffset);
                    ipd.setSubWindowALLength(numAlSamplesSubWindow);
                    initIpd.setSubWindowALOffset(alOffset);
                    initIpd.setSubWindowALLength(numAlSamplesSubWindow);
                }

                // Initialize the IpdImpl coordinates

                // Initial position = along scan position of the window
                initIpd.invoke();

                // -----------------------------------------------

                // Initialize the InitialIpdImpl
                initIpd.reset();
                initIpd.setDataValues(electronSamples);
                // The second initIpd run differs from the first by taking an all-true mask from
                // ArrayUtil.fillArray and a modeller of its own from a new sampler lookup.
                initIpd.setIpdMask(ArrayUtil.fillArray(electronSamples.length, true));
                initIpd.setSwsInfo(swsInfo);
                initIpd.setBackground(sampleBackground);
                initIpd.setFitLocalBackground(fitLocalBackground);

                if (swsInfo.is1D()) {
                    ELSFSampler elsfSampler = elsfManager.getAlongScanLSF(solKey, obsKey, ao);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(elsfSampler, swsInfo, fitLocalBackground);
                    initIpd.setWinModeller(winModeller);
                } else {
                    EPSFSampler epsfSampler = elsfManager.getPSF(solKey, obsKey, af1Obmt);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(epsfSampler, swsInfo, fitLocalBackground);
                    initIpd.setWinModeller(winModeller);
                }

                // Setting the SubWindows for the SM.
                if (ccdStrip.isSm()) {
                    final int alOffset = ao.getGClass() <= 1 ? 16 : 8;
                    final int numAlSamplesSubWindow = ao.getGClass() <= 1 ? 8 : 4;
                    initIpd.setSubWindowALOffset(alOffset);
                    initIpd.setSubWindowALLength(numAlSamplesSubWindow);
                }

                // Compute initial coordinates 
                initIpd.invoke();

                // -----------------------------------------------

                // Initialize the InitialIpdImpl using the center of flux algorithm.
                cofIpd.reset();
                cofIpd.setDataValues(electronSamples);
                // cofIpd is rerun with an all-true mask and with a window modeller and sub-window
                // settings, which its first run above did not get.
                cofIpd.setIpdMask(ArrayUtil.fillArray(electronSamples.length, true));
                cofIpd.setSwsInfo(swsInfo);
                cofIpd.setBackground(sampleBackground);
                cofIpd.setFitLocalBackground(fitLocalBackground);

                if (swsInfo.is1D()) {
                    ELSFSampler elsfSampler = elsfManager.getAlongScanLSF(solKey, obsKey, ao);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(elsfSampler, swsInfo, fitLocalBackground);
                    cofIpd.setWinModeller(winModeller);
                } else {
                    EPSFSampler epsfSampler = elsfManager.getPSF(solKey, obsKey, af1Obmt);
                    WindowModellerIPDSingle winModeller =
                            new WindowModellerIPDSingle(epsfSampler, swsInfo, fitLocalBackground);
                    cofIpd.setWinModeller(winModeller);
                }

                // Setting the SubWindows for the SM.
                if (ccdStrip.isSm()) {
                    final int alOffset = ao.getGClass() <= 1 ? 16 : 8;
                    final int numAlSamplesSubWindow = ao.getGClass() <= 1 ? 8 : 4;
                    cofIpd.setSubWindowALOffset(alOffset);
                    cofIpd.setSubWindowALLength(numAlSamplesSubWindow);
                }

                // Compute initial coordinates 
                cofIpd.invoke();

                // -----------------------------------------------

                // Initialize the InitialIpdImpl using the Tukey biweight algorithm.
                tukeyIpd.reset();
                tukeyIpd.setDataValues(electronSamples);
                // tukeyIpd is rerun with an all-true mask and without setReadOutNoise being called
                // again after reset.
                tukeyIpd.setIpdMask(ArrayUtil.fillArray(electronSamples.length, true));
                tukeyIpd.setSwsInfo(swsInfo);
                tukeyIpd.setBackground(sampleBackground);
                tukeyIpd.setFitLocalBackground(fitLocalBackground);

                // Compute initial coordinates 
                tukeyIpd.invoke();

                // -----------------------------------------------
                //
                // **** READY TO DO THE ACTUAL MATH ******
                //
                // ----------------------------------------------

                ipd.setFitLocalBackground(fitLocalBackground);
                ipd.setFracError(IpdUtils.getFracError());
                // The starting point is the centre-of-flux estimate from the masked run, and
                // IPDImpl gets sampleMask, not the all-true mask used by the reruns.
                ipd.setInitialParamEstimates(initParamEstimates);
                ipd.setIpdMask(sampleMask);
                ipd.setMaxIter(IpdUtils.getMaxIter());
                ipd.setReadOutNoise(ron);
                ipd.setSwsInfo(swsInfo);
                /*
                 * TODO Use actual results of preceding CCD rows computations
                 */
                ipd.setRecordIpdInfo(fov.isPrecedingTelescope()); // Buffer IPD info for preceding CCD rows
                // invoke runs the fit with all inputs set above; the getters below are called only
                // after it returns.
                ipd.invoke();

                // Get All relevant inspection results from IPD Algorithm
                double ipdChi2 = ipd.getIpdChi2Proxy();
                // Degrees of freedom, mask and iteration count are read whatever the status turned
                // out to be.
                int ipdDoF = ipd.getIpdDoF();
                boolean[] ipdMask = ipd.getIpdMask();
                int ipdIter = ipd.getIterationCount();

                // Model, residuals, deviance, info and covariance are fetched only when the status
                // is SUCCESS.
                if (ipd.getIpdStatus() == IpdStatus.SUCCESS) {
                    double[] model = ipd.getModel();
                    double[] resid = ipd.getModelResiduals();
                    double ipdDeviance = ipd.getIpdDeviance();
                    IpdInfo ipdParamsInfo = ipd.getIpdInfo();
                    RealMatrix ipdCovariance = ipd.getIpdCovariance();
                }

                // The status is passed through IpdUtils.mapIpdStatus for every window, whatever
                // its value.
                IpdUtils.mapIpdStatus(ipd.getIpdStatus());
            }
        }

        if (traceLogging) {
            // Puts the IPD logger back to INFO after a trace run so later tests log at the normal
            // level.
            Configurator.setLevel("gaia.cu5.caltools.ipd.algo.IPD", Level.INFO);
        }
    }

}
