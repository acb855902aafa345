package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test the WindowCenteringOffsetsUtil class
 * 
 *
 */

public class WindowCenteringOffsetsUtilTest extends CalibrationToolsTestCase {

    /** Logger object **/
    protected static final Logger LOGGER = LoggerFactory.getLogger(WindowCenteringOffsetsUtilTest.class
            .getCanonicalName());

    /**
     * Test the method to get the Window Centering Offsets using nominal inputs.
     */
    @Test
    public void testGetWindowCenteringOffsetsNominal() {
        
        // create one strips list applicable to all FOVs
        List<CCD_STRIP> afStrips = Arrays.asList(CCD_STRIP.AF1, CCD_STRIP.AF2, CCD_STRIP.AF3, CCD_STRIP.AF4,
                CCD_STRIP.AF5, CCD_STRIP.AF6, CCD_STRIP.AF7, CCD_STRIP.AF8, CCD_STRIP.AF9_WFS);

        // List of strips for FOV 1
        List<CCD_STRIP> fov1Strips = new LinkedList<>(Arrays.asList(CCD_STRIP.SM1));
        // Each FOV list starts with its own SM strip followed by the shared AF strips. Copying
        // into a LinkedList keeps the shared list itself unchanged.
        fov1Strips.addAll(afStrips);
        
        // List of strips for FOV 2
        List<CCD_STRIP> fov2Strips = new LinkedList<>(Arrays.asList(CCD_STRIP.SM2));
        fov2Strips.addAll(afStrips);

        Map<FOV, List<CCD_STRIP>> stripsByFov = new EnumMap<>(FOV.class);
        stripsByFov.put(FOV.FOV1, fov1Strips);
        stripsByFov.put(FOV.FOV2, fov2Strips);

        // Check for FOVs, rows, and strips
        for (FOV fov : FOV.MotionFovs) {
            // Every row is paired with every strip of the FOV, with the one combination that does
            // not exist skipped below.
            for (CCD_ROW row : CCD_ROW.values()) {
                for (CCD_STRIP strip : stripsByFov.get(fov)) {
                    
                    // Skip AF9_WFS on row 4, where this strip doesn't exist
                    if ((row == CCD_ROW.ROW4) && (strip == CCD_STRIP.AF9_WFS)) {
                        // Without this skip the lookup would throw, as
                        // testGetWindowCenteringOffsetsNonNominal2 expects.
                        continue;
                    }
                    // Revolutions 1080 up to but not including 15000 in steps of 10, about 1392
                    // epochs per FOV, row and strip, so the offsets are checked across the whole
                    // time span.
                    for (double obmtRev = 1080; obmtRev < 15000; obmtRev += 10) {
                        long obmtNs = TimeUtil.getApproxObmtNsFromRev(obmtRev);
                        double wcoAl = WindowCenteringOffsetsUtil
                                .getAlCenteringOffset(fov, row, strip, obmtNs);
                        Assert.assertTrue(Double.isFinite(wcoAl));
                        double wcoAc = WindowCenteringOffsetsUtil
                                .getAcCenteringOffset(fov, row, strip, obmtNs);
                        Assert.assertTrue(Double.isFinite(wcoAc));
                    }
                }
            }
        }
        
    }
    
    /**
     * Test the method for obtaining the Window Centering Offsets using an invalid
     * combination of FOV, ROW and STRIP, that is the SM2 strip on FOV1.
     */
    @Test (expected = GaiaRuntimeException.class)
    public void testGetWindowCenteringOffsetsNonNominal1() {
        
        FOV fov = FOV.FOV1;
        CCD_ROW row = CCD_ROW.ROW1;
        // SM2 exists only for FOV2, so combining it with FOV1 must throw GaiaRuntimeException.
        CCD_STRIP strip = CCD_STRIP.SM2;
        long obmtNs = TimeUtil.getApproxObmtNsFromRev(4500);
        
        WindowCenteringOffsetsUtil.getAlCenteringOffset(fov, row, strip, obmtNs);
        
    }
    
    /**
     * Test the method for obtaining the Window Centering Offsets using an invalid
     * combination of FOV, ROW and STRIP, that is the AF9_WFS strip on row 4.
     */
    @Test (expected = GaiaRuntimeException.class)
    public void testGetWindowCenteringOffsetsNonNominal2() {
        
        FOV fov = FOV.FOV1;
        CCD_ROW row = CCD_ROW.ROW4;
        CCD_STRIP strip = CCD_STRIP.AF9_WFS;
        long obmtNs = TimeUtil.getApproxObmtNsFromRev(4500);
        
        // Row 4 has no AF9_WFS strip; the lookup must throw regardless of FOV or time.
        WindowCenteringOffsetsUtil.getAlCenteringOffset(fov, row, strip, obmtNs);
        
    }

}
