/*
 * Checks RelativeLocationPredictorGCC against a stored set of astrometric observations. init runs
 * once before the tests. It points the data provider at the test input directory and selects the
 * time, reference-frame, attitude and calibration implementations through properties. It then
 * installs a fitted attitude server for revolutions 4727 to 4728 on the shared coordinate central
 * and reads the observations that every test loops over. testPredictor derives relative times and
 * mus from each observation's AF1 window and requires the predicted AF2-9 offsets relative to AF5
 * to stay within one unit either way. The two invalid-strip tests expect AF1 as reference to raise
 * GaiaException.
 */
package gaia.cu5.caltools.ipd.detipd.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.attitude.impl.numerical.CombinedAttitudeDataServer;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ipd.detipd.RelativeLocationPredictorGCC;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;

import java.io.File;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit test for class <code>RelativeLocationPredictorGCC</code>.
 *
 */
public class RelativeLocationPredictorGCCTest extends CalibrationToolsTestCase {

    protected static final Logger LOGGER = LoggerFactory.getLogger(RelativeLocationPredictorGCCTest.class);

    /**
     * Shared by all tests and given a fitted attitude server in init, so init must run before any
     * predictor call.
     */
    private static GaiaCoordinateCentral GCC;

    /**
     * Observations read once from the gbin file; each test iterates them in file order.
     */
    private static List<AstroObservation> AOS;

    @BeforeClass
    public static void init() throws GaiaException {

        // The same directory serves as the GBin store location and holds the observation file read
        // below.
        String storeDirPath = "data/relLocTest/input";

        PropertyLoader.setProperty("gaia.cu1.tools.data.GBinStoreDataProvider.storeLocation", storeDirPath);
        PropertyLoader.setProperty("gaia.cu1.tools.data.GenericDataProvider", "gaia.cu1.tools.data.GBinStoreDataProvider");
        PropertyLoader.setProperty("gaia.cu1.tools.astro.ephemeris.orbitType", "ORB1");
        PropertyLoader.setProperty("gaia.cu1.tools.time.trafos.BasicTimeTransformer",
                "gaia.cu1.tools.time.trafos.LowAccuracyTimeTransformations");
        PropertyLoader.setProperty("gaia.cu1.tools.astro.refsystem.BarycentricReferenceFrame",
                "gaia.cu1.tools.astro.refsystem.grem.FullGaiaRelativityModel");
        PropertyLoader.setProperty("gaia.cu1.tools.satellite.attitude.impl.numerical.CombinedAttitudeDataServer.attitude",
                "gaia.cu1.mdb.cu3.agis.dm.Oga3NoCoMaRa");
        PropertyLoader.setProperty("gaia.cu1.tools.satellite.fieldangles.FieldAngleCalculator",
                "gaia.cu1.tools.satellite.fieldangles.FieldAngleCalculatorImpl");
        PropertyLoader.setProperty("gaia.cu1.tools.satellite.calibration.astro.AstroCalDataServer",
                "gaia.cu1.tools.satellite.calibration.astro.impl.MultiFieldGenericAstroCalDataServer");
        PropertyLoader.setProperty("gaia.cu1.tools.satellite.calibration.astro.AstroCalDataServer.dmCalibrationClass",
                "gaia.cu1.mdb.cu3.agis.dm.AstroCalibrationNoCoMaRa");

        // The attitude server is built only for this window, revolution 4727 to 4728, in
        // approximate on-board time in nanoseconds.
        long startObmtNs = TimeUtil.getApproxObmtNsFromRev(4727d);
        long endObmtNs = TimeUtil.getApproxObmtNsFromRev(4728d);
        GCC = GaiaCoordinateCentral.get();

        CombinedAttitudeDataServer fittedAttServer = new CombinedAttitudeDataServer(true, startObmtNs, endObmtNs);
        GCC.setAttitudeDataServer(fittedAttServer);

        AOS = IOUtil.readGbin(new File(storeDirPath + File.separator + "AstroObservation_RelLocTest_119.gbin"),
                AstroObservation.class);

        // Log the offset in TDI of each gate relative to NOGATE
        long NOGATE_FIDUCIAL_LINE_NS = Math.round(CCD_GATE.NOGATE.getFiducialLineAsNanoSecs());
        for (CCD_GATE ccdGate : CCD_GATE.values()) {

            // Offset in nanoseconds from this gate's fiducial line to the NOGATE one; dividing by
            // TimeUtil.TDI_TO_NANOSEC gives it in TDI periods. It is only logged, nothing is
            // asserted.
            double refGateOffset = (NOGATE_FIDUCIAL_LINE_NS - ccdGate.getFiducialLineAsNanoSecs());

            LOGGER.info(ccdGate + " offsetTdi = " + (refGateOffset / TimeUtil.TDI_TO_NANOSEC));
        }

    }

    @Test
    public void testPredictor() throws GaiaException {

        // use AF5 as the reference strip
        CCD_STRIP refCcdStrip = CCD_STRIP.AF5;

        for (AstroObservation ao : AOS) {

            // Get the AF1 sws info
            SwsInfo af1SwsInfo = SwsUtil.getSwsInfo(ao, CCD_STRIP.AF1);

            // The reference strip's window info comes from AstroObservationUtils, while the AF1
            // info above comes from SwsUtil.
            SwsInfo refSwsInfo = AstroObservationUtils.getSwsInfo(ao, refCcdStrip);

            // Row 0 holds the relative observation times and row 1 the relative mus, both derived
            // from the AF1 window and fed below to the AL and AC predictions respectively.
            double[][] relObsTimesAndMus = RelativeLocationPredictorGCC.getRelObsTimesAndMus(ao, af1SwsInfo, GCC);

            // Get the AF29 relative sample location
            // for reference strip = AF5 only
            double[] relObsTimes = relObsTimesAndMus[0];
            double[] af29RelativeALLocs = RelativeLocationPredictorGCC.getAf29RelativeALLocations(ao, refCcdStrip, refSwsInfo,
                    relObsTimes);

            // Only the extremes matter: the test fails on the first observation whose predicted AL
            // offsets leave [-1, 1], so a minimum of -1.2 fails while 0.9 passes.
            double alMin = ArrayUtil.minArray(af29RelativeALLocs);
            double alMax = ArrayUtil.maxArray(af29RelativeALLocs);

            // Check the AL offsets are within +/-1 win
            if ((alMin < -1d) || (alMax > 1d)) {
                Assert.fail("Relative AL range is out of expected range");
            }

            //
            // Get the AF29 relative AC location
            //
            double[] relMus = relObsTimesAndMus[1];
            double[] af29RelativeACLocs = RelativeLocationPredictorGCC.getAf29RelativeACLocations(ao, refCcdStrip, refSwsInfo,
                    relMus);

            double acMin = ArrayUtil.minArray(af29RelativeACLocs);
            double acMax = ArrayUtil.maxArray(af29RelativeACLocs);

            // Check the AC offsets are within +/-1 row
            if ((acMin < -1d) || (acMax > 1d)) {
                Assert.fail("Relative AC range is out of expected range");
            }

            // As above but for SMAF sources
            // Get the AF29 relative sample location for reference strip = AF5
            // only
            double[][] smAfRelObsTimesAndMus = RelativeLocationPredictorGCC.getSMAFRelObsTimesAndMus(ao, GCC);
            // The SM-AF results are discarded; this part only requires that the calls return
            // without a GaiaException.
            RelativeLocationPredictorGCC.getSMAFRelativeALLocations(ao, refCcdStrip, smAfRelObsTimesAndMus[0]);

            // No check currently on the SM-AF offsets.
            RelativeLocationPredictorGCC.getSMAFRelativeACLocations(ao, refCcdStrip, smAfRelObsTimesAndMus[1]);

        }
    }

    @Test(expected = GaiaException.class)
    public void testInvalidReferenceStripAL() throws GaiaException {

        // Use invalid reference strip, allow exception to be thrown
        CCD_STRIP refCcdStrip = CCD_STRIP.AF1;

        // The expected exception must come from some observation; with no observations the loop
        // runs zero times and the test fails.
        for (AstroObservation ao : AOS) {

            // Get the AF1 sws info
            SwsInfo af1SwsInfo = SwsUtil.getSwsInfo(ao, CCD_STRIP.AF1);

            SwsInfo refSwsInfo = AstroObservationUtils.getSwsInfo(ao, refCcdStrip);

            double[][] relObsTimesAndMus = RelativeLocationPredictorGCC.getRelObsTimesAndMus(ao, af1SwsInfo, GCC);

            // Get the AF29 relative sample location
            // for reference strip = AF5 only
            double[] relObsTimes = relObsTimesAndMus[0];

            // AF1 as reference strip is expected to raise GaiaException here, which ends the loop
            // on the first observation.
            RelativeLocationPredictorGCC.getAf29RelativeALLocations(ao, refCcdStrip, refSwsInfo, relObsTimes);

        }
    }

    @Test(expected = GaiaException.class)
    public void testInvalidReferenceStripAC() throws GaiaException {

        // Use invalid reference strip, allow exception to be thrown
        CCD_STRIP refCcdStrip = CCD_STRIP.AF1;

        for (AstroObservation ao : AOS) {

            // Get the AF1 sws info
            SwsInfo af1SwsInfo = SwsUtil.getSwsInfo(ao, CCD_STRIP.AF1);

            SwsInfo refSwsInfo = AstroObservationUtils.getSwsInfo(ao, refCcdStrip);

            double[][] relObsTimesAndMus = RelativeLocationPredictorGCC.getRelObsTimesAndMus(ao, af1SwsInfo, GCC);

            // Get the AF29 relative AC location
            double[] relMus = relObsTimesAndMus[1];
            // Same as the AL case but through the AC path, which receives row 1, the relative mus.
            RelativeLocationPredictorGCC.getAf29RelativeACLocations(ao, refCcdStrip, refSwsInfo, relMus);

        }
    }
}
