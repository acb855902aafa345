/*
 * Checks that copying default device parameters into a DeviceParam03 that has only its row and
 * strip set reports success. The copy must also fill all four nested groups: common baseline,
 * flushes, glitches and intra-TDI phase anomaly.
 */
package gaia.cu5.caltools.biasnonuniformity.util.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.DeviceParam03Impl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.biasnonuniformity.util.DeviceParam03Utils;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

public class DeviceParam03UtilsTest extends CalibrationToolsTestCase {

    @Test
    public void testCopyDefaultDeviceParameters() {
        DeviceParam03 devPar = new DeviceParam03Impl();
        devPar.setCcdRow(CCD_ROW.ROW1.getCcdRowNumber());
        devPar.setCcdStrip(CCD_STRIP.AF8.getCcdStripNumber());
        // The boolean result and each nested group are checked separately, so a copy that returns
        // true but leaves any group null still fails.
        boolean ok = DeviceParam03Utils.copyDefaultDeviceParameters(devPar);
        Assert.assertTrue("Method stus returned as not OK!", ok);
        Assert.assertTrue("Encapsulated common baseline parameters are null (not copied)!", devPar.getCommonBaseline()!=null);
        Assert.assertTrue("Encapsulated flush parameters are null (not copied)!", devPar.getFlushes()!=null);
        Assert.assertTrue("Encapsulated glitch parameters are null (not copied)!", devPar.getGlitches()!=null);
        Assert.assertTrue("Encapsulated ITPA parameters are null (not copied)!", devPar.getIntraTdiPhaseAnomaly()!=null);
    }

}
