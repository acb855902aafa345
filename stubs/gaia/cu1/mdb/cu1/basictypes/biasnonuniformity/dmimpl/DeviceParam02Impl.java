/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam02;

public class DeviceParam02Impl extends DeviceParamImpl implements DeviceParam02 {
    private static final long serialVersionUID = 1L;
}
