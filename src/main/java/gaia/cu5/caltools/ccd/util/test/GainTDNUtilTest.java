/*
 * Calls GainTDNUtil.getCalToolsTDN for ROW2 and AF5 with the default CDB loaded; there are no
 * assertions, so the test passes if the call does not throw.
 */
package gaia.cu5.caltools.ccd.util.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.util.GainTDNUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GainTDNUtilTest extends CalibrationToolsTestCase {

    protected static final Logger logger = LoggerFactory.getLogger(GainTDNUtilTest.class);

    @BeforeClass
    public static void init() {
        CalibrationToolsTestCase.setUpTheDefaultCdb();
    }

    @Test
    public void test() throws GaiaException {
        CCD_ROW ccdRow = CCD_ROW.ROW2;
        CCD_STRIP ccdStrip = CCD_STRIP.AF5;
        // getApproxObmtNsFromRev turns the number 2131 into an approximate time in nanoseconds for
        // the lookup.
        long obmtNs = TimeUtil.getApproxObmtNsFromRev(2131);
        GainTDNUtil.getCalToolsTDN(ccdRow, ccdStrip, obmtNs);
    }
}
