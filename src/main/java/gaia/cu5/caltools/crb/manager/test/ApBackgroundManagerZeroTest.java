/*
 * Runs each public query of ApBackgroundManagerZero once, at an OBMT near revolution 1000 and AC
 * position 1000, with a null device, null CCD gates and null sample information. The window
 * geometry comes from SwsUtil for a transit ID built from that time. Three array results must have
 * one entry per sample of that window, and the other calls only have to return without throwing.
 */
package gaia.cu5.caltools.crb.manager.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.crb.manager.ApBackgroundManagerZero;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;

public class ApBackgroundManagerZeroTest extends CalibrationToolsTestCase {

	@Test
	public void testManager() throws GaiaException {
		
		setUpTheDefaultCdb();
		final ApBackgroundManagerZero apz = new ApBackgroundManagerZero();
		Device device = null;
		
		final long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1000); 
		final double acPos = 1000;
		final CCD_GATE[] ccdGates = null;
		
		final long transitId = TransitIdParser.generateTransitId(af1Obmt/50L, (byte) 0, (byte) 1, (short) 100);
		final CCD_STRIP ccdStrip = CCD_STRIP.AF2;
		byte sp1Class = 3;
		boolean isWide = true;
		final SwsInfo swsInfo = SwsUtil.getSwsInfo(transitId, ccdStrip, sp1Class, isWide);
		Pair<short[], byte[]> sampleInfo = null;
		// The expected array length is the window's total sample count, and it is used for both
		// the model and the rate calls.
		int expectedLength = swsInfo.getTotalSamples();
		
		double[] modelAstroBkg = apz.calcModelAstroBkg(device, af1Obmt, acPos, swsInfo, ccdGates);
		Assert.assertEquals(expectedLength, modelAstroBkg.length);
		Assert.assertEquals(expectedLength, apz.calcModelAstroBkgRate(device, af1Obmt, acPos,swsInfo).length);
		// This overload takes the AC position as a short; 1000 is within the short range (up to
		// 32767), so the cast loses nothing.
		Assert.assertEquals(expectedLength, apz.calcModelAstroBkgRate(device, af1Obmt, (short) acPos,swsInfo, sampleInfo).length);
		
		// From here on no result is asserted: each call passes as long as it finishes without an
		// exception.
		apz.calcModelAstroBkgRate(device, af1Obmt, (short) acPos,swsInfo, sampleInfo);
		apz.calcModelAstroBkgRateAndError(device, af1Obmt, acPos,swsInfo);
		apz.calcModelAstroBkgRateAndError(device, af1Obmt, (short) acPos,swsInfo, sampleInfo);
		apz.calcPixelAstroBkgRate(device, af1Obmt, acPos);
		
		apz.calcPixelAstroBkgRateAndError(device, af1Obmt, acPos);
		apz.getApStatus(device, af1Obmt);
		apz.getInstantaneousAstroBackgroundRate(device, af1Obmt, acPos);
		apz.getInstantaneousAstroBackgroundRateAndError(device, af1Obmt, acPos);
	}


}
