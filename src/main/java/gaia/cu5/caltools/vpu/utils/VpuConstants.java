/*
 * Shared constants: an XP CTI offset, the inclusive AC pixel bounds of the CCD light-sensitive
 * area and the priority limits.
 */
package gaia.cu5.caltools.vpu.utils;

import gaia.cu1.params.BasicParam;

import org.apache.commons.lang3.Range;

public class VpuConstants {
    
    public static final int XP_CTI_OFFSET = 0;    
    
    public static final int AC_SENSITIVE_MIN = BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_ZEROPOINT;
    /**
     * The minus one makes this the last sensitive pixel, so a zero point Z with P pixels covers Z
     * to Z+P-1.
     */
    public static final int AC_SENSITIVE_MAX = AC_SENSITIVE_MIN + BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL - 1;

    public static final short LOWEST_PRIORITY = (short) 0;
    public static final short HIGHEST_PRIORITY = (short) 255;

    /**
     * Range.between includes both ends, matching the inclusive min and max.
     */
    public static final Range<Integer> AC_SENSITIVE_RANGE = Range.between(AC_SENSITIVE_MIN, AC_SENSITIVE_MAX);

}
