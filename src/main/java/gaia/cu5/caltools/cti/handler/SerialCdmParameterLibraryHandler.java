/*
 * Builds one DeviceSerialCdmParametersHandler for each device entry of a
 * SerialCdmParameterLibrary, keyed by the Device formed from that entry's CCD row and strip.
 * Callers can then fetch the per-device handler by Device alone.
 */
package gaia.cu5.caltools.cti.handler;

import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.EnumMap;
import java.util.Map;

public class SerialCdmParameterLibraryHandler {

    private final Map<Device, DeviceSerialCdmParametersHandler> deviceMap = new EnumMap<Device, DeviceSerialCdmParametersHandler>(
            Device.class);
    private final SerialCdmParameterLibrary library;

    public SerialCdmParameterLibraryHandler(SerialCdmParameterLibrary library) {
        this.library = library;
        for (DeviceSerialCdmParameters pars : this.library.getDeviceParameters()) {
            Device device = Device.of(CCD_ROW.getCcdRow(pars.getCcdRow()),
                    CCD_STRIP.getCcdStrip(pars.getCcdStrip()));
            // If two entries resolve to the same Device, the later one replaces the earlier in the
            // map.
            deviceMap.put(device, new DeviceSerialCdmParametersHandler(pars));
        }

    }

    public DeviceSerialCdmParametersHandler
            getSerialCdmParameterHandlerForDevice(Device device) {
        // Returns null for a device that had no entry in the library.
        return deviceMap.get(device);
    }
}
