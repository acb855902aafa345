/*
 * Builds the initial and the default serial CDM parameter library from the same solution id,
 * statuses and start time. It checks that both keep those values and hold one entry per SM, AF and
 * XP device. It then checks the trap values of the initial library, the single zero-density
 * species of the default one, and how the validator grades each. Last, it checks the single-device
 * default library built from the same arguments.
 */
package gaia.cu5.caltools.cti.cdm.util;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.cti.util.SerialCdmParameterLibraryValidator;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The initial library (two trap species per device, the starting point of a calibration) and
 * the default library (no traps) hold one entry for every SM, AF and XP device.
 */
public class SerialCdmParameterLibrariesTest extends CalibrationToolsTestCase {

    /**
     * Approximate OBMT of revolution 1000; every library here takes it as its start, so the
     * start-time assertions compare against this one value.
     */
    private static final long START = TimeUtil.getApproxObmtNsFromRev(1000.0);

    @Test
    public void testInitialAndDefaultLibrariesCoverEveryDevice() throws GaiaException {
        SerialCdmParameterLibrary initial = SerialCdmParameterInitialLibraryUtil.getAllInitialDeviceSerialCdm03Parameters(
                7L, ODCQualificationStatus.UNDEFINED, ODCLibraryStatus.DEFAULT, START);
        SerialCdmParameterLibrary empty = SerialCdmParameterDefaultLibraryUtil.getDefaultSerialCdmParameterLibrary(7L,
                ODCQualificationStatus.UNDEFINED, ODCLibraryStatus.DEFAULT, START);

        List<Device> devices = LibraryUtil.getSmAfXpDevices();
        for (SerialCdmParameterLibrary lib : new SerialCdmParameterLibrary[] { initial, empty }) {
            Assert.assertEquals(7L, lib.getSolutionId());
            Assert.assertEquals(START, lib.getObmtStartTime());
            Assert.assertEquals(ODCLibraryStatus.DEFAULT, lib.getLibraryStatus());
            Assert.assertEquals(devices.size(), lib.getDeviceParameters().length);
            // A map keeps one key per device, so a size equal to the array length means no device
            // repeats in the array.
            Assert.assertEquals(devices.size(),
                    SerialCdmParameterLibraryValidator.mapDeviceParams(lib.getDeviceParameters()).size());
        }

        // Initial: T1 and T2 traps from column 0 in every device, retrapping, charge volume coefficient 0.71.
        for (DeviceSerialCdmParameters dev : initial.getDeviceParameters()) {
            Assert.assertTrue(dev.getRetrapping());
            // A delta of 0.0 demands exact equality: these are fixed constants of the initial
            // library, so any change to them must be mirrored here.
            Assert.assertEquals(0.71, dev.getChargeVolumeCoeff()[0], 0.0);
            Cdm03Parameters[] species = dev.getCdmParameters();
            Assert.assertEquals(2, species.length);
            // The order of the species array is tested too: index 0 must be the species with
            // density 0.3 and release timescale 1.81e-7, index 1 the one with 2.28 and 0.58e-7.
            Assert.assertEquals(0.3, species[0].getTrapDensity()[0], 0.0);
            Assert.assertEquals(1.81e-7, species[0].getReleaseTimescale(), 0.0);
            Assert.assertEquals(2.28, species[1].getTrapDensity()[0], 0.0);
            Assert.assertEquals(0.58e-7, species[1].getReleaseTimescale(), 0.0);
        }
        // The initial library passes the validator; the empty one has zero trap densities, which it refuses.
        Assert.assertEquals(ODCQualificationStatus.GOOD, new SerialCdmParameterLibraryValidator(initial).getAutoStatus());
        for (DeviceSerialCdmParameters dev : empty.getDeviceParameters()) {
            // The default library keeps one species per device rather than an empty array, and its
            // density is 0.
            Assert.assertEquals(1, dev.getCdmParameters().length);
            Assert.assertEquals(0.0, dev.getCdmParameters()[0].getTrapDensity()[0], 0.0);
        }
        // The validator still builds on a trap-free library and grades it, rather than throwing.
        Assert.assertEquals(ODCQualificationStatus.BAD, new SerialCdmParameterLibraryValidator(empty).getAutoStatus());

        // The single-device default library holds ROW2 AF2 only.
        Map<Device, DeviceSerialCdmParameters> one = SerialCdmParameterLibraryValidator
                .mapDeviceParams(SerialCdmParameterDefaultLibraryUtil.getDefaultDeviceSerialCdm03Parameters(7L,
                        ODCQualificationStatus.UNDEFINED, ODCLibraryStatus.DEFAULT, START).getDeviceParameters());
        Assert.assertEquals(1, one.size());
        Assert.assertTrue(one.containsKey(Device.of(CCD_ROW.ROW2, CCD_STRIP.AF2)));
        // It carries the given id, statuses and start time too.
        SerialCdmParameterLibrary single = SerialCdmParameterDefaultLibraryUtil.getDefaultDeviceSerialCdm03Parameters(7L,
                ODCQualificationStatus.UNDEFINED, ODCLibraryStatus.DEFAULT, START);
        // Built a second time from the same arguments so the header values can be read from the
        // library object itself.
        Assert.assertEquals(7L, single.getSolutionId());
        Assert.assertEquals(START, single.getObmtStartTime());
        Assert.assertEquals(ODCLibraryStatus.DEFAULT, single.getLibraryStatus());
        // The qualification status passed in comes back unchanged as the auto qualification
        // status, so building the library sets no grade of its own.
        Assert.assertEquals(ODCQualificationStatus.UNDEFINED, single.getAutoQualificationStatus());
    }
}
