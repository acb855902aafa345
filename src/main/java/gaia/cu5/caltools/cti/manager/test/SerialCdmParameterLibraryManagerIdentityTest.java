/*
 * Checks that the identity serial CTI manager passes a line through unchanged. A ramp of charges,
 * one per CCD column, is clocked in, and the line read out must match it exactly.
 */
package gaia.cu5.caltools.cti.manager.test;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.cti.manager.SerialCdmParameterLibraryManagerIdentity;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

public class SerialCdmParameterLibraryManagerIdentityTest extends CalibrationToolsTestCase {
    @Test
    public void testSerialCtiManagerIdentity() {
        // Covers the whole OBMT range from zero upward for one fixed device.
        SerialCdmParameterLibraryManagerIdentity testManager =
            new SerialCdmParameterLibraryManagerIdentity(0, Long.MAX_VALUE, Device.of(CCD_ROW.ROW5, CCD_STRIP.AF5));
        double[] lineChargeIn = new double[BasicParam.Satellite.CCD_NUMBEROFCOLUMNS];
        // Ramp input: column i holds charge i, so any reordering or change of values shows up.
        for (int i = 0; i < BasicParam.Satellite.CCD_NUMBEROFCOLUMNS; i++)
            lineChargeIn[i] = i;
        testManager.clockParallel(lineChargeIn);
        double[] outputTestLine = testManager.lineChargesOut();
        for (int i = 0; i < BasicParam.Satellite.CCD_NUMBEROFCOLUMNS; i++)
            Assert.assertArrayEquals(lineChargeIn, outputTestLine, 0D);
    }
}
