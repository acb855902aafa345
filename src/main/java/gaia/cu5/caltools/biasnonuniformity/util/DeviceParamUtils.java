package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;

/**
 * Utility class used to handle {@link DeviceParam} parameters in a generic way.
 * 
 */
public class DeviceParamUtils {
    
    private static final String COMMA = ",";
    private static final String DASH = "-";
    
    /**
     * Gives a generic string representation of a {@link DeviceParam} object
     * that extends one of the corresponding interfaces.
     * @param dParam {@link DeviceParam} object
     * @return String representation of dParam
     */
    public static <Y extends DeviceParam> String toString(Y dParam){
        // The prefix is the literal text "DeviceParamXX" whatever the concrete subtype is, so the
        // output does not show which interface the object implements.
        StringBuilder toString = new StringBuilder("DeviceParamXX[");
        
        toString.append("Device=");
        // Converting the raw row and strip codes through the enums gives readable names, assuming
        // getCcdRow and getCcdStrip accept every stored code.
        toString.append(CCD_ROW.getCcdRow(dParam.getCcdRow()));
        toString.append(DASH);
        toString.append(CCD_STRIP.getCcdStrip(dParam.getCcdStrip()));
        toString.append(DASH);
        
        toString.append("BinAl:");
        toString.append(dParam.getBinningAl());
        toString.append(DASH);
        toString.append("BinAc:");
        toString.append(dParam.getBinningAc());
        // Fields within the device part are separated by dashes and the groups by commas, for
        // example Device=<row>-<strip>-BinAl:a-BinAc:b,SolutionId=...
        toString.append(COMMA);
        
        toString.append("SolutionId=");
        toString.append(dParam.getSolutionId());
        toString.append(COMMA);
        
        toString.append("Origin=");
        toString.append(dParam.getOrigin());
        toString.append(COMMA);
        
        toString.append("CreationDate=");
        toString.append(dParam.getCreationDate());
        toString.append(COMMA);
        
        toString.append("TStart=");
        toString.append(dParam.getStartTime());
        
        return toString.toString();
    }
    
    
    /**
     * Returns the {@link Device} object associated with a generic DeviceParam object.
     * @param dParam {@link DeviceParam} object
     * @return The {@link Device} associated with the dParam 
     */
    public static <Y extends DeviceParam> Device getDevice(Y dParam){
        // Builds the same Device key as DeviceParam03Utils, so results from the two can be
        // compared directly.
        CCD_ROW ccdRow = CCD_ROW.getCcdRow(dParam.getCcdRow());
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(dParam.getCcdStrip());
        return Device.of(ccdRow, ccdStrip);
    }
    
}
