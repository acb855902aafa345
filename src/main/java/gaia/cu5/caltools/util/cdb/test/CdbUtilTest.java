/*
 * Checks that CdbUtil reports exactly one permanent gate, GATE1, for CCD row 1 strip AF8 at the
 * approximate on-board time of revolution 523, using the default calibration database.
 */
package gaia.cu5.caltools.util.cdb.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.cdb.CdbUtil;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdbUtilTest extends CalibrationToolsTestCase {
    static protected Logger logger = LoggerFactory.getLogger(CdbUtilTest.class
            .getCanonicalName());


    @Before
    public void setUp() {
        // Loads the default CDB before every test, so the static CdbUtil lookup has data to read.
        setUpTheDefaultCdb();
    }


    @Test    
    public void testPermanentGateMethod() throws GaiaException {
        Set<CCD_GATE> permanentCcdGates = CdbUtil.getPermanentCcdGates(CCD_ROW.ROW1,
                CCD_STRIP.AF8, TimeUtil.getApproxObmtNsFromRev(523));
        // EnumSet equality is set equality, so the assertion fails on an extra gate as well as on
        // a missing one.
        Set<CCD_GATE> expectedGates = EnumSet.noneOf(CCD_GATE.class);
        expectedGates.add(CCD_GATE.GATE1);
        Assert.assertEquals(expectedGates, permanentCcdGates);
    }
}
