/*
 * Wraps a library of initial CDM03 serial parameters in a SerialCdmParameterLibraryHandler. Then,
 * for every device listed by LibraryUtil.getSmAfXpDevices and every trap species, it checks that
 * the column-level trap density at column 1000 equals the first trap-density entry.
 */
package gaia.cu5.caltools.cti.handler.test;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.cti.cdm.util.SerialCdmParameterInitialLibraryUtil;
import gaia.cu5.caltools.cti.handler.SerialCdmParameterLibraryHandler;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

public class SerialCdmParameterLibraryHandlerTest extends
        CalibrationToolsTestCase {

    @Test
    public void testSerialCdmLibraryHandler() {

        SerialCdmParameterLibrary lib = SerialCdmParameterInitialLibraryUtil
                .getAllInitialDeviceSerialCdm03Parameters(0L,
                        ODCQualificationStatus.GOOD, ODCLibraryStatus.FITTED,
                        0L);
        SerialCdmParameterLibraryHandler libHandler = 
                new SerialCdmParameterLibraryHandler(lib);

        for (Device dev : LibraryUtil.getSmAfXpDevices()) {
            CCD_ROW ccdRow = dev.getCcdRow();
            CCD_STRIP ccdStrip = dev.getCcdStrip();
            // Rebuilding the Device from its row and strip goes through Device.of, the same
            // factory the handler uses to build its map keys.
            Device device = Device.of(ccdRow, ccdStrip);
            // If the library had no entry for this device, the lookup would return null and the
            // chained call would throw NullPointerException.
            DeviceSerialCdmParameters pars = libHandler
                    .getSerialCdmParameterHandlerForDevice(device)
                    .getDeviceSerialCdmParameters();
            for (short speciesNum = 0; speciesNum < pars.getCdmParameters().length; speciesNum++) {
                double expected = pars.getCdmParameters()[speciesNum]
                        .getTrapDensity()[0];
                double paramValue =
                        libHandler.getSerialCdmParameterHandlerForDevice(device)
                                .getColumnLevelParameter(
                                        pars.getCdmParameters()[speciesNum]
                                                .getTrapDensity(),
                                        speciesNum, (short) 1000);
                // Expecting element zero assumes column 1000 lies in the first start-position
                // block for each species.
                Assert.assertEquals(paramValue, expected, 0.0);
            }
        }
    }
}
