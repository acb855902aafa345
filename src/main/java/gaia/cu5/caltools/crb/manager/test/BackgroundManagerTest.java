/*
 * Exercises the BackgroundManager that CrbFactory builds from AP background records,
 * charge-release (CR) background libraries and CI AC profile libraries. Shared static fixtures are
 * built once before any test: AP records with a constant background of 1.0 over 0 to 1000 TDI, a
 * CR library read from a gbin with its LUT and gradient zeroed, and a CI library of NO_CI_DEFAULT
 * records with zero injection level. testMantis31837Fixes builds its own manager with a CR LUT of
 * 0.1 and checks each modelled sample against a closed-form value. Apart from the status ranking,
 * the other tests only assert non-null objects or that their calls throw nothing.
 */
package gaia.cu5.caltools.crb.manager.test;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.PhotoObservationImpl;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CiAcProfileLibraryImpl;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.manager.BackgroundManager;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordDefaultUtils;
import gaia.cu5.caltools.crb.util.recordutils.CiProfileRecordDefaultUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundManagerTest extends CalibrationToolsTestCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackgroundManagerTest.class);

    /**
     * Validity range, in nanoseconds, of the default AP and CI records; testManagerGetRaw also
     * steps its query time through it.
     */
    private static final Range<Long> range = Range.between(0L * TimeUtil.TDI_TO_NANOSEC, 1000L * TimeUtil.TDI_TO_NANOSEC);
    /**
     * With the range above, the loop in testManagerGetRaw visits 10 times (0, 100, ..., 900 TDI),
     * because the maximum is excluded.
     */
    private static final long rangeStep = 100L * TimeUtil.TDI_TO_NANOSEC;
    /**
     * Background value given to every default AP record, so the AP part of the model is the same
     * on every device.
     */
    private static final double constantBkgElectrons = 1.0;
    /**
     * Shared by all tests. Tests that need a changed CR library build a fresh one instead of
     * editing crLibrary, so test order does not matter.
     */
    private static Collection<ApBackgroundRecordDt> apRecs;
    private static CiAcProfileLibrary[] ciLibrary;
    private static CrBackgroundLibrary[] crLibrary;

    /**
     * Value written into every CR LUT entry in testMantis31837Fixes. The expected values there use
     * it as the charge-release rate added to the AP background of 1.0.
     */
    private static float CONSTANT_CR_ELECTRONS = 0.1f;

    @BeforeClass
    public static void setUpReadOnlyTestData() throws GaiaException, GaiaDataAccessException {
        // The three fixtures are built before the default CDB is set up.
        apRecs = getDefaultApRecords();
        ciLibrary = getDefaultCiProfileLibrary();
        crLibrary = getDefaultCrBackgroundLibrary();

        // initialise the default CDB
        CalibrationToolsTestCase.setUpTheDefaultCdb();
    }

    /**
     * Checks the modelled background of the AstroObservations and PhotoObservations of the Mantis 31837 test data
     * against a constant expected background plus constant charge release.
     */
    @Test
    public void testMantis31837Fixes() throws GaiaException, IOException {

        // Covers every non-negative OBMT, so these AP records apply whatever the time of the
        // observations read below.
        Range<Long> allTime = Range.between(0L, Long.MAX_VALUE);
        List<ApBackgroundRecordDt> apbs = new ArrayList<ApBackgroundRecordDt>();
        // Same CR file the default fixture uses, read again here so the shared crLibrary keeps its
        // zeroed LUT.
        CrBackgroundLibrary crLib = FLDmUtil.convertFLToIDUCrLibs(IOUtil.readGbin(new File(
            "data/test/ChargeRelease/CrBackgroundLibrary_31481805168395351_40793173168411350_1.gbin"),
            gaia.cu1.mdb.cu3.fl.dm.CrBackgroundLibrary.class)).get(0);
        // Start time 0, matching the zero start of the AP records and the CI library.
        crLib.setObmtStartTime(0L);
        for (CrBackgroundRecordDt crRec : crLib.getCrBackgroundRecords()) {
            // set constant background to charge release values for convenience
            float[] chargeReleaseLut = crRec.getChargeReleaseLut();
            // Every LUT entry is the same, so the CR contribution does not depend on which LUT
            // entry the manager looks up.
            Arrays.fill(chargeReleaseLut, CONSTANT_CR_ELECTRONS);
        }

        for (Device dev : LibraryUtil.getSmAfXpDevices()) {

            CCD_ROW ccdRow = dev.getCcdRow();
            CCD_STRIP ccdStrip = dev.getCcdStrip();
            Pair<CCD_ROW, CCD_STRIP> device = new ImmutablePair<CCD_ROW, CCD_STRIP>(ccdRow, ccdStrip);

            // One AP record per SM/AF/XP device, with background 1.0 over allTime; this is the 1.0
            // term in the expected values below.
            ApBackgroundRecordDt apbRec = ApBackgroundRecordDefaultUtils.getDefaultApBackgroundRecordStrip(device, allTime,
                    1.0, ApBackgroundRecordStatus.MOCK_DEFAULT, ApBackgroundRecordDt.class);
            // set constant background to default value for convenience
            apbs.add(apbRec);
        }

        // Uses this test's own AP records and CR library, but the shared CI library with zero
        // injection level.
        BackgroundManager bkgManager = CrbFactory.getNewBackgroundManager(apbs, new CrBackgroundLibrary[] { crLib },
            ciLibrary);
        List<AstroObservation> aoTestCases = IOUtil
            .readGbins(new File("data/test/mantis/0031837/AOs"), AstroObservation.class);

        // Expected background is constant (CR is 0.1 electrons)
        for (AstroObservation ao : aoTestCases) {
            CCD_ROW ccdRow = BasicObservationUtils.getCcdRow(ao);
            // Each AF strip of the observation's CCD row is checked on its own.
            for (CCD_STRIP ccdStrip : INSTRUMENT.AF.getCcdStrips(ccdRow)) {
                // Check only valid injections of either shape
                if (BasicObservationUtils.hasAbnormalInjection(ao, ccdStrip)) {
                    continue;
                }
                SwsInfo swsInfo = BasicObservationUtils.getSwsInfo(ao, ccdStrip);
                // Only windows at the CCD edge, with irregular shape, or whose first sample has a
                // positive AC offset are checked; all others are skipped.
                if (AstroObservationUtils.isWindowAtCcdEdge(ao, ccdStrip, swsInfo)
                    || AstroObservationUtils.hasIrregularShape(ao) || SwsUtil.getFirstSampleAcOffset(swsInfo) > 0) {
                    CCD_GATE[] ccdGates = AstroObservationUtils.getGates(ao, ccdStrip, swsInfo, null);
                    double[] modelBackgrounds = bkgManager.getBackground(ao, ccdStrip, ccdGates);
                    // Row 0 of the result holds the background and is checked against the same
                    // expected value as getBackground.
                    double[][] modelBackgroundsWithError = bkgManager.getBackgroundAndError(ao, ccdStrip, ccdGates);
                    Pair<short[], byte[]> sampleInformation = BasicObservationUtils.getSampleInformation(ao, ccdStrip,
                        swsInfo);
                    short[] acStart = sampleInformation.getLeft();
                    byte[] acLength = sampleInformation.getRight();
                    int acSamples = swsInfo.getAcSamples();
                    for (int i = 0; i < acStart.length; i++) {
                        int alIndex = i / acSamples;
                        double crRate = CONSTANT_CR_ELECTRONS;
                        double integrationTime = ccdGates[alIndex].getIntegrationTimeAsSecs();
                        // Background 1.0 plus CR 0.1, per AC pixel and per second. For example,
                        // acLength 2 and 1 s of integration give 2 × 1 × 1.1 = 2.2.
                        double expected = acLength[i] * integrationTime * (crRate + 1.0);
                        // distToLastCi is indexed by strip number minus 3. When it holds
                        // Short.MIN_VALUE the CR term is dropped, giving 2.0 in the example above.
                        if (ao.getDistToLastCi()[ccdStrip.getCcdStripNumber() - 3] == Short.MIN_VALUE) {
                            expected = acLength[i] * integrationTime * 1.0;
                        }
                        // Absolute tolerance of 1e-10 electrons, so only rounding differences
                        // pass.
                        double diff = Math.abs(expected - modelBackgrounds[i]);
                        if (diff > 1e-10) {
                            Assert.fail("Incorrect AO background model - expected " + expected + " but got "
                                + modelBackgrounds[i] + " at window index " + i);
                            LOGGER.info("Incorrect AO background model - expected " + expected + " but got "
                                + modelBackgrounds[i] + " at window index " + i);
                            LOGGER.info("Device on " + ccdRow + ", " + ccdStrip);
                            LOGGER.info("Strip samples: " + Arrays.toString(AstroObservationUtils.getSamples(ao, ccdStrip)));
                        }
                        // The background-and-error path must give exactly the same background as
                        // getBackground.
                        diff = Math.abs(expected - modelBackgroundsWithError[0][i]);
                        if (diff > 1e-10) {
                            Assert.fail("Incorrect AO background (with error) model - expected " + expected
                                + " but got " + modelBackgroundsWithError[0][i] + " at window index " + i);
                            LOGGER.info("Incorrect AO background (with error) model - expected " + expected
                                + " but got " + modelBackgroundsWithError[0][i] + " at window index " + i);
                            LOGGER.info("Device on " + ccdRow + ", " + ccdStrip);
                            LOGGER.info("Strip samples: " + Arrays.toString(AstroObservationUtils.getSamples(ao, ccdStrip)));
                        }
                    }
                }
            }
        }

        List<PhotoObservation> poTestCases = IOUtil.readGbins(new File("data/test/mantis/0031837/POs"),
            PhotoObservation.class);
        // Only the two XP strips are checked for photometric observations.
        CCD_STRIP[] xpStrips = new CCD_STRIP[] { CCD_STRIP.BP, CCD_STRIP.RP };
        for (PhotoObservation po : poTestCases) {
            for (CCD_STRIP ccdStrip : xpStrips) {
                // Check only valid injections of either shape
                if (BasicObservationUtils.hasAbnormalInjection(po, ccdStrip)) {
                    continue;
                }
                SwsInfo swsInfo = BasicObservationUtils.getSwsInfo(po, ccdStrip);
                // Unlike the AO case, there is no AC-offset condition here: only irregular-shape
                // or edge windows are checked.
                if (PhotoObservationUtils.hasIrregularShape(po, ccdStrip)
                    || BasicObservationUtils.isWindowAtCcdEdge(po, ccdStrip, swsInfo)) {
                    short[] acCoords = BasicObservationUtils.getWindowAcCoords(po, ccdStrip, swsInfo);
                    // Filter those strictly outside of first and last injection lines
                    if (acCoords[1] < 14 || acCoords[0] > 1979) {
                        continue;
                    }
                    CCD_GATE[] ccdGates = PhotoObservationUtils.getGates(po, ccdStrip, null);
                    double[] modelBackgrounds = bkgManager.getBackground(po, ccdStrip, ccdGates);
                    double[][] modelBackgroundsWithError = bkgManager.getBackgroundAndError(po, ccdStrip, ccdGates);
                    Pair<short[], byte[]> sampleInformation = BasicObservationUtils.getSampleInformation(po, ccdStrip,
                        swsInfo);
                    short[] acStart = sampleInformation.getLeft();
                    byte[] acLength = sampleInformation.getRight();
                    int acSamples = swsInfo.getAcSamples();
                    for (int i = 0; i < acStart.length; i++) {
                        int alIndex = i / acSamples;
                        double crRate = CONSTANT_CR_ELECTRONS;
                        double integrationTime = ccdGates[alIndex].getIntegrationTimeAsSecs();
                        // The PO logic is inverted relative to the AO case: it starts from
                        // background only, and CR is added when a distance to the last CI is
                        // present.
                        double expected = acLength[i] * integrationTime * 1.0;
                        // Each XP strip reads its own distance field. Any value above
                        // Short.MIN_VALUE adds 0.1 × integration time × acLength, so 2.0 becomes
                        // 2.2 in the AO example.
                        if ((ccdStrip == CCD_STRIP.BP && po.getDistToLastCiBp() > Short.MIN_VALUE)
                            || (ccdStrip == CCD_STRIP.RP && po.getDistToLastCiRp() > Short.MIN_VALUE)) {
                            expected += crRate * integrationTime * acLength[i];
                        }
                        double diff = Math.abs(expected - modelBackgrounds[i]);
                        // Used only to name the device in the log messages.
                        CCD_ROW ccdRow = CCD_ROW.getCcdRow(po.getCcdRow());
                        if (diff > 1e-10) {
                            Assert.fail("Incorrect PO background model - expected " + expected + " but got "
                                + modelBackgrounds[i] + " at window index " + i);
                            LOGGER.info("Incorrect PO background model - expected " + expected + " but got "
                                + modelBackgrounds[i] + " at window index " + i);
                            LOGGER.info("Device on " + ccdRow + ", " + ccdStrip);
                        }
                        diff = Math.abs(expected - modelBackgroundsWithError[0][i]);
                        if (diff > 1e-10) {
                            Assert.fail("Incorrect PO background (with error) model - expected " + expected
                                + " but got " + modelBackgroundsWithError[0][i] + " at window index " + i);
                            LOGGER.info("Incorrect PO background (with error) model - expected " + expected
                                + " but got " + modelBackgroundsWithError[0][i] + " at window index " + i);
                            LOGGER.info("Device on " + ccdRow + ", " + ccdStrip);
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds a manager whose CR library has an empty record array and checks the factory still
     * returns a manager.
     */
    @Test
    public void testManagerCreation2() throws GaiaException {
        // Create test objects
        CrBackgroundLibrary[] crLibraryNoCr = getDefaultCrBackgroundLibrary();
        // A fresh library from getDefaultCrBackgroundLibrary is emptied, so the shared crLibrary
        // keeps its records.
        crLibraryNoCr[0].setCrBackgroundRecords(new CrBackgroundRecordDt[0]);
        BackgroundManager bkgManager = CrbFactory.getNewBackgroundManager(apRecs, crLibraryNoCr, ciLibrary);
        Assert.assertNotNull(bkgManager);
    }

    /**
     * Checks that the three wrapped managers exist, then queries the status over a grid of times,
     * AC positions, devices and window classes. The test passes if no query throws.
     */
    @Test
    public void testManagerGetRaw() throws GaiaException {

        // Create test objects
        BackgroundManager bkgManager = CrbFactory.getNewBackgroundManager(apRecs, crLibrary, ciLibrary);
        // verify the proxied managers are present
        Assert.assertNotNull("Expected an ApManager", bkgManager.getEncapsulatedApManager());
        // The three getters expose the AP, CI profile and CR managers the factory wrapped.
        Assert.assertNotNull("Expected a CiManager", bkgManager.getEncapsulatedCiProfileManager());
        Assert.assertNotNull("Expected an CrManager", bkgManager.getEncapsulatedCrManager());

        // Loop over time range, this simulates TRANSIT raw queries which will
        // not be aligned in time with AP/ODC/CR profiles
        for (long time = range.getMinimum(); time < range.getMaximum(); time += rangeStep) {
            // Loop over a wide range of AC coordinates, we can have multiple
            // clients requesting at the same time different windows depending
            // on the XP configuration chosen
            for (short acPos = 14; acPos < 1980; acPos++) {
                // Loop over all devices
                for (Device dev : LibraryUtil.getSmAfXpDevices()) {
                    // The grid is 10 times × 1966 AC positions × every device × 3 window classes
                    // for AF or 2 otherwise.
                    CCD_ROW ccdRow = dev.getCcdRow();
                    CCD_STRIP ccdStrip = dev.getCcdStrip();
                    //
                    // Loop over wide range of window lengths
                    for (byte windowClass = 0; windowClass < 3; windowClass++) {
                        if (ccdStrip.isAf() || windowClass <= 1) { // AFs can
                            // have
                            // all
                            // window
                            // classes,
                            // XPs
                            // can
                            // only
                            // have
                            // 0
                            // and
                            // 1
                            Device d = Device.of(ccdRow, ccdStrip);

                            // The background is assumed constant in
                            // wavelength,
                            // therefore the window offset does not apply:
                            // either the raw
                            // background won't be used or will be used with
                            // the full
                            // window length
                            short distToLastCi = Short.MIN_VALUE;
                            // This test did not test for injection dependence
                            FOV fov = FOV.FOV1;
                            // The SWS lookup uses the query time shifted by
                            // TimeUtil.getApproxObmtNsFromRev(800), not the raw query time.
                            SwsInfo swsInfo = GaiaFactory.getSwsDataManager().getSwsInfo(
                                time + TimeUtil.getApproxObmtNsFromRev(800),
                                fov, ccdRow, ccdStrip, windowClass);
                            // One gate per AL sample of the configuration, all NOGATE.
                            CCD_GATE[] ccdGates = new CCD_GATE[swsInfo.getAlSamples()];
                            Arrays.fill(ccdGates, CCD_GATE.NOGATE);
                            // The status is queried with distance to last CI Short.MIN_VALUE and
                            // false as last argument; the result is not checked.
                            bkgManager.getBackgroundStatus(d, time, Short.MIN_VALUE, false);
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds an AO with a mocked transit id and 10-element per-strip arrays, then calls
     * getBackgroundAndError and getBackgroundStatus on AF2. Passes if neither throws.
     */
    @Test
    public void testGetBackgroundAndErrorAndGetStatusWithAstroObservation() throws GaiaInvalidDataException {

        // Create test objects
        BackgroundManager bkgManager = CrbFactory.getNewBackgroundManager(apRecs, crLibrary, ciLibrary);

        AstroObservation astroObservation = new AstroObservationImpl();
        this.mockBasicObservationValues(astroObservation);
        astroObservation.setCcdAcqFlags(new byte[10]);
        short[] distCi = new short[10];
        // A distance of 15 on every strip, so the Short.MIN_VALUE case seen in
        // testMantis31837Fixes does not occur.
        Arrays.fill(distCi, (short) 15);
        astroObservation.setDistToLastCi(distCi);
        astroObservation.setAcWinCoord(new byte[10]);
        astroObservation.setAocsUpdate(new byte[10]);
        int alWindowLength = 18; // take a shot

        // 18 NOGATE gates, one per AL line of the window.
        CCD_GATE[] ccdGates = this.getMockedCcdGates(alWindowLength);

        bkgManager.getBackgroundAndError(astroObservation, CCD_STRIP.AF2, ccdGates);
        bkgManager.getBackgroundStatus(astroObservation, CCD_STRIP.AF2);

    }

    /**
     * Same as the AO case but for a PO on BP, with 60 NOGATE gates and no per-strip arrays set
     * beyond the transit id.
     */
    @Test
    public void testGetBackgroundAndErrorAndGetStatusWithPhotoObservation() throws GaiaInvalidDataException {

        BackgroundManager bkgManager = CrbFactory.getNewBackgroundManager(apRecs, crLibrary, ciLibrary);

        PhotoObservation photoObservation = new PhotoObservationImpl();
        this.mockBasicObservationValues(photoObservation);
        int alWindowLength = 60; // take a shot

        CCD_GATE[] ccdGates = this.getMockedCcdGates(alWindowLength);

        bkgManager.getBackgroundAndError(photoObservation, CCD_STRIP.BP, ccdGates); // the get
                                                                                    // background
                                                                                    // and
                                                                                    // error can
                                                                                    // handle only
                                                                                    // one strip
                                                                                    // at a time
                                                                                    // (XPS)
        bkgManager.getBackgroundStatus(photoObservation, CCD_STRIP.BP);

    }

    /**
     * mostSerious returns the worst of its arguments: INTERPOLATION outranks FITTED, and BAD_VALUE
     * outranks both.
     */
    @Test
    public void testStatusRanking() {

        BackgroundStatus status1 = BackgroundStatus.FITTED;
        BackgroundStatus status2 = BackgroundStatus.FITTED;
        BackgroundStatus status3 = BackgroundStatus.FITTED;
        Assert.assertEquals(BackgroundStatus.FITTED, BackgroundStatus.mostSerious(status1, status2, status3));

        status2 = BackgroundStatus.INTERPOLATION;
        Assert.assertEquals(BackgroundStatus.INTERPOLATION, BackgroundStatus.mostSerious(status1, status2, status3));

        status3 = BackgroundStatus.BAD_VALUE;
        Assert.assertEquals(BackgroundStatus.BAD_VALUE, BackgroundStatus.mostSerious(status1, status2, status3));

    }

    /**
     * One AP record per SM/AF/XP device over range, each with background constantBkgElectrons.
     */
    private static List<ApBackgroundRecordDt> getDefaultApRecords() throws GaiaException, GaiaDataAccessException {

        List<ApBackgroundRecordDt> apRecs = new ArrayList<>();
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {

            CCD_ROW ccdRow = dev.getCcdRow();
            CCD_STRIP ccdStrip = dev.getCcdStrip();
            Pair<CCD_ROW, CCD_STRIP> device = new ImmutablePair<CCD_ROW, CCD_STRIP>(ccdRow, ccdStrip);

            /* An ideal background that can be easily accounted for */
            ApBackgroundRecordDt rec = ApBackgroundRecordDefaultUtils.getDefaultApBackgroundRecordStrip(device, range,
                constantBkgElectrons, ApBackgroundRecordStatus.MOCK_DEFAULT, ApBackgroundRecordDt.class);
            // A single coefficient error of 1.0 replaces the default errors, so the
            // background-and-error path has a known error input.
            rec.setCoeffErrorsBack(new double[] { 1.0 });

            apRecs.add(rec);
        }
        return apRecs;
    }

    /**
     * Each call reads the gbin again and returns a new array. Callers can therefore change the
     * result, as testManagerCreation2 does, without affecting crLibrary.
     */
    private static CrBackgroundLibrary[] getDefaultCrBackgroundLibrary() throws GaiaException {

        CrBackgroundLibrary[] crLibrary = new CrBackgroundLibrary[1];
        CrBackgroundLibrary crLib = FLDmUtil.convertFLToIDUCrLibs(IOUtil.readGbin(new File(
            "data/test/ChargeRelease/CrBackgroundLibrary_31481805168395351_40793173168411350_1.gbin"),
            gaia.cu1.mdb.cu3.fl.dm.CrBackgroundLibrary.class)).get(0);
        crLib.setObmtStartTime(0L);
        for (CrBackgroundRecordDt crRec : crLib.getCrBackgroundRecords()) {
            // set constant background to default value for convenience
            float[] chargeReleaseLut = crRec.getChargeReleaseLut();
            // Every LUT entry and the release response gradient are set to zero, unlike the 0.1
            // fill used in testMantis31837Fixes.
            Arrays.fill(chargeReleaseLut, 0);
            crRec.setReleaseResponseGradient(0f);
        }
        crLibrary[0] = crLib;
        return crLibrary;
    }
    
    /**
     * One nominal CI record per SM/AF/XP device over range, with status NO_CI_DEFAULT and
     * injection level 0.0.
     */
    private static List<CiProfileRecordDt> getDefaultCiProfileRecords() {

        List<CiProfileRecordDt> records = new ArrayList<>();
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {

            CCD_ROW ccdRow = dev.getCcdRow();
            CCD_STRIP ccdStrip = dev.getCcdStrip();
            Pair<CCD_ROW, CCD_STRIP> device = Pair.of(ccdRow, ccdStrip);

            // Injection length 4 and period 1000, passed as a pair to getNominalCiProfileRecord.
            Pair<Short, Integer> injectionLengthPeriod = Pair.of((short) 4, 1000);
            CiProfileRecordStatus status = CiProfileRecordStatus.NO_CI_DEFAULT;
            double injLevel = 0.0;

            CiProfileRecordDt rec = CiProfileRecordDefaultUtils.getNominalCiProfileRecord(device, range, injectionLengthPeriod,
                status, injLevel);
            records.add(rec);
        }
        return records;
    }

    /**
     * Wraps all default CI records in one library starting at OBMT 0, with status DEFAULT and
     * qualification GOOD.
     */
    private static CiAcProfileLibrary[] getDefaultCiProfileLibrary() {

        CiAcProfileLibrary library = new CiAcProfileLibraryImpl();
        library.setAutoQualificationStatus(ODCQualificationStatus.GOOD);
        library.setCiProfileRecords(getDefaultCiProfileRecords().toArray(new CiProfileRecordDt[0]));
        library.setLibraryStatus(ODCLibraryStatus.DEFAULT);
        library.setObmtStartTime(0L);
        return new CiAcProfileLibrary[] { library };
    }

    /**
     * Set the transitId of the BasicObervation.
     * 
     * transitId = {obmt,ccdRow,transitNumber}
     * 
     * @param basicObservation the observation to update
     */
    private void mockBasicObservationValues(BasicObservation basicObservation) throws GaiaInvalidDataException {

        // apRecs is held as a Collection, so it is copied to a list to take the first record,
        // which is the first device's.
        ArrayList<ApBackgroundRecordDt> apRecordList = new ArrayList<ApBackgroundRecordDt>(apRecs);
        ApBackgroundRecordDt apBackgroundRecordDt = apRecordList.get(0);
        // Midpoint of the first AP record's AL span. For example, with 0 and 1000 TDI in ns it is
        // 500 TDI, inside the records' validity.
        long obmt = (apBackgroundRecordDt.getAlMin() + apBackgroundRecordDt.getAlMax()) / 2;
        long obmt50 = obmt / 50L;
        // The transit id is built from obmt/50, byte 0, ROW1 and transit number 1000.
        long transitId = TransitIdParser.generateTransitId(obmt50, (byte) 0, CCD_ROW.ROW1.getCcdRowNumber(), (short) 1000);
        basicObservation.setTransitId(transitId);

    }

    /**
     * Create mocked CCDGates.
     * 
     * @param alWindowLength number of gates to create
     * @return CCDGates
     */
    private CCD_GATE[] getMockedCcdGates(int alWindowLength) {

        // Every entry is NOGATE, so each AL line uses the ungated integration time.
        CCD_GATE[] ccdGates = new CCD_GATE[alWindowLength];
        for (int i = 0; i < ccdGates.length; i++) {
            ccdGates[i] = CCD_GATE.NOGATE;
        }
        return ccdGates;
    }
}
