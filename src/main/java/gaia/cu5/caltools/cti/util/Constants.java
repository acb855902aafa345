/*
 * Derived serial-register sizes and a clock conversion factor shared by the CTI code.
 */
package gaia.cu5.caltools.cti.util;

import gaia.cu1.params.BasicParam;

public class Constants {

    public static final int ACTIVE_PRESCAN_ELEMENTS = BasicParam.Satellite.CCD_PRESCANAREA_PIXEL - 1;
    
    /**
     * Sum of the prescan elements above and the light-sensitive across-scan pixels.
     */
    public static final int SERIAL_REGISTER_ACTIVE_LENGTH = ACTIVE_PRESCAN_ELEMENTS + BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL;

    public static final double TMC_TO_SECONDS = 1e-6/BasicParam.Satellite.CDU.MASTERCLOCK_FREQUENCY;
    
   
    public static final int EXPECTED_NUMBER_OF_SPO = 6;

}
