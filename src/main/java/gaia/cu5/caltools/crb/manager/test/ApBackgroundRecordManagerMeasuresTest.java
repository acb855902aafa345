package gaia.cu5.caltools.crb.manager.test;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordMeasuresGapHandler;
import gaia.cu5.caltools.crb.manager.ApBackgroundManager;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test methods in the {@link ApBackgroundManager} that handle
 * {@link ApBackgroundRecordDt} that created by measures.
 * 
 */
public class ApBackgroundRecordManagerMeasuresTest extends CalibrationToolsTestCase {

	/**
	 * Initialise properties for test.
	 */
	@BeforeClass
	public static void setUp() {
		setUpTheDefaultCdb();
	}

	/**
	 * Test that
	 * {@link gaia.cu5.caltools.crb.handler.ApBackgroundRecordMeasuresGapHandler#recordContainsMeasuresGap(gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt)}
	 * works properly.
	 * 
	 * @throws GaiaException
	 *             Thrown if there is a problem in getting the bkg rate
	 */
	@Test
	public void test() throws GaiaException {
		// The file holds records for ROW1 AF7 that contain a measures gap; the assertions below
		// depend on its contents.
		final List<ApBackgroundRecordDt> recs = IOUtil.readGbin(
				new File("data/test/APB/KNN/ApBackgroundRecordDt_WithGap_ROW1_AF7_36.gbin"),
				ApBackgroundRecordDt.class);
		ApBackgroundManager apManager = CrbFactory.getNewApBackgroundManager(recs);

		// Test that there are two interpolation points around the gap
		// and extrapolation points otherwise.
		final Device dev = Device.of(CCD_ROW.ROW1, CCD_STRIP.AF7);
		final long startObmtNs = TimeUtil.getApproxObmtNsFromRev(2146.);
		final long endObmtNs = TimeUtil.getApproxObmtNsFromRev(2148.);
		// 30 s steps in nanoseconds, so about two revolutions of queries are made.
		final long obmtStepNs = 30000000000L;
		for (long obmt = startObmtNs; obmt < endObmtNs; obmt += obmtStepNs) {
			// AC positions 13, 14, 1979 and 1980 probe both edges of the AC range; the loop only
			// queries, and the status checks follow it.
			apManager.getInstantaneousAstroBackgroundRate(dev, obmt, 13);
			apManager.getInstantaneousAstroBackgroundRate(dev, obmt, 14);
			apManager.getInstantaneousAstroBackgroundRate(dev, obmt, 1979.0);
			apManager.getInstantaneousAstroBackgroundRate(dev, obmt, 1980.0);
		}
		// Revolution 2146 lies before the fitted data, 2147.3 inside a record, 2147.418 inside the
		// gap and 2149 after the data, giving the four expected statuses.
		Assert.assertEquals(BackgroundStatus.EXTRAPOLATION,
				apManager.getApStatus(dev, TimeUtil.getApproxObmtNsFromRev(2146.)));
		Assert.assertEquals(BackgroundStatus.FITTED,
				apManager.getApStatus(dev, TimeUtil.getApproxObmtNsFromRev(2147.3)));
		Assert.assertEquals(BackgroundStatus.INTERPOLATION,
				apManager.getApStatus(dev, TimeUtil.getApproxObmtNsFromRev(2147.418)));
		Assert.assertEquals(BackgroundStatus.EXTRAPOLATION,
				apManager.getApStatus(dev, TimeUtil.getApproxObmtNsFromRev(2149.)));

		// Now test individual records that have been altered to reject.
		ApBackgroundRecordDt badRecA = recs.get(0);
		// These records are changed in place, so any later use of recs sees the altered values.
		badRecA.setAstSplineOrder((byte) 1); // force the record to be linear
												// therefore unusable
		Assert.assertFalse(ApBackgroundRecordMeasuresGapHandler.recordContainsMeasuresGap(badRecA));

		ApBackgroundRecordDt badRecB = recs.get(1);
		// A 1x1 zero covariance matrix stands for zero errors.
		badRecB.setSqrtCovarAst(new double[1][1]); // set the errors to 0 to be
													// chopped out
		Assert.assertFalse(ApBackgroundRecordMeasuresGapHandler.recordContainsMeasuresGap(badRecB));

		ApBackgroundRecordDt badRecC = recs.get(2);
		badRecC.setIsNormalised(false); // mark the record as not normalised
		Assert.assertFalse(ApBackgroundRecordMeasuresGapHandler.recordContainsMeasuresGap(badRecC));
	}
}
