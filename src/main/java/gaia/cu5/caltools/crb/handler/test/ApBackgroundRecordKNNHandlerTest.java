/*
 * Smoke-tests the KNN background handler on a stored record, served as device row 6, AF6. The
 * first test calls every query method once at a single time and AC position. It then runs the
 * constructor twice more, the second time after setting the record's status to INTERPOLATED. A
 * second test builds a handler for every record of another test file. Results are unchecked, so
 * each test passes unless a call throws.
 */
package gaia.cu5.caltools.crb.handler.test;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordKNNHandler;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApBackgroundRecordKNNHandlerTest extends CalibrationToolsTestCase {
	/**
	 * Runs once before any test in the class, so the default CDB is loaded before handlers and
	 * SwsUtil are used.
	 */
	@BeforeClass
	public static void setUp() {
		CalibrationToolsTestCase.setUpTheDefaultCdb();
	}
	
	@Test
	public void test() throws GaiaException
	{
		// Only the first record is used, and the device below is fixed rather than read from it.
		ApBackgroundRecordDt rec = (ApBackgroundRecordDt) IOUtil.readGbin(new File(
				"data/test/APB/KNN/ApBackgroundRecordDt_78044036000000000_78045836999999999_ROW6_AF6_1.gbin"), ApBackgroundRecordDt.class)
				.get(0);
		ApBackgroundRecordKNNHandler handler = new ApBackgroundRecordKNNHandler(rec);		
		
		// serve a single Device
		Device device = Device.of(CCD_ROW.ROW6, CCD_STRIP.AF6);
		long af1Obmt = 78045036000000000l;
		double windowAcPos = 100.0d;
		
		SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt, device.getCcdRow(), device.getCcdStrip(),
				(byte) 2, true, FOV.FOV1);
		short[] sampleAcStarts = new short[swsInfo.getTotalSamples()];
		byte[] sampleAcLengths = new byte[swsInfo.getTotalSamples()];

		for (int i = 0; i < sampleAcLengths.length; i++) {
			// A start of 94 with length 12 covers pixels 94 to 105, around the window position of
			// 100.
			sampleAcStarts[i] = 94;
			sampleAcLengths[i] = 12;
		}

		Pair<short[], byte[]> sampleInfo = Pair.of(sampleAcStarts, sampleAcLengths);
		
		CCD_GATE[] ccdGates = new CCD_GATE[swsInfo.getAlSamples()];
		Arrays.fill(ccdGates, CCD_GATE.NOGATE);

		handler.calcModelAstroBkg(device, af1Obmt, windowAcPos, swsInfo, ccdGates);
		handler.calcModelAstroBkgRate(device, af1Obmt, windowAcPos, swsInfo);
		// These overloads take the AC position as a short, so 100.0 is cast to 100.
		handler.calcModelAstroBkgRate(device, af1Obmt, (short) windowAcPos, swsInfo, sampleInfo);
		handler.calcModelAstroBkgRateAndError(device, af1Obmt, windowAcPos, swsInfo);
		handler.calcModelAstroBkgRateAndError(device, af1Obmt, (short) windowAcPos, swsInfo, sampleInfo);
		handler.calcPixelAstroBkgRate(device, af1Obmt, windowAcPos);
		handler.calcPixelAstroBkgRateAndError(device, af1Obmt, windowAcPos);
		handler.getApStatus(device, af1Obmt);
		handler.getDataByBaseCell();
		handler.getInstantaneousAstroBackgroundRate(device, af1Obmt, windowAcPos);
		handler.getInstantaneousAstroBackgroundRateAndError(device, af1Obmt, windowAcPos);
		handler.getRecord();
		handler.getRecordQuality();
		
		new ApBackgroundRecordKNNHandler(rec);
		// construct again with the record marked as INTERPOLATED
		rec.setStatus(ApBackgroundRecordStatus.INTERPOLATED);
		// setStatus mutated the shared record, so this third construction is the first to see the
		// INTERPOLATED status.
		new ApBackgroundRecordKNNHandler(rec);
	}	

	@Test
	public void testSingleDataPointRec() throws GaiaException
	{
		// Unlike the first test, every record in the file is read and handed to a constructor.
		List<ApBackgroundRecordDt> recs = (List<ApBackgroundRecordDt>) IOUtil.readGbin(new File(
				"data/test/APB/KNN/apb.01433.12103-01433.13849.R7_SingleDataPoint.gbin"), ApBackgroundRecordDt.class);
		
		for(ApBackgroundRecordDt rec : recs)
			// just test that the constructor runs nicely
			new ApBackgroundRecordKNNHandler(rec);
	}

}
