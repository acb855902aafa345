/*
 * Smoke test for StitchUtil: logs the block-index map without asserting on it, then checks one
 * seventeen-column phase value.
 */
package gaia.cu5.caltools.ccd.util.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.ccd.util.StitchUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.TreeMap;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StitchUtilTest extends CalibrationToolsTestCase {

    /** Logger. */
    protected static final Logger logger = LoggerFactory.getLogger(StitchUtilTest.class);


    @Test
    public void testNominal() throws GaiaException {

        // The map is keyed by block start and is only logged here.
        TreeMap<Integer, Integer> blockIndexByStart = StitchUtil.getBlockIndexByStart();
        
        logger.info("keys = " + blockIndexByStart.keySet());
        logger.info("vals = " + blockIndexByStart.values());
        
        // Column 100 must give phase 7.
        Assert.assertEquals(7, StitchUtil.getSeventeenColumnPhase(100));
    }

}
