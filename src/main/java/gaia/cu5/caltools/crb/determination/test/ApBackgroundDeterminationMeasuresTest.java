/*
 * Tests ApBackgroundDeterminationMeasures against fixture data read once in the @BeforeClass
 * method into static fields that all tests share. Each test builds a fresh algorithm instance,
 * sets the OBMT window, the four observation collections and the four managers, calls invoke(),
 * then fetches records through getApBackgroundRecordDts. The two nominal tests differ only in the
 * encodeSMAFMagnitudeInfo property and both expect 13 records that build an AP background manager.
 * The third test widens the job and shifts one transit so the conversion step throws.
 */
package gaia.cu5.caltools.crb.determination.test;

import gaia.cu1.mdb.cu3.fl.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservationVo;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservationVo;
import gaia.cu1.mdb.cu3.idu.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.dm.BkgMeasureMagInfo;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.manager.CiProfileManager;
import gaia.cu5.caltools.crb.manager.CrBackgroundManager;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test for ApBackgroundDeterminationMeasures.
 */
public class ApBackgroundDeterminationMeasuresTest extends CalibrationToolsTestCase {

    /**
     * Static fixtures are filled once per class and reused by every test, so a test that modifies
     * them can affect the others.
     */
    private static List<AstroObservation> aos;

    private static List<AstroObservationVo> aoVos;

    private static List<PhotoObservation> pos;

    private static List<PhotoObservationVo> poVos;

    private static BiasManager bManager;

    private static CcdHealthLibManager chManager;

    private static CiProfileManager ciManager;

    private static CrBackgroundManager crManager;

    /**
     * @throws GaiaException
     */
    @BeforeClass
    public static void setUp() throws GaiaException {
        // Set the default CDB before any reading, since the manager constructors below run in this
        // same method.
        setUpTheDefaultCdb();

        aos = IOUtil.readGbins(new File("data/test/APB/gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation"),
                AstroObservation.class);

        aoVos = IOUtil.readGbins(new File("data/test/APB/gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservationVo"),
                AstroObservationVo.class);

        pos = IOUtil.readGbins(new File("data/test/APB/gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation"),
                PhotoObservation.class);

        poVos = IOUtil.readGbins(new File("data/test/APB/gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservationVo"),
                PhotoObservationVo.class);

        List<BiasRecordDt> biases = IOUtil.readGbins(new File(
                "data/test/APB/gaia.cu1.mdb.cu3.idt.interm.dm.BiasRecordDt"),
                BiasRecordDt.class);

        // The bias manager is built from the bias records read just above.
        bManager = BiasFactory.getNewBiasManager(biases);

        // The health libraries are read in FL form and converted to IDU form before the manager is
        // built; the trailing 1 is passed as read.
        chManager = new CcdHealthLibManager(
                FLDmUtil.convertFLToIDUHealthLibs(
                        IOUtil.readGbin(
                                new File(
                                        "data/test/CCD/DEFAULT_CAL/mdbcu3flccdhealthlibrary_IDT_1_4595597964289769472.gbin"),
                                CcdHealthLibrary.class)), 1);

        List<CiAcProfileLibrary> ciLibs = IOUtil
                .readGbins(
                        new File("data/test/CI"),
                        CiAcProfileLibrary.class);

        // The CI profile libraries also go through an FL-to-IDU conversion before the manager gets
        // them.
        ciManager = new CiProfileManager(FLDmUtil.convertFLToIDUInjLibs(ciLibs));

        List<CrBackgroundLibrary> crLibs = IOUtil
                .readGbin(
                        new File("data/elsf/gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary/CALIPD-4.1/"
                                + "crl.01738.00000-99999.00000.gbin"),
                        CrBackgroundLibrary.class);

        crManager = new CrBackgroundManager(crLibs);
    }

    /**
     * Test method for
     * {@link gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures#invoke()}.
     *
     * @throws GaiaException
     * @throws IOException
     */
    @Test
    public void testNominal() throws GaiaException, IOException {

        // PropertyLoader holds this value process-wide, so it stays set after the test ends;
        // testNominalNoMagInfo sets it back to false for its own run.
        PropertyLoader
                .setProperty(
                        "gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures.encodeSMAFMagnitudeInfo",
                        "true");

        // OBMT limits of the range to processed.
        long jobStartNs = TimeUtil.getApproxObmtNsFromRev(5477.0);
        // The job window is 6e10 ns, i.e. 60 s of OBMT after the start of revolution 5477.
        long jobEndNs = (long) (jobStartNs + 6e10);

        ApBackgroundDeterminationMeasures apm = new ApBackgroundDeterminationMeasures();

        // Both setters only store the value in a field, so the start and end can be set in either
        // order.
        apm.setObmtEnd(jobEndNs);
        apm.setObmtStart(jobStartNs);

        // Each observation setter appends to the instance's input list; a null or empty collection
        // is only logged, not rejected.
        apm.setAstroObservations(aos);
        apm.setAstroObservationVos(aoVos);
        apm.setPhotoObservationVos(poVos);
        apm.setPhotoObservations(pos);

        // Unlike the observation setters, each manager setter throws GaiaInvalidDataException when
        // given null.
        apm.setBiasManager(bManager);
        apm.setCcdHealthManager(chManager);
        apm.setCiProfileManager(ciManager);
        apm.setCrBkgManager(crManager);

        apm.invoke();

        // Get the calibration produced by the algorithm
        List<ApBackgroundRecordDt> recs = apm
                .getApBackgroundRecordDts(ApBackgroundRecordDt.class);

        // 13 is the record count this fixture data yields for the 60 s window.
        Assert.assertTrue(recs.size() == 13);

        // Create an AP background manager and test that it builds properly
        CrbFactory.getNewApBackgroundManager(recs);

        // Check that all magnitude info can be properly decoded
        for (ApBackgroundRecordDt rec : recs) {
            // Only records carrying encoded magnitude info are decoded; with the property true
            // this checks the encoding round trip.
            if (ApBackgroundDeterminationMeasures.hasMagnitudeInfo(rec)) {
                List<BkgMeasureMagInfo> infos = ApBackgroundDeterminationMeasures
                        .decodeMagDataFromRecord(rec);

                // Decoding should give exactly one magnitude entry per data point in the record.
                Assert.assertTrue(infos.size() == rec.getNumDataPoints());
            }
        }
    }

    /**
     * Test method for
     * {@link gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures#invoke()}.
     *
     * @throws GaiaException
     */
    @Test
    public void testNominalNoMagInfo() throws GaiaException {

        PropertyLoader
                .setProperty(
                        "gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures.encodeSMAFMagnitudeInfo",
                        "false");

        // OBMT limits of the range to processed.
        long jobStartNs = TimeUtil.getApproxObmtNsFromRev(5477.0);
        long jobEndNs = (long) (jobStartNs + 6e10);

        ApBackgroundDeterminationMeasures apm = new ApBackgroundDeterminationMeasures();

        apm.setObmtEnd(jobEndNs);
        apm.setObmtStart(jobStartNs);

        apm.setAstroObservations(aos);
        apm.setAstroObservationVos(aoVos);
        apm.setPhotoObservationVos(poVos);
        apm.setPhotoObservations(pos);

        apm.setBiasManager(bManager);
        apm.setCcdHealthManager(chManager);
        apm.setCiProfileManager(ciManager);
        apm.setCrBkgManager(crManager);

        apm.invoke();

        // Get the calibration produced by the algorithm
        List<ApBackgroundRecordDt> recs = apm
                .getApBackgroundRecordDts(ApBackgroundRecordDt.class);

        // Without magnitude encoding the record count stays 13, so the property affects only the
        // record content and not how many records there are.
        Assert.assertTrue(recs.size() == 13);

        // Create an AP background manager and test that it builds properly
        CrbFactory.getNewApBackgroundManager(recs);
    }

    /**
     * The OBMT range of the data points exceeds the encodable limit (too long). Check for
     * expected exception.
     *
     * @throws GaiaException
     */
    @Test(expected = GaiaException.class)
    public void testExceedObmtRange() throws GaiaException {

        // OBMT limits of the range to processed.
        long jobStartNs = TimeUtil.getApproxObmtNsFromRev(5477.0);
        // The window grows to 3.06e12 ns (3060 s), about 51 times the nominal 60 s.
        long jobEndNs = (long) (jobStartNs + 3.06e12);

        ApBackgroundDeterminationMeasures apm = new ApBackgroundDeterminationMeasures();

        // The AOs are read again into a local list that shadows the static field, and only this
        // local list is changed below.
        List<AstroObservation> aos = IOUtil.readGbins(new File(
                "data/test/APB/gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation"),
                AstroObservation.class);

        AstroObservation ao = aos.get(0); // Take the first AO
        // Set OBMT of first AO to some time later than the start time
        long af1Obmt50 = (long) (TransitIdParser.getAf1Obmt50(ao) + 5.6e10);
        // FOV, CCD row and AC coordinate are taken from the original transit so that only the OBMT
        // part of the rebuilt transit ID changes.
        byte fovId = TransitIdParser.getFovId(ao.getTransitId());
        byte ccdRow = ao.getCcdRow();
        short af1AcCoord = TransitIdParser.getAf1AcCoord(ao.getTransitId());

        // The new ID encodes the shifted time, and the transit ID is where the AO's OBMT is read
        // from.
        long fakeTransitId = TransitIdParser.generateTransitId(af1Obmt50, fovId, ccdRow, af1AcCoord);
        ao.setTransitId(fakeTransitId);
        // Encode GMag to avoid nulls
        ao.setGMag(GMag.codeGMagnitude(20.5));

        // This test does not set the encodeSMAFMagnitudeInfo property, so it runs with whatever
        // value is current at that moment.
        apm.setObmtEnd(jobEndNs);
        apm.setObmtStart(jobStartNs);

        apm.setAstroObservations(aos);
        // The VOs, POs and managers are the shared static fixtures; only the AO list differs from
        // the nominal tests.
        apm.setAstroObservationVos(aoVos);
        apm.setPhotoObservationVos(poVos);
        apm.setPhotoObservations(pos);

        apm.setBiasManager(bManager);
        apm.setCcdHealthManager(chManager);
        apm.setCiProfileManager(ciManager);
        apm.setCrBkgManager(crManager);

        // invoke() is expected to finish normally; the exception comes later, when the records are
        // converted.
        apm.invoke();

        // This call will throw as expected.
        apm.getApBackgroundRecordDts(ApBackgroundRecordDt.class);
    }

}
