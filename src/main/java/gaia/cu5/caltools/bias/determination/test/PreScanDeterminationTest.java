/*
 * Checks that bias records can be derived from prescans read from a test file, over a fixed range
 * of revolutions. Setup runs once and keeps the prescans and the range in static fields that every
 * test shares. Before any test runs, it zeroes the first six samples of the first prescan and
 * every sample of the second. Tests check the record count, including with one property switched
 * during construction, and that a single prescan is processed without error.
 */
package gaia.cu5.caltools.bias.determination.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.PreScan;
import gaia.cu1.mdb.cu3.idu.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.determination.PreScanDetermination;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreScanDeterminationTest extends CalibrationToolsTestCase {

	/** Class logger */
	protected static final Logger logger = LoggerFactory.getLogger(PreScanDeterminationTest.class);

	private static Range<Long> jobRange;
	private static List<PreScan> prescans;
	
	@BeforeClass
	public static void init(){
		
		CalibrationToolsTestCase.setUpTheDefaultCdb();

		final double startRev = 6458;  
		final double endRev = 6468;  
		// Both revolution bounds are converted to approximate OBMT nanoseconds to form the job
		// range.
		jobRange = Range.between(TimeUtil.getApproxObmtNsFromRev(startRev), TimeUtil.getApproxObmtNsFromRev(endRev));
	
		final String path = "data/test/PreScans/ps.06457.10800-06468.10800.R4.gbin";
		
		try {
			prescans = IOUtil.readGbin(new File(path), PreScan.class);
			
			PreScan psOne = prescans.get(0);
			int[] data = psOne.getData();
			for(int i = 0; i < 6; i++) {
			    data[i] = 0;
			}

			PreScan psTwo = prescans.get(1);
			int[] dataTwo = psTwo.getData();
			Arrays.fill(dataTwo, 0);
		} catch (GaiaException e) {
			// A failed read is only logged, which leaves prescans null for the tests.
			logger.error("Unable to read input prescans", e);
		}
	}
	
	@Test
	public void testNominal() throws GaiaException {
		PreScanDetermination processor = new PreScanDetermination(prescans, jobRange);
		List<BiasRecordDt> biasRecords = processor.getBiasRecords();
		// This input data is expected to give 32 bias records.
		Assert.assertTrue(biasRecords.size() == 32);
	}
	
	@Test
	public void testNominalWithCalToolsData() throws GaiaException {
		//_TODO_ testing GainTDNUtil.getUseCalToolsData
		
		//setting the CalToolsData usage to true temporarily
		String origVal = PropertyLoader.<String>getProperty("gaia.cu5.caltools.ccd.util.GainTDNUtil.useCalToolsData");
		// The property is changed only for the constructor call and then restored, so the other
		// tests see the original value.
		PropertyLoader.<String>setProperty("gaia.cu5.caltools.ccd.util.GainTDNUtil.useCalToolsData", "true");
		PreScanDetermination processor = new PreScanDetermination(prescans, jobRange);
		// rolling back
		PropertyLoader.<String>setProperty("gaia.cu5.caltools.ccd.util.GainTDNUtil.useCalToolsData", origVal);
		
		List<BiasRecordDt> biasRecords = processor.getBiasRecords();
		Assert.assertTrue(biasRecords.size() == 32);
	}

	@Test
	public void testSinglePrescan() throws GaiaException {
		// A single prescan must be processed without failing
		List<PreScan> singlePs = new ArrayList<>();
		// Uses the fourth prescan, which setup leaves unmodified.
		singlePs.add(prescans.get(3));
		new PreScanDetermination(singlePs, jobRange);
	}
}
