/*
 * Checks that a mean LSF can be found for each fixed calibration unit of OPTCOR1D and OPTCOR2D in
 * a list holding records from both the 1D and 2D test files. For each unit, it takes the start
 * time of the first matching record as the lookup time, then asserts that the result exists, has
 * the right dimension and carries the requested unit.
 */
package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.MeanLsfUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeanLsfUtilTest extends CalibrationToolsTestCase {

	/** The logger. */
	protected static final Logger LOGGER = LoggerFactory.getLogger(MeanLsfUtilTest.class);

	private static final File MEANLSF_1D_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/MeanLsf_1D_ELSF-4.2.gbin");
	private static final File MEANLSF_2D_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/MeanLsf_2D_ELSF-4.2.gbin");

	@Before
	public void setUp() {
		setUpTheDefaultCdb();
	}

	@Test
	public void testFindMeanLsf() throws GaiaException {
		// Mixing both files forces each lookup to choose the right dimension and unit from records
		// of both kinds.
		List<MeanLsf> meanLsfsIn = new LinkedList<>();
		meanLsfsIn.addAll(IOUtil.readGbin(MEANLSF_1D_GBIN, MeanLsf.class));
		meanLsfsIn.addAll(IOUtil.readGbin(MEANLSF_2D_GBIN, MeanLsf.class));

		for (CalibrationUnit calUnit : ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR1D)) {
			List<MeanLsf> meanLsfs = MeanLsfUtil.findMeanLsfsForCalUnit(meanLsfsIn, calUnit);
			// Using the first match's start time as the lookup time means a record valid at that
			// time should exist in the input.
			MeanLsf meanLsf = MeanLsfUtil.findMeanLsfForCalUnitObmt(meanLsfsIn, calUnit, meanLsfs.get(0).getStartTime());

			Assert.assertFalse(meanLsfs.isEmpty());
			Assert.assertNotNull(meanLsf);
			// The returned record must be 1D and must carry exactly the calibration unit that was
			// asked for.
			Assert.assertTrue(CalibrationUnitUtil.getCalibrationUnit(meanLsf).is1D());
			Assert.assertEquals(CalibrationUnitUtil.getCalibrationUnit(meanLsf), calUnit);
		}
		for (CalibrationUnit calUnit : ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR2D)) {
			List<MeanLsf> meanLsfs = MeanLsfUtil.findMeanLsfsForCalUnit(meanLsfsIn, calUnit);
			// Same lookup as the 1D loop, with the check that the result is 2D.
			MeanLsf meanLsf = MeanLsfUtil.findMeanLsfForCalUnitObmt(meanLsfsIn, calUnit, meanLsfs.get(0).getStartTime());

			Assert.assertNotNull(meanLsf);
			Assert.assertTrue(CalibrationUnitUtil.getCalibrationUnit(meanLsf).is2D());
			Assert.assertEquals(CalibrationUnitUtil.getCalibrationUnit(meanLsf), calUnit);
		}
	}

}
