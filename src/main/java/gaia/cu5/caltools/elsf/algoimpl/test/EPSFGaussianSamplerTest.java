/*
 * Tests EPSFGaussianSampler against a fixed setup that setUp rebuilds before each test from a
 * custom CDB extract and stores in static fields shared by all tests. One test builds samplers
 * with both constructors and calls their accessors. Another compares analytic first derivatives
 * with forward differences over a grid of AL/AC positions and AC rates. The remaining tests expect
 * variance and covariance requests and enabling SLC to throw, and expect both SLC queries to
 * report false.
 */
package gaia.cu5.caltools.elsf.algoimpl.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGaussianSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link EPSFGaussianSampler}.
 */
public class EPSFGaussianSamplerTest extends CalibrationToolsTestCase {

	/** ElsfObservationKey object used for testing. */
	private static ElsfObservationKey obsKey;
	/** Calibration unit used for testing. */
	private static CalibrationUnit calUnit;
	/** SwsInfo object used as input to the methods to be tested of EPSFGaussianSampler class. */
	private static SwsInfo swsInfo;

	/**
	 * @throws GaiaException
	 */
	@Before
	public void setUp() throws GaiaException {
		// set up custom CDB data path
		final String cdbPath = "data/elsf/CalibratorData/CDB_EXTRACT_10Feb2015_1700p00_1800p00";
		// Done before anything else in setUp, so every later step of this method runs with this
		// extract already configured.
		CalibrationToolsTestCase.setUpTheCustomCdb(cdbPath);

		// The same approximate OBMT for revolution 1000 feeds both the AC centering offset and the
		// SwsInfo, so both describe one epoch.
		final long obmtNs = TimeUtil.getApproxObmtNsFromRev(1000.0);
		calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF4, CCD_GATE.NOGATE,
				(byte) 0);

		// prepare an ObservationKey object
		obsKey = new ElsfObservationKeyImpl();

		obsKey.setWinAcPos((short) 1000);
		obsKey.setDistToLastCi((short) 100);
		// Expected electrons for a G = 15 source: flux with the nominal zero point times the
		// ungated integration time.
		obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15.0)
				* CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
		obsKey.setWaveNumber(0.00145);
		obsKey.setAcRate(0.0);
		// AL rate is the nominal TDI rate and AC rate is zero; testFirstDerivatives overwrites the
		// AC rate on this shared key, and setUp resets it before the next test.
		obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
		obsKey.setBackground(10.0);
		// The source AC location is the window centering offset for this FOV, row and strip at
		// obmtNs.
		obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(calUnit.getSelFov(),
				calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(), obmtNs));

		// prepare a SwsInfo for the calibration unit's window class
		swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs, calUnit.getSelCcdRow(),
				calUnit.getSelCcdStrip(), calUnit.getSelWinClass(), true, calUnit.getSelFov());
	}

	/**
	 * Only the sample and mask results are asserted non-null; the other accessors pass as long as
	 * they do not throw. The arguments 3 and 5 select a sub-window.
	 */
	@Test
	public void testConstructionAndAccess() {
		// EPSFGaussianSampler(ElsfObservationKey obsKey, CalibrationUnit calibUnit)
		EPSFSampler sampler = new EPSFGaussianSampler(obsKey, calUnit);

		// EPSFGaussianSampler.setACLocation(double)
		sampler.setACLocation(0.0);

		// EPSFGaussianSampler.setALLocation(double)
		sampler.setALLocation(0.0);

		// EPSFGaussianSampler.getModelSamplesAndDerivatives(SwsInfo)
		Assert.assertNotNull(sampler.getModelSamplesAndDerivatives(swsInfo));

		// EPSFGaussianSampler.getModelSamplesAndDerivatives(SwsInfo,int,int)
		Assert.assertNotNull(sampler.getModelSamplesAndDerivatives(swsInfo, 3, 5));

		// EPSFGaussianSampler.getModelMask(SwsInfo)
		Assert.assertNotNull(sampler.getModelMask(swsInfo));

		// EPSFGaussianSampler.getModelMask(SwsInfo, int, int)
		Assert.assertNotNull(sampler.getModelMask(swsInfo, 3, 5));

		// EPSFGaussianSampler.getModelName()
		sampler.getModelName();

		// EPSFGaussianSampler.getObsParamsAreClamped()
		sampler.getObsParamsAreClamped();

		// EPSFGaussianSampler.getClampedObsKey()
		sampler.getClampedObsKey();

		// EPSFGaussianSampler(ElsfObservationKey obsKey, ElsfSolutionKey
		// solutionKey)
		ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
		// The solution key copies every field from calUnit, so the second constructor gets the
		// same configuration as the first.
		solKey.setSolutionKeyFoV(calUnit.getSelFov());
		solKey.setCcdRow(calUnit.getSelCcdRow());
		solKey.setCcdStrip(calUnit.getSelCcdStrip());
		solKey.setCcdGate(calUnit.getSelGate());
		solKey.setWinClass(calUnit.getSelWinClass());
		sampler = new EPSFGaussianSampler(obsKey, solKey);
	}

	@Test
	public void testFirstDerivatives() {
		// h is both the finite-difference step and the assertion tolerance.
		final double h = 1e-7;
		final String message = "Analytical & numerical derivatives in %s direction are different for AC rate = %.1f, AL = %.1f and AC = %.1f";

		// Roughly 20 AC rates from -1.0 to just below 1.0. A new sampler is built after each rate
		// change so it is constructed from the updated key.
		for (double acRate = -1.0; acRate < 1.0; acRate += 0.1) {
			obsKey.setAcRate(acRate);
			final EPSFGaussianSampler sampler = new EPSFGaussianSampler(obsKey, calUnit);

			// About 120 by 120 AL/AC points per rate, each needing six evaluations.
			for (double al = -6.0; al < 6.0; al += 0.1) {
				for (double ac = -6.0; ac < 6.0; ac += 0.1) {
					// analytic first derivative
					final double analyticDerivativeAl = sampler.computeValueAndFirstDerivatives(al,
							ac, 1, 1)[1];
					// From its use below, index 0 of the result is the model value, 1 its AL
					// derivative and 2 its AC derivative; the trailing 1, 1 arguments stay fixed
					// throughout.
					final double analyticDerivativeAc = sampler.computeValueAndFirstDerivatives(al,
							ac, 1, 1)[2];

					// numerical first derivative
					final double numericalDerivativeAl = (sampler.computeValueAndFirstDerivatives(
							al + h, ac, 1, 1)[0] - sampler.computeValueAndFirstDerivatives(al, ac,
							1, 1)[0])
							/ h;
					// Forward difference (f(x+h) - f(x)) / h, whose error grows with h times the
					// second derivative, so regions of high curvature test the tolerance hardest.
					final double numericalDerivativeAc = (sampler.computeValueAndFirstDerivatives(
							al, ac + h, 1, 1)[0] - sampler.computeValueAndFirstDerivatives(al, ac,
							1, 1)[0])
							/ h;

					// With a tolerance of 1e-7, an analytic AL derivative of 0.25 passes only if
					// the numerical value lies within 0.2499999 to 0.2500001.
					Assert.assertEquals(String.format(message, "AL", acRate, al, ac),
							numericalDerivativeAl, analyticDerivativeAl, h);

					Assert.assertEquals(String.format(message, "AC", acRate, al, ac),
							numericalDerivativeAc, analyticDerivativeAc, h);
				}
			}
		}
	}

	/**
	 * Variance over the full window is expected to be unsupported for this sampler.
	 */
	@Test(expected = UnsupportedOperationException.class)
	public void testGetModelVariance() {
		EPSFSampler sampler = new EPSFGaussianSampler(obsKey, calUnit);
		// EPSFGaussianSampler.getModelVariance(SwsInfo)
		sampler.getModelVariance(swsInfo);
	}

	/**
	 * The sub-window form (1, 8) must throw the same exception as the full-window form.
	 */
	@Test(expected = UnsupportedOperationException.class)
	public void testGetModelVarianceSubWindow() {
		EPSFSampler sampler = new EPSFGaussianSampler(obsKey, calUnit);
		// EPSFGaussianSampler.getModelVariance(SwsInfo, int, int)
		sampler.getModelVariance(swsInfo, 1, 8);
	}

	/**
	 * Covariance over the full window is likewise expected to be unsupported.
	 */
	@Test(expected = UnsupportedOperationException.class)
	public void testGetModelCovariance() {
		EPSFSampler sampler = new EPSFGaussianSampler(obsKey, calUnit);
		// EPSFGaussianSampler.getModelCovariance(SwsInfo)
		sampler.getModelCovariance(swsInfo);
	}

	/**
	 * Sub-window covariance is checked separately from the full-window case.
	 */
	@Test(expected = UnsupportedOperationException.class)
	public void testGetModelCovarianceSubWindow() {
		EPSFSampler sampler = new EPSFGaussianSampler(obsKey, calUnit);
		// EPSFGaussianSampler.getModelCovariance(SwsInfo, int, int)
		sampler.getModelCovariance(swsInfo, 1, 8);
	}

	/**
	 * Turning SLC on must raise GaiaRuntimeException rather than being ignored.
	 */
	@Test(expected = GaiaRuntimeException.class)
	public void testSetSlcEnabled() {
		EPSFSampler sampler = new EPSFGaussianSampler(obsKey, calUnit);
		// EPSFGaussianSampler.setSlcEnabled(boolean)
		sampler.setSlcEnabled(true);
	}

	/**
	 * A fresh sampler reports SLC as disabled and as not available.
	 */
	@Test
	public void testSlcMethods() {
		EPSFSampler sampler = new EPSFGaussianSampler(obsKey, calUnit);
		// EPSFGaussianSampler.getSlcEnabled()
		Assert.assertFalse(sampler.getSlcEnabled());

		// EPSFGaussianSampler.hasSlc()
		Assert.assertFalse(sampler.hasSlc());
	}

}
