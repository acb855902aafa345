/*
 * Tests NativeAcRateUtil.getNativeAcRate. One test asserts a finite rate for each nominal FOV, row
 * and strip combination, and the other expects GaiaException for a strip that does not belong to
 * the FOV.
 */
package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.util.NativeAcRateUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeAcRateUtilTest extends CalibrationToolsTestCase {

	protected static final Logger LOGGER = LoggerFactory.getLogger(NativeAcRateUtilTest.class.getCanonicalName());

	@Test
	public void testGetNativeAcRateNominal() throws GaiaException {

		// AF1 to AF9 are shared by both FOVs. FOV1 adds SM1 and FOV2 adds SM2, which gives ten
		// strips for each FOV.
		List<CCD_STRIP> afStrips = Arrays.asList(CCD_STRIP.AF1, CCD_STRIP.AF2, CCD_STRIP.AF3, CCD_STRIP.AF4, CCD_STRIP.AF5, CCD_STRIP.AF6, CCD_STRIP.AF7, CCD_STRIP.AF8,
				CCD_STRIP.AF9_WFS);
		List<CCD_STRIP> fov1Strips = new LinkedList<>(Arrays.asList(CCD_STRIP.SM1));
		fov1Strips.addAll(afStrips);
		List<CCD_STRIP> fov2Strips = new LinkedList<>(Arrays.asList(CCD_STRIP.SM2));
		fov2Strips.addAll(afStrips);

		Map<FOV, List<CCD_STRIP>> stripsByFov = new EnumMap<>(FOV.class);
		stripsByFov.put(FOV.FOV1, fov1Strips);
		stripsByFov.put(FOV.FOV2, fov2Strips);

		for (FOV fov : FOV.MotionFovs) {
			for (CCD_ROW row : CCD_ROW.values()) {
				for (CCD_STRIP strip : stripsByFov.get(fov)) {
					// Check only for nominal strips
					if (row != CCD_ROW.ROW4 || strip != CCD_STRIP.AF9_WFS) {
						// Every pairing except AF9_WFS on ROW4 must give a finite value, so NaN or
						// an infinite rate fails the test.
						double nativeAcRate = NativeAcRateUtil.getNativeAcRate(fov, row, strip);

						Assert.assertTrue(Double.isFinite(nativeAcRate));
					}
				}
			}
		}

	}

	/**
	 * SM2 paired with FOV1 is not a nominal combination, and the test passes only if
	 * getNativeAcRate throws GaiaException.
	 */
	@Test(expected = GaiaException.class)
	public void testGetNativeAcRateNonNominal() throws GaiaException {
		FOV fov = FOV.FOV1;
		CCD_ROW row = CCD_ROW.ROW1;
		CCD_STRIP strip = CCD_STRIP.SM2;

		NativeAcRateUtil.getNativeAcRate(fov, row, strip);
	}

}
