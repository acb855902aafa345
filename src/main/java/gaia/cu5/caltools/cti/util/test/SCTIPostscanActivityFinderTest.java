/*
 * Checks that an activity finder, built from the CI parameters of every CCD row between
 * revolutions 300 and 5230, maps times to activity indices and reports the time ranges of each
 * activity. setUp loads the default calibration database before each test, and the parameter query
 * in testFinder depends on it. All times are approximate OBMT nanoseconds converted from
 * revolution numbers.
 */
package gaia.cu5.caltools.cti.util.test;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.cti.util.SCTIPostscanActivityFinder;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.LongRange;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCTIPostscanActivityFinderTest extends CalibrationToolsTestCase {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Before
    public void setUp() throws GaiaException {

	CalibrationToolsTestCase.setUpTheDefaultCdb();
    }

    @Test
    public void testFinder() throws GaiaException {

	// Parameters from all rows are pooled into one list, so the finder sees every row at once.
	List<CiParam> ciParams = new ArrayList<CiParam>();
	for (CCD_ROW ccdRow : CCD_ROW.values()) {
	    List<CiParam> rowCiParams = GaiaFactory.getCdbDataManager().getVpuParameter(CiParam.class, ccdRow,
		    TimeUtil.getApproxObmtNsFromRev(300), TimeUtil.getApproxObmtNsFromRev(5230));

	    ciParams.addAll(rowCiParams);
	}

	SCTIPostscanActivityFinder actFinder = new SCTIPostscanActivityFinder(ciParams);

	// The expected index is -1 at revolutions 300 and 440, while 314.7 and 736.0 give activities 0
	// and 1.
	Assert.assertEquals(-1, actFinder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(300)));
	Assert.assertEquals(0, actFinder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(314.7)));
	Assert.assertEquals(1, actFinder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(736.0)));
	Assert.assertEquals(-1, actFinder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(440.0)));

	LongRange activityOBMTRange = actFinder.getActivityOBMTRange(0);
	Assert.assertEquals(TimeUtil.getApproxObmtNsFromRev(314.68832824867843), activityOBMTRange.getMinimumLong());
	Assert.assertEquals(TimeUtil.getApproxObmtNsFromRev(315.2842541746907), activityOBMTRange.getMaximumLong());

	// This range starts where activity 0's whole range does but ends sooner, at revolution 314.73
	// instead of 315.28.
	LongRange rowRange = actFinder.getActivityOBMTRange(0, CCD_ROW.ROW1);
	Assert.assertEquals(TimeUtil.getApproxObmtNsFromRev(314.68832824867843), rowRange.getMinimumLong());
	Assert.assertEquals(TimeUtil.getApproxObmtNsFromRev(314.732726396833), rowRange.getMaximumLong());

	// The map's entry for key 0 must equal the range fetched by index, so both lookups must agree.
	Map<Integer, LongRange> activityOBMTRanges = actFinder.getActivityOBMTRanges();
	Assert.assertEquals(5, activityOBMTRanges.size());
	Assert.assertEquals(activityOBMTRange, activityOBMTRanges.get(0));
    }

}
