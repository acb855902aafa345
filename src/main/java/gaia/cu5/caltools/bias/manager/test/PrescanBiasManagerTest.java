/*
 * Builds BiasPrescanManager from recorded bias records with the one-argument constructor and the
 * two-argument one for the values 1 and 2; the test passes when no constructor throws.
 */
package gaia.cu5.caltools.bias.manager.test;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * The test class of BiasPrescanManager
 *
 */
public final class PrescanBiasManagerTest extends CalibrationToolsTestCase {

	@Test
	public void test() throws GaiaException {

		// Set up before the records are read and the managers built.
		setUpTheDefaultCdb();

		List<BiasRecordDt> biasRecList = IOUtil.readGbin(new File("data/test/PEMNU/BiasManagerTest/bias.02048.00000-02058.00000.R5.gbin"), BiasRecordDt.class);
				
		
		new BiasPrescanManager(biasRecList);
		new BiasPrescanManager(biasRecList, 1);
		new BiasPrescanManager(biasRecList, 2);
	}

}
