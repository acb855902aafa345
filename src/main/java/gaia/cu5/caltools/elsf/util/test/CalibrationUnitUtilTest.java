/*
 * Exercises the conversions in CalibrationUnitUtil between calibration units and other records:
 * optical corrections, ELSF calibrators, solution keys, ELSF library solutions, astrometric
 * elementaries and H01 corrections. Records are read from gbin test data or built in place. Most
 * calls are checked only by completing without an exception. Solution keys and H01 corrections are
 * converted to a unit and back and compared for equality. Further tests sort the fixed units with
 * the comparator and check the approximate G class of each unit.
 */
package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.mdb.cu3.id.dmimpl.AstroElementaryImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.H01Correction;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.H01CorrectionImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationUnitUtilTest extends CalibrationToolsTestCase {

	/** Class logger */
	protected final static Logger LOGGER = LoggerFactory.getLogger(CalibrationUnitUtilTest.class.getCanonicalName());


	private static final String ELSFCAL_DIR = 
			"data/elsf/gaia.cu5.caltools.elsf.dm.ELSFCalibrator/04400-04401-F1R1Af1Af2G0/";

	private static final String OPTCOR_DIR = 
			"data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections/";


	private static final File OPT_CORS_1D_AL_GBIN = new File(
			OPTCOR_DIR + "OpticalCorrections_FOV2_ROW2_AF7_NOGATE_WINCLASS1_FullCovar.gbin");

	private static final File ELSF_LIB_GBIN = new File(
			"data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/elsf_ELSF-4.2.01740.00000-99999.00000.gbin"
			);




	@Test
	public void testGetCalibrationUnitMethods() throws GaiaException {

		// OpticalCorrections

		OpticalCorrections optCor1dAl = IOUtil.readGbin(
				OPT_CORS_1D_AL_GBIN, OpticalCorrections.class).get(0);

		// There is no assertion here; the conversion passes if it returns without throwing.
		CalibrationUnitUtil.getCalibrationUnit(optCor1dAl);




		// Every calibrator read from the gbin files in this directory is converted in turn.
		for(ELSFCalibrator elsfCal: IOUtil.readGbins(new File(ELSFCAL_DIR), ELSFCalibrator.class)) {

			CalibrationUnitUtil.getCalibrationUnit(elsfCal);

		}



		ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();


		solKey.setSolutionKeyFoV(FOV.FOV2);
		solKey.setCcdRow(CCD_ROW.ROW3);
		solKey.setCcdStrip(CCD_STRIP.AF5);
		solKey.setCcdGate(CCD_GATE.NOGATE);
		solKey.setWinClass((byte)1);

		CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(solKey);


		// Round trip: converting the key to a unit and back must give an equal key, so each field
		// set above has to survive the conversion.
		Assert.assertTrue(solKey.equals(
				CalibrationUnitUtil.getElsfSolutionKey(calUnit)));






		EmpiricalLsfLibrary elsfLib = IOUtil.readGbin(ELSF_LIB_GBIN, EmpiricalLsfLibrary.class).get(0);

		// Each solution in the library is converted, again with no check on the result.
		for(EmpiricalLsfSolution elsfSol: elsfLib.getLsfSolutions()) {
			CalibrationUnitUtil.getCalibrationUnit(elsfSol);
		}






		AstroElementaryImpl ae = new AstroElementaryImpl();


		// The transit id takes time in 50 ns units, so the approximate OBMT in nanoseconds for
		// revolution 1000 is divided by 50; it is then packed together with FOV id 0, row 1 and AC
		// coordinate 1000.
		long af1Obmt50 = TimeUtil.getApproxObmtNsFromRev(1000) / 50L;
		byte fovId = 0;
		byte ccdRow = 1;
		short af1AcCoord = 1000;
		long transitId = TransitIdParser.generateTransitId(af1Obmt50, fovId, ccdRow, af1AcCoord);

		ae.setTransitId(transitId);
		// A gates array of ten default entries is set alongside the transit id before the unit for
		// strip AF2 is derived.
		ae.setGates(new byte[10]);

		CalibrationUnitUtil.getCalibrationUnit(ae, CCD_STRIP.AF2);

	}





	@Test
	public void testCalibrationUnitComparator() {


		List<CalibrationUnit> calUnits = new LinkedList<>();

		calUnits.addAll(ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR1D));
		// The OPTCOR1D units are added twice, so the sort also meets equal elements.
		calUnits.addAll(ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR1D));
		calUnits.addAll(ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR2D));



		// There is no assertion; the test passes if sorting the mixed, duplicated list completes.
		calUnits.sort(CalibrationUnitUtil.CAL_UNIT_COMPARATOR);

	}





	@Test
	public void testCalUnitToGclassMapping() {


		List<CalibrationUnit> calUnits = new LinkedList<>();

		calUnits.addAll(ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR1D));
		calUnits.addAll(ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR2D));

		for(CalibrationUnit calUnit: calUnits) {
			byte gClass = CalibrationUnitUtil.getApproxGClass(calUnit);
			// Each fixed unit must map to a G class from 0 to 3.
			Assert.assertTrue(gClass >= 0 && gClass < 4);
		}



	}
	
	
	
	
	@Test
	public void testCalUnitFromH01Correction() throws GaiaException{
		
		List<CalibrationUnit> calUnits = new LinkedList<>();

		calUnits.addAll(ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR1D));
		calUnits.addAll(ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR2D));

		for(CalibrationUnit calUnit: calUnits) {
			
			H01Correction h01Correction = new H01CorrectionImpl();
			// The correction copies the unit's FOV index, row, strip and gate numbers and its
			// approximate G class, so converting it back should reproduce the unit.
			h01Correction.setFov(calUnit.getSelFov().getIndex());
			h01Correction.setCcdRow(calUnit.getSelCcdRow().getCcdRowNumber());
			h01Correction.setCcdStrip(calUnit.getSelCcdStrip().getCcdStripNumber());
			h01Correction.setCcdGate(calUnit.getSelGate().getGateNumber());
			h01Correction.setGClass(CalibrationUnitUtil.getApproxGClass(calUnit));
			// The AC flag, single-element mu and correction arrays and time zero complete the
			// record; the assertion compares only the derived unit.
			h01Correction.setIsAc((byte)1);
			h01Correction.setMu(new float[]{0.0f});
			h01Correction.setH01Correction(new double[]{0.0});
			h01Correction.setTime(0);


			CalibrationUnit calUnitFromH0 = CalibrationUnitUtil.getCalibrationUnit(h01Correction);
			
			Assert.assertTrue(calUnit.equals(calUnitFromH0));
		}

	}

}
