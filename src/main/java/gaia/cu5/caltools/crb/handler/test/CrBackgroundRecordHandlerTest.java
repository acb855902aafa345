/*
 * Smoke-tests the charge-release background handler on the first library of a test file. For each
 * record in that library it builds a handler and calls each query with ordinary, negative and
 * large integer arguments, passing null as the first rate argument. Nothing is asserted, so the
 * test fails only if a call throws.
 */
package gaia.cu5.caltools.crb.handler.test;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.crb.handler.CrBackgroundRecordHandler;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;

import org.junit.Test;

public class CrBackgroundRecordHandlerTest extends CalibrationToolsTestCase{

	@Test
	public void test() throws GaiaException
	{
		
		CrBackgroundLibrary crLib = (CrBackgroundLibrary) IOUtil.readGbin(new File(
				"data/test/ChargeRelease/CrBackgroundLibrary_31481805168395351_40793173168411350_1.gbin"), CrBackgroundLibrary.class)
				.get(0);
		// Every rate call uses this library start time, so all records are queried at the same
		// time.
		long obmtStartNs = crLib.getObmtStartTime();
		int distCi = 100;
		double scalingFactor = 1.0;
		int ac = 1000;

		CrBackgroundRecordDt[] crRecs = crLib.getCrBackgroundRecords();
		for (CrBackgroundRecordDt crRec : crRecs) {
			CrBackgroundRecordHandler handler = new CrBackgroundRecordHandler(crRec);
			handler.getCrStatus(100, false);
			handler.getCrStatus(100, true);			
			handler.getCrStatus(-1, false);
			handler.getCrStatus(10000, false);
			handler.getPixelChargeReleaseRate(null, obmtStartNs, 1.0, 100, 1000);
			handler.getPixelChargeReleaseRate(null, obmtStartNs, 1.0, -1, 1000);
			handler.getPixelChargeReleaseRateAndError(null, obmtStartNs, 1.0, 100, 1000);
			handler.getPixelChargeReleaseRateAndError(null, obmtStartNs, 1.0, -1, 1000);
			handler.getRecord();
		}
	}
}
