/*
 * Reads a CI AC profile library from a gbin, converts it and builds a CiProfileManager; the test
 * passes if construction throws nothing.
 */
package gaia.cu5.caltools.crb.manager.test;

import gaia.cu1.mdb.cu3.fl.dm.CiAcProfileLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.crb.manager.CiProfileManager;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class CiProfileManagerTest extends CalibrationToolsTestCase {

	@Test
	public void testManagerWithMultipleInjLineRecords() throws GaiaException {

		List<CiAcProfileLibrary> libs = IOUtil.readGbin(new File(
				"data/test/CI/CiAcProfileLibrary_23760000000000000_25919999999999999_1.gbin"),
				CiAcProfileLibrary.class);

		// The gbin's records contain several injection lines, which construction must accept.
		new CiProfileManager(FLDmUtil.convertFLToIDUInjLibs(libs));
	}

}
