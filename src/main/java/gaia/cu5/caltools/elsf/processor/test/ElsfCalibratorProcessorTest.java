/*
 * Tests calibrator generation for the empirical line spread function on a fixed slice of stored
 * data. Before each test, the test case points the calibration database at an extract directory. A
 * private helper then loads astrometric observations, AC shifts, object logs, bias, background,
 * CI, charge-release, health, saturation and ELSF libraries from binary files into one job, and
 * limits the job to a ten-second OBMT window. Each test may alter that job and builds a processor
 * from it. It then asks for calibrators per calibration name and logs how many were produced
 * across all calibration units.
 */
package gaia.cu5.caltools.elsf.processor.test;

import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfCalibratorJob;
import gaia.cu5.caltools.elsf.dm.ElsfSource;
import gaia.cu5.caltools.elsf.processor.ElsfCalibratorProcessor;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.LongRange;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests the calibrator generation
 * 
 */
public class ElsfCalibratorProcessorTest extends CalibrationToolsTestCase {

    // Logger
    protected Logger logger = LoggerFactory.getLogger(ElsfCalibratorProcessorTest.class);

    /**
     * Data directory handed to the custom calibration database setup before every test.
     */
    private static final String CDB_DIR_PATH = "data/elsf/CalibratorData/CDB_EXTRACT_10Feb2015_1700p00_1800p00";
    private static final File ELSFSOURCE_GBIN = new File("data/elsf/CalibratorData/ElsfSource_37594800000000000_37594810000000000_671.gbin");
    private static final File ELSFLIB_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/elsf_ELSF-4.2.01740.00000-99999.00000.gbin");
    private static final File ACSHIFTS_GBIN = new File("data/elsf/CalibratorData/AcShifts_37594800000000000_37594810000000000_420.gbin");
    private static final File AO_GBIN = new File("data/elsf/CalibratorData/AstroObservation_37594800000000000_37594810000000000_671.gbin");
    private static final File BIANU_LIB_GBIN = new File("data/test/CCD/BIASNU/biasnucalibrationlibrary.gbin");
    private static final File BIAS_DIR = new File("data/elsf/gaia.cu1.mdb.cu3.id.dm.BiasRecordDt/");
    private static final File APB_DIR = new File("data/elsf/gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt/CALIPD-4.2/");
    private static final File CIAP_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary/CALIPD-4.1/cil.01078.00000-99999.00000.gbin");
    private static final File CRB_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary/CALIPD-4.1/crl.01738.00000-99999.00000.gbin");
    private static final File CH_GBIN = new File("data/test/CCD/DEFAULT_CAL/mdbcu3flccdhealthlibrary_IDT_1_4595597964289769472.gbin");
    private static final File OL_GBIN = new File("data/elsf/CalibratorData/ObjectLogAFXP_37594800000000000_37594810000000000_27498.gbin");
    private static final File CS_GBIN = new File("data/sat/CcdSaturationLibrary_4599864069405540357.gbin");

    /**
     * Start and end of the job's OBMT window in nanoseconds. They differ by 10,000,000,000 ns,
     * that is ten seconds, and they match the range embedded in the source, shift, observation and
     * object-log file names.
     */
    private static final long OBMT_START_NS = 37594800000000000l;
    private static final long OBMT_END_NS = 37594810000000000l;

    /**
     * Sets up the custom CDB.
     */
    @Before
    public void setUp() {
        // JUnit runs this before each test, so every test works against the same database extract.
        setUpTheCustomCdb(CDB_DIR_PATH);
    }

    /**
     * Test Calibrators generation for OPTCOR's.
     * 
     * @throws GaiaException
     */
    @Test
    public void testOptCorCalibratorGeneration() throws GaiaException {
        // A single processor serves both calibration names, so the second call runs against the
        // same processor and job as the first.
        ElsfCalibratorProcessor processor = new ElsfCalibratorProcessor(this.getNominalJob());
        CalibrationName[] calNames = {
                CalibrationName.OPTCOR1D, CalibrationName.OPTCOR2D
        };

        for (CalibrationName calName : calNames) {
            logger.info("Testing ELSF calibrator generation for " + calName);

            // The result groups calibrators by calibration unit, so the count is summed over every
            // unit's list rather than taken from the map size.
            Map<CalibrationUnit, List<ELSFCalibrator>> calsMap = processor.getCalibrators(calName);
            int total = 0;
            for (List<ELSFCalibrator> cals : calsMap.values()) {
                total += cals.size();
            }
            logger.info("Got " + total + " ELSFCalibrators for " + calName);
        }
    }

    /**
     * Test Calibrators generation for OPTCOR's.
     * 
     * @throws GaiaException
     */
    @Test
    public void testOptCorCalibratorGenerationWithoutPEMNURemoval() throws GaiaException {
        ElsfCalibratorJob job = this.getNominalJob();
        // Replaces the nominal prescan-plus-full-non-uniformity mitigation with prescan only;
        // everything else matches the nominal job.
        job.setBiasMitigationType(BiasMitigationType.PRESCAN);

        ElsfCalibratorProcessor processor = new ElsfCalibratorProcessor(job);
        CalibrationName[] calNames = {
                CalibrationName.OPTCOR1D, CalibrationName.OPTCOR2D
        };

        for (CalibrationName calName : calNames) {
            logger.info("Testing ELSF calibrator generation for " + calName);

            Map<CalibrationUnit, List<ELSFCalibrator>> calsMap = processor.getCalibrators(calName);
            int total = 0;
            for (List<ELSFCalibrator> cals : calsMap.values()) {
                total += cals.size();
            }
            logger.info("Got " + total + " ELSFCalibrators for " + calName);
        }
    }

    /**
     * Test Calibrators generation for OPTCOR's. This test case is simulating
     * the CCD health lib not being retrieved.
     * 
     * @throws GaiaException
     */
    @Test
    public void testOptCorCalibratorGenerationNoHealthLib() throws GaiaException {
        ElsfCalibratorJob job = this.getNominalJob();
        // To be sure that the existing health lib is not used, let's change the
        // obmt ranges
        CcdHealthLibrary lib = job.getHealthLibs().get(0);
        // Moves the library start to the approximate OBMT of revolution 3000, far past the
        // ten-second window near the job's start.
        lib.setObmtStartTime(TimeUtil.getApproxObmtNsFromRev(3000d));
        // The library is altered before the processor is built from the job.
        ElsfCalibratorProcessor processor = new ElsfCalibratorProcessor(job);
        // Only the 2D optical-correction calibrators are requested; the test passes as long as no
        // exception is thrown.
        processor.getCalibrators(CalibrationName.OPTCOR2D);
    }

    /**
     * Creates nominal job.
     * 
     * @return job
     * @throws GaiaException
     */
    private ElsfCalibratorJob getNominalJob() throws GaiaException {
        // Builds the shared nominal job, which includes normalising the source arrays. Each call
        // rereads every file, so changes one test makes to its job never reach another test.
        List<ElsfSource> elsfSources = IOUtil.readGbin(ELSFSOURCE_GBIN, ElsfSource.class);
        // set the al/ac location err to zero
        for (ElsfSource elsfSource : elsfSources) {
            // The error arrays are replaced with zero-filled arrays of fixed length 10, whatever
            // the length of the location arrays.
            elsfSource.setAlLocationErr(new double[10]);
            elsfSource.setAcLocationErr(new double[10]);
            // Resize the AC Locations to AL Locations
            if (elsfSource.getAcLocation().length < elsfSource.getAlLocation().length) {
                double[] acLoc = new double[elsfSource.getAlLocation().length];
                for (int s = 0; s < elsfSource.getAcLocation().length; s++) {
                    acLoc[s] = elsfSource.getAcLocation()[s];
                }
                elsfSource.setAcLocation(acLoc);
            }
        }

        ElsfCalibratorJob job = new ElsfCalibratorJob();
        job.setSourceInfo(elsfSources);
        job.setAos(IOUtil.readGbin(AO_GBIN, AstroObservation.class));
        job.setAcShifts(IOUtil.readGbin(ACSHIFTS_GBIN, AcShifts.class));
        job.setObjLogs(IOUtil.readGbin(OL_GBIN, ObjectLogAFXP.class));
        // Bias non-uniformity, health and saturation files hold FL library types, which FLDmUtil
        // converts to the IDU types the job setters take.
        job.setBiasNuLibs(FLDmUtil.convertFLToIDUNuLibs(IOUtil.readGbin(BIANU_LIB_GBIN, BiasNUCalibrationLibrary.class)));
        job.setBiasMitigationType(BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY);
        // Bias and aperture-background records are read from whole directories, while the other
        // inputs each come from a single file.
        job.setBiasRecs(IOUtil.readGbins(BIAS_DIR, BiasRecordDt.class));
        job.setBkgRecs(IOUtil.readGbins(APB_DIR, ApBackgroundRecordDt.class));
        job.setCiAcLibs(IOUtil.readGbin(CIAP_GBIN, CiAcProfileLibrary.class));
        job.setCrBkgLibs(IOUtil.readGbin(CRB_GBIN, CrBackgroundLibrary.class));
        job.setHealthLibs(FLDmUtil.convertFLToIDUHealthLibs(IOUtil.readGbin(CH_GBIN, CcdHealthLibrary.class)));
        job.setSatLibs(FLDmUtil.convertFLToIDUSatLibs(IOUtil.readGbin(CS_GBIN, CcdSaturationLibrary.class)));
        job.setElsfLibs(IOUtil.readGbin(ELSFLIB_GBIN, EmpiricalLsfLibrary.class));
        // Restricts processing to the ten-second window defined by the two OBMT constants.
        job.setObmtRange(new LongRange(OBMT_START_NS, OBMT_END_NS));
        return job;
    }
}
