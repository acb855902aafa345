/*
 * Tests the two gate-mode offset and error helpers. One is checked against fixed expected numbers
 * for a single device and time. The other runs the prescan-based estimate over bias records read
 * from a test gbin file, for every non-RVS strip in ROW5.
 */
package gaia.cu5.caltools.biasnonuniformity.util.test;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.biasnonuniformity.util.GateActivationAnomalyUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GateActivationAnomalyUtilsTest extends CalibrationToolsTestCase {

    /**
     * Logger for this class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Test
    public void testGetGateModeOffsetAndError() {
        // Test for a random CCD strip, ROW and observation time
        double[] offsetAndError = GateActivationAnomalyUtils.getGateModeOffsetAndError(Device.of(CCD_ROW.ROW5, CCD_STRIP.AF2),
                TimeUtil.getApproxObmtNsFromRev(2297.0));
        // Element 0 is the offset and element 1 its error for ROW5, AF2 at rev 2297.0. The
        // Double.MIN_NORMAL tolerance makes this an almost exact match.
        double[] expected = new double[] {-0.20782723976162742, 0.0614772804522036};
        Assert.assertArrayEquals(expected, offsetAndError, Double.MIN_NORMAL);
    }

    @Test
    public void testGetGateModeOffsetAndErrorFromPrescans() throws GaiaException {
        setUpTheDefaultCdb();

        List<BiasRecordDt> biasRecords = IOUtil.readGbin(new File("data/test/PEMNU/NURowProcessorTest/"
                + "BiasRecordDt_ROW1_196.gbin"), BiasRecordDt.class);

        for(CCD_STRIP ccdStrip : CCD_STRIP.values()) {
            if(!ccdStrip.isRvs()) {
                Device device = Device.of(CCD_ROW.ROW5, ccdStrip);
                // The return value is not checked, so the loop only requires that no exception is
                // thrown for any strip.
                GateActivationAnomalyUtils.getGateModeOffsetAndErrorFromPrescans(biasRecords, device);
            }
        }
    }

}
