/*
 * Checks that basis component sets read from the 1D and 2D ELSF-4.2 gbin files can be found for
 * every fixed calibration unit. Both files are merged into one list. For each OPTCOR1D and
 * OPTCOR2D unit, the test finds the matching sets and then looks up a single set by unit and by
 * the start time of the first match. It checks that this set maps back to the same unit and has
 * the expected dimensionality.
 */
package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.util.BasisComponentSetUtil;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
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

public class BasisComponentSetUtilTest extends CalibrationToolsTestCase {

	/** Class logger */
	protected static final Logger LOGGER = LoggerFactory.getLogger(BasisComponentSetUtilTest.class);

	/**
	 * Read at run time relative to the working directory; both files go into one list, so each
	 * lookup must pick its unit out of a mixed 1D and 2D collection.
	 */
	private static final File BCS_1D_GBIN = new File(
			"data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/BasisComponentSet_1D_ELSF-4.2.gbin"
			);

	private static final File BCS_2D_GBIN = new File(
			"data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/BasisComponentSet_2D_ELSF-4.2.gbin"
			);


	/**
	 * Initialize data for the tests.
	 */
	@Before
	public void setUp() {
		
		// Point the CDB to the default location
		setUpTheDefaultCdb();
	}
	

	@Test
	public void testFindBasisComponentSet() throws GaiaException {


		//@formatter:off
		List<BasisComponentSet> basisComponentSetsIn = new LinkedList<>();
		basisComponentSetsIn.addAll(IOUtil.readGbin(BCS_1D_GBIN, BasisComponentSet.class));
		basisComponentSetsIn.addAll(IOUtil.readGbin(BCS_2D_GBIN, BasisComponentSet.class));
		//@formatter:on 

		for(CalibrationUnit calUnit: ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR1D)) {

			// All sets in the merged list that belong to this calibration unit.
			List<BasisComponentSet> bcss = BasisComponentSetUtil.findBasisComponentSetsForCalUnit(basisComponentSetsIn, calUnit);

			// The first match's start time is used, so a set for the same unit is expected to be
			// valid at that time.
			BasisComponentSet basisComponentSet = BasisComponentSetUtil.findBasisComponentSetForCalUnitObmt(
					basisComponentSetsIn, calUnit, bcss.get(0).getStartTime());

			Assert.assertFalse(bcss.isEmpty());
			Assert.assertNotNull(basisComponentSet);
			// The found set must be 1D and equal to the requested unit, so the lookup must not
			// return a 2D set from the merged list.
			Assert.assertTrue(CalibrationUnitUtil.getCalibrationUnit(basisComponentSet).is1D());
			Assert.assertEquals(CalibrationUnitUtil.getCalibrationUnit(basisComponentSet), calUnit);
		}        

		for(CalibrationUnit calUnit: ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR2D)) {

			List<BasisComponentSet> bcss = BasisComponentSetUtil.findBasisComponentSetsForCalUnit(basisComponentSetsIn, calUnit);

			BasisComponentSet basisComponentSet = BasisComponentSetUtil.findBasisComponentSetForCalUnitObmt(
					basisComponentSetsIn, calUnit, bcss.get(0).getStartTime());

			Assert.assertFalse(bcss.isEmpty());
			Assert.assertNotNull(basisComponentSet);
			Assert.assertTrue(CalibrationUnitUtil.getCalibrationUnit(basisComponentSet).is2D());
			Assert.assertEquals(CalibrationUnitUtil.getCalibrationUnit(basisComponentSet), calUnit);
		}        
	}
}
