/*
 * Validates ELSF libraries against ELSF calibrator data over a fixed OBMT window. A class-level
 * setup installs a CDB extract and reads libraries, libraries with errors and calibrators from
 * gbin directories, grouping the calibrators by calibration unit. Each test builds a validation
 * job from the calibrators, a library list and the revolution range 4500 to 4505, then asks the
 * processor for one validation result per calibration unit. Two tests only log how many results
 * they got. The third checks that a unit with no calibrators still gets finite metrics.
 */
package gaia.cu5.caltools.elsf.processor.test;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibraryWithErrors;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfValidationJob;
import gaia.cu5.caltools.elsf.processor.ElsfValidationProcessor;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.val.dm.ElsfValidationResult;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.LongRange;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit tests for {@link ElsfValidationProcessor}
 * 
 */
public class ElsfValidationProcessorTest extends CalibrationToolsTestCase {
	
	/* --------------- Constants ------------ */

	/** Logger object **/
	protected static final Logger LOGGER = LoggerFactory.getLogger(ElsfValidationProcessorTest.class.getCanonicalName());

	/** Extension of the input gbin files **/
	private static final String GBIN = "gbin";

	/** Format of the message reporting the number of validation results **/
	private static final String GOT_X_ELSFVALRES = "Got %d ElsfValidationResults";

	/** CDB directory path **/
	private static final String CDB_DIR_PATH = "data/cdb(default)/CDB_EXTRACT_OPS_10Jul2015_PLUS_ASD4PARAM";

	/** Path to the customised Empirical ELSF Library with Errors directory **/
	private static final File ELSFWE_LIB_DIR_PATH = new File("data/elsf/processor/test/ElsfValidationProcessorTest/EmpiricalLsfLibraryWithErrors/");

	/** Path to the customised Empirical ELSF Library directory **/
	private static final File ELSF_LIB_DIR_PATH = new File("data/elsf/processor/test/ElsfValidationProcessorTest/EmpiricalLsfLibrary/");

	/** Path to the ELSF Calibrator directory **/
	private static final File ELSF_CAL_DIR_PATH = new File("data/elsf/processor/test/ElsfValidationProcessorTest/ELSFCalibrator");

	/** Start OBMT revolution **/
	private static final double START_OBMT_REV = 4500.0;

	/** End OBMT revolution **/
	private static final double END_OBMT_REV = 4505.0;

	/* ---------------- Private static fields ---------------- */

	/** Input Empirical ELSF Library **/
	private static List<EmpiricalLsfLibrary> elsfLibs;

	/** Input Empirical ELSF Library with Errors **/
	private static List<EmpiricalLsfLibraryWithErrors> elsfweLibs;

	/** Input ELSF Calibrators **/
	private static Map<CalibrationUnit, List<ELSFCalibrator>> elsfCalsByCalUnit;

	/**
	 * Load the inputs required for {@link ElsfValidationProcessor}
	 */
	@BeforeClass
	public static void setUp() throws GaiaException {

		// The CDB extract is installed before any data is read.
		setUpTheCustomCdb(CDB_DIR_PATH);

		// Lists only files ending in .gbin directly inside the directory, without recursing into
		// subdirectories.
		Collection<File> elsfweLibGbins = FileUtils.listFiles(ELSFWE_LIB_DIR_PATH, new String[] { GBIN }, false);
		// Reads all listed files into a single list of libraries with errors.
		elsfweLibs = IOUtil.readGbins(elsfweLibGbins.toArray(new File[elsfweLibGbins.size()]), EmpiricalLsfLibraryWithErrors.class);
		Collection<File> elsfLibGbins = FileUtils.listFiles(ELSF_LIB_DIR_PATH, new String[] { GBIN }, false);
		elsfLibs = IOUtil.readGbins(elsfLibGbins.toArray(new File[elsfLibGbins.size()]), EmpiricalLsfLibrary.class);
		Collection<File> elsfCalGbins = FileUtils.listFiles(ELSF_CAL_DIR_PATH, new String[] { GBIN }, false);
		elsfCalsByCalUnit = new HashMap<CalibrationUnit, List<ELSFCalibrator>>();
		// Groups every calibrator from every file by its calibration unit, so each unit maps to
		// all of its calibrators across files.
		for (File elsfCalGbin : elsfCalGbins) {
			for (ELSFCalibrator elsfCal : IOUtil.readGbin(elsfCalGbin, ELSFCalibrator.class)) {
				final CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(elsfCal);
				// The list for a unit is created the first time that unit appears, and later
				// calibrators are appended to it.
				if (!elsfCalsByCalUnit.containsKey(calUnit)) {
					elsfCalsByCalUnit.put(calUnit, new LinkedList<ELSFCalibrator>());
				}
				elsfCalsByCalUnit.get(calUnit).add(elsfCal);
			}
		}

	}

	@Test
	public void testElsfValidation() throws GaiaException {
		// Approximate OBMT nanoseconds for the start and end revolutions bound the validation
		// window.
		final long startTimeNs = TimeUtil.getApproxObmtNsFromRev(START_OBMT_REV);
		final long endTimeNs = TimeUtil.getApproxObmtNsFromRev(END_OBMT_REV);
		final ElsfValidationJob elsfValJob = new ElsfValidationJob();
		elsfValJob.setElsfCalibrators(elsfCalsByCalUnit);
		elsfValJob.setElsfLibs(elsfLibs);
		// The job's OBMT range runs from the start time to the end time.
		elsfValJob.setObmtRange(new LongRange(startTimeNs, endTimeNs));
		final ElsfValidationProcessor elsfValProc = new ElsfValidationProcessor(elsfValJob);
		List<ElsfValidationResult> elsfValResList = new LinkedList<>();
		// Requests one result for each calibration unit that has calibrators.
		for (CalibrationUnit calUnit : elsfCalsByCalUnit.keySet()) {
			elsfValResList.add(elsfValProc.getElsfValidationResult(calUnit));
		}
		// Only the count is logged. The results themselves are not asserted.
		LOGGER.info(String.format(GOT_X_ELSFVALRES, elsfValResList.size()));
	}

	@Test
	public void testElsfValidationNoElsfCals() throws GaiaException {
		final long startTimeNs = TimeUtil.getApproxObmtNsFromRev(START_OBMT_REV);
		final long endTimeNs = TimeUtil.getApproxObmtNsFromRev(END_OBMT_REV);
		// Builds a calibration unit by hand and maps it to an empty calibrator list, so validation
		// has no calibrator data for it.
		final CalibrationUnit calUnit = new CalibrationUnit(FOV.FOV2, CCD_ROW.ROW7, CCD_STRIP.AF2, CCD_GATE.GATE12, (byte) 0);
		final Map<CalibrationUnit, List<ELSFCalibrator>> elsfCalsByCalUnitEmpty = new HashMap<CalibrationUnit, List<ELSFCalibrator>>();
		elsfCalsByCalUnitEmpty.put(calUnit, new LinkedList<ELSFCalibrator>());
		final ElsfValidationJob elsfValJob = new ElsfValidationJob();
		elsfValJob.setElsfCalibrators(elsfCalsByCalUnitEmpty);
		// The libraries with errors are passed here, the same list the last test uses.
		elsfValJob.setElsfLibs(elsfweLibs);
		elsfValJob.setObmtRange(new LongRange(startTimeNs, endTimeNs));
		final ElsfValidationProcessor elsfValProc = new ElsfValidationProcessor(elsfValJob);
		// Requested for the one unit that was mapped to the empty list.
		final ElsfValidationResult elsfValRes = elsfValProc.getElsfValidationResult(calUnit);
		// Even without calibrators, each shift, EEF and covariance metric must be a finite number,
		// neither NaN nor infinite.
		Assert.assertTrue(Double.isFinite(elsfValRes.getAlShift()));
		Assert.assertTrue(Double.isFinite(elsfValRes.getAcShift()));
		Assert.assertTrue(Double.isFinite(elsfValRes.getEef()));
		Assert.assertTrue(Double.isFinite(elsfValRes.getRefCovSqrtTrace()));
		// The reference signal-to-noise array for the core samples must not be empty.
		Assert.assertTrue(elsfValRes.getRefSnPerSampleCore().length > 0);
	}

	/**
	 * Same as the first validation test, except that it passes the libraries with errors instead
	 * of the plain libraries.
	 */
	@Test
	public void testElsfValidationWithErrors() throws GaiaException {
		final long startTimeNs = TimeUtil.getApproxObmtNsFromRev(START_OBMT_REV);
		final long endTimeNs = TimeUtil.getApproxObmtNsFromRev(END_OBMT_REV);
		final ElsfValidationJob elsfValJob = new ElsfValidationJob();
		elsfValJob.setElsfCalibrators(elsfCalsByCalUnit);
		// Libraries with errors replace the plain libraries used in the first test.
		elsfValJob.setElsfLibs(elsfweLibs);
		elsfValJob.setObmtRange(new LongRange(startTimeNs, endTimeNs));
		final ElsfValidationProcessor elsfValProc = new ElsfValidationProcessor(elsfValJob);
		List<ElsfValidationResult> elsfValResList = new LinkedList<>();
		for (CalibrationUnit calUnit : elsfCalsByCalUnit.keySet()) {
			elsfValResList.add(elsfValProc.getElsfValidationResult(calUnit));
		}
		// Again only the number of results is logged, with no assertion on their contents.
		LOGGER.info(String.format(GOT_X_ELSFVALRES, elsfValResList.size()));
	}
}
