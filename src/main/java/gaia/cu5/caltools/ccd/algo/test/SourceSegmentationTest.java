/*
 * Loads a fixed file of AstroObservations before each test, runs watershed segmentation on every
 * SM and AF window of each observation, and tallies the detected source types by strip group and G
 * class. setUp must run first. It prepares the default CDB, keeps the CdbDataManager that
 * getElectronSamples queries for the FPA gain, and reads the observations that
 * testSourceDetectionAndClassification loops over. The two test methods differ only in the
 * cosmicStellarOnly flag passed to the detector. Nothing is asserted: the counts and percentages
 * are only written to the log.
 */
package gaia.cu5.caltools.ccd.algo.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.ccd.algo.SourceClassification;
import gaia.cu5.caltools.ccd.algo.SourceDetectorWatershedSegmentation;
import gaia.cu5.caltools.ccd.dm.Source;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test for the watershed-based source segmentation and detection methods.
 */
public class SourceSegmentationTest extends CalibrationToolsTestCase {

    /** Logger */
    protected Logger logger = LoggerFactory.getLogger(SourceSegmentationTest.class);

    /** CdbDataManager providing FPA gain info */
    private CdbDataManager cdbManager;

    /** List of AstroObservations to use in tests */
    private List<AstroObservation> astroObservations;

    @Before
    public void setUp() throws GaiaException
    {
        // The default CDB is set up before the manager is fetched from GaiaFactory, and that
        // manager is the one used later for the gain lookups.
        CalibrationToolsTestCase.setUpTheDefaultCdb();
        cdbManager = GaiaFactory.getCdbDataManager();
        logger.info("Set up the CdbDataManager");

        // Retrieve the list of AstroObservations
        File testData = new File("data/test/AstroObservations/AstroObservation_37584000000000000_37584060000000000_18685.gbin");
        // The path is relative, so the file is resolved against the working directory the tests
        // run in.
        astroObservations = IOUtil.readGbin(testData, AstroObservation.class);

        logger.info("Loaded " + astroObservations.size() + " AstroObservations");
    }

    @Test
    public void testSourceDetectionAndClassificationAllTypes() throws GaiaException
    {
        logger.info("Performing source detection and classification for all Source types");
        testSourceDetectionAndClassification(false);
    }

    @Test
    public void testSourceDetectionAndClassificationCosmicStellarOnly() throws GaiaException
    {
        logger.info("Performing source detection and classification for STELLAR/COSMIC/UNKNOWN types only");
        testSourceDetectionAndClassification(true);
    }

    /*
     * Performs source detection and classification on all windows in the
     * given list of AstroObservations and counts how many of each type of
     * source are detected in class 0, class1, and class 2 windows in SM,
     * AF1 and AF2-9.
     *
     * Outputs the percentage of sources
     *
     * @throws GaiaException
     */
    public void testSourceDetectionAndClassification(boolean cosmicStellarOnly) throws GaiaException
    {
        // Total number of each source type found in SM, AF1, and AF2-9 windows for each class
        int typesSmClass0[] = new int[SourceClassification.Type.values().length+1];
        // Each array has one slot per SourceClassification.Type ordinal plus one extra last slot.
        // The last slot is incremented once for every counted source, so it holds the group total.
        // For example, with 4 types, slots 0-3 count each type and slot 4 counts all sources in
        // that group.
        int typesSmClass1[] = new int[SourceClassification.Type.values().length+1];
        int typesAf1Class0[] = new int[SourceClassification.Type.values().length+1];
        int typesAf1Class12[] = new int[SourceClassification.Type.values().length+1];     // Class 1 and 2 windows are summed
        int typesAf29Class0[] = new int[SourceClassification.Type.values().length+1];
        int typesAf29Class12[] = new int[SourceClassification.Type.values().length+1];   // Class 1 and 2 windows are summed


        // A strip list is rebuilt for each observation because the SM strip and the presence of
        // AF9 depend on its transit ID.
        for (AstroObservation ao : astroObservations) {
            List<CCD_STRIP> strips = new LinkedList<CCD_STRIP>();
            // Observations in FOV1 use SM1. Every other FOV value uses SM2.
            if (TransitIdParser.getFovEnum(ao.getTransitId()) == FOV.FOV1) {
                strips.add(CCD_STRIP.SM1);
            } else {
                strips.add(CCD_STRIP.SM2);
            }
            strips.add(CCD_STRIP.AF1);
            strips.add(CCD_STRIP.AF2);
            strips.add(CCD_STRIP.AF3);
            strips.add(CCD_STRIP.AF4);
            strips.add(CCD_STRIP.AF5);
            strips.add(CCD_STRIP.AF6);
            strips.add(CCD_STRIP.AF7);
            strips.add(CCD_STRIP.AF8);
            // AF9_WFS is left out for ROW4 and added for all other rows.
            if (TransitIdParser.getCcdRowEnum(ao.getTransitId()) != CCD_ROW.ROW4) {
                strips.add(CCD_STRIP.AF9_WFS);
            }

            for (CCD_STRIP strip : strips) {

                // Prepare input samples
                double [] fSamples;
                // If the samples cannot be read, that strip is skipped with a warning and the
                // remaining strips are still processed.
                try {
                    fSamples = getElectronSamples(ao, strip);
                } catch (GaiaException e) {
                    logger.warn("Unable to retrieve electron samples for window!");
                    continue;
                }
                // The window geometry (AL/AC sample counts and sample sizes) comes from the SWS
                // info for this observation and strip. It is passed alongside the flat sample
                // array so the detector can treat it as a 2D window.
                SwsInfo swsInfo = SwsUtil.getSwsInfo(ao, strip);
                int alLength = swsInfo.getAlSamples();
                int acLength = swsInfo.getAcSamples();
                int alSampleSize = swsInfo.getAlSampleSize();
                int acSampleSize = swsInfo.getAcSampleSize();

                // Detect sources
                SourceDetectorWatershedSegmentation multipleSourceDetector = new SourceDetectorWatershedSegmentation();
                // A new detector is created for every window, so no detector state carries over
                // between windows.
                List<Source> sources = multipleSourceDetector.getSources(fSamples, alLength, acLength, alSampleSize, acSampleSize, cosmicStellarOnly);
                // The user-errors variant is called on the same samples, with a zero-filled array
                // and an array of 4.5 values, both sized to the window's total sample count.
                multipleSourceDetector.getSourcesUserErrors(fSamples, alLength, acLength, alSampleSize, acSampleSize, new double[swsInfo.getTotalSamples()], ArrayUtil.fillArray(swsInfo.getTotalSamples(), 4.5), cosmicStellarOnly);

                // Each source lands in exactly one array, chosen first by strip group (SM, AF1,
                // AF2-9) and then by G class.
                for (Source source : sources) {

                    // SM
                    if (strip.isSm()) {
                        // G class above 0 goes to the class 1 (SM) or class 1 & 2 (AF) arrays. The
                        // inner test for class below 2 is always true in the else branch, so every
                        // other G class is counted as class 0.
                        if (ao.getGClass() > 0) {
                            // The total slot is bumped together with the type slot, so the total
                            // always equals the sum of the type slots.
                            typesSmClass1[typesSmClass1.length-1]++;
                            typesSmClass1[source.getType().ordinal()]++;
                        } else {
                            if (ao.getGClass() < 2) {
                                typesSmClass0[typesSmClass0.length-1]++;
                                typesSmClass0[source.getType().ordinal()]++;
                            }
                        }

                    // AF1
                    } else if (strip.isAf1()) {
                        // AF1 uses the same G class split as SM, but its arrays are named for
                        // classes 1 & 2 combined.
                        if (ao.getGClass() > 0) {
                            typesAf1Class12[typesAf1Class12.length-1]++;
                            typesAf1Class12[source.getType().ordinal()]++;
                        } else {
                            if (ao.getGClass() < 2) {
                                typesAf1Class0[typesAf1Class0.length-1]++;
                                typesAf1Class0[source.getType().ordinal()]++;
                            }
                        }

                    // AF2-9
                    } else if (strip.isAf29()) {
                        // Strips that are not SM, AF1 or AF2-9 are not counted.
                        if (ao.getGClass() > 0) {
                            typesAf29Class12[typesAf29Class12.length-1]++;
                            typesAf29Class12[source.getType().ordinal()]++;
                        } else {
                            if (ao.getGClass() < 2) {
                                typesAf29Class0[typesAf29Class0.length-1]++;
                                typesAf29Class0[source.getType().ordinal()]++;
                            }
                        }
                    }
                }
            }
        }

        /* Print the number of each source type found in SM */
        // Class 0
        logger.info ("Found sources of the following types in SM class 0 windows:");
        for (SourceClassification.Type type : SourceClassification.Type.values()) {
            int numSources = typesSmClass0[type.ordinal()];
            int numWindows = typesSmClass0[typesSmClass0.length-1];
            // The percentage is each type's share of all sources in the group. For example, 30 of
            // 120 gives 25.000%. If the group counted no sources, the double division is 0/0 and
            // the value logs as NaN.
            double percent = 100. * ((double)numSources / (double)numWindows);
            logger.info (type + ": " + numSources + "/" + numWindows +
                    " ( " +  String.format("%1.3f", percent) + "% )");
        }
        // Class 1
        logger.info ("Found sources of the following types in SM class 1 windows:");
        for (SourceClassification.Type type : SourceClassification.Type.values()) {
            int numSources = typesSmClass1[type.ordinal()];
            int numWindows = typesSmClass1[typesSmClass1.length-1];
            // Same calculation as above, for SM class 1.
            double percent = 100. * ((double)numSources / (double)numWindows);
            logger.info (type +  ": " + numSources + "/" + numWindows +
                    " ( " +  String.format("%1.3f", percent) + "% )");
        }

        /* Print the number of each source type found in AF1 */
        // Class 0
        logger.info ("Found sources of the following types in AF1 class 0 windows:");
        for (SourceClassification.Type type : SourceClassification.Type.values()) {
            int numSources = typesAf1Class0[type.ordinal()];
            int numWindows = typesAf1Class0[typesAf1Class0.length-1];
            // Same calculation as above, for AF1 class 0.
            double percent = 100. * ((double)numSources / (double)numWindows);
            logger.info (type + ": " + numSources + "/" + numWindows +
                    " ( " +  String.format("%1.3f", percent) + "% )");
        }
        // Class 1 & 2
        logger.info ("Found sources of the following types in AF1 class 1 & 2 windows:");
        for (SourceClassification.Type type : SourceClassification.Type.values()) {
            int numSources = typesAf1Class12[type.ordinal()];
            int numWindows = typesAf1Class12[typesAf1Class12.length-1];
            // Same calculation as above, for AF1 class 1 & 2.
            double percent = 100. * ((double)numSources / (double)numWindows);
            logger.info (type + ": " + numSources + "/" + numWindows +
                    " ( " +  String.format("%1.3f", percent) + "% )");
        }

        /* Print the number of each source type found in AF2-9 */
        // Class 0
        logger.info ("Found sources of the following types in AF2-9 class 0 windows:");
        for (SourceClassification.Type type : SourceClassification.Type.values()) {
            int numSources = typesAf29Class0[type.ordinal()];
            int numWindows = typesAf29Class0[typesAf29Class0.length-1];
            // Same calculation as above, for AF2-9 class 0.
            double percent = 100. * ((double)numSources / (double)numWindows);
            logger.info (type + ": " + numSources + "/" + numWindows +
                    " ( " +  String.format("%1.3f", percent) + "% )");
        }
        // Class 1 & 2
        logger.info ("Found sources of the following types in AF2-9 class 1 & 2 windows:");
        for (SourceClassification.Type type : SourceClassification.Type.values()) {
            int numSources = typesAf29Class12[type.ordinal()];
            int numWindows = typesAf29Class12[typesAf29Class12.length-1];
            // Same calculation as above, for AF2-9 class 1 & 2.
            double percent = 100. * ((double)numSources / (double)numWindows);
            logger.info (type + ": " + numSources + "/" + numWindows +
                    " ( " +  String.format("%1.3f", percent) + "% )");
        }

    }

    /*
     * Return the electron samples for the window specified by the given AstroObservation
     * and CCD strip after converting ADU to electrons.
     */
    private double[] getElectronSamples (AstroObservation ao, CCD_STRIP strip) throws GaiaException
    {
        // Get the 1D window array and calibrate it to electrons
        int [] samples = ObsUtil.getStripSamples(ao, strip);
        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ao.getTransitId());
        // The AF1 OBMT is used as the gain lookup time for every strip, SM included.
        long obmt = TransitIdParser.getAf1Obmt(ao);
        // If the gain lookup throws, the default of 1.0 stays in place. Samples are then copied
        // unchanged as doubles, still in ADU.
        double gain = 1.;
        try {
            gain = cdbManager.getFpaGain(ccdRow, strip, obmt);
        } catch (GaiaException e) {
            logger.warn("Couldn't get the FPA gain from the CdbDataManager, using 1.0...");
        }
        double [] fSamples = new double [samples.length];
        // Each value is widened to double before dividing, so the result is not truncated. For
        // example, 1000 ADU with a gain of 3.85 gives about 259.74.
        for (int i = 0; i < samples.length; i++) {
            fSamples[i] = samples [i];
            fSamples[i] /= gain;
        }
        return fSamples;
    }
}
