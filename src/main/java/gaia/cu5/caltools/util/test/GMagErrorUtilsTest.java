/*
 * Calls GMagErrorUtils conversions between flux and G magnitude errors. It checks only whether
 * each result is finite or NaN, not its exact value: a positive flux gives a finite magnitude
 * error, a typical magnitude gives a finite flux error, and zero flux gives NaN.
 */
package gaia.cu5.caltools.util.test;

import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.GMagErrorUtils;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link GMagErrorUtils} class.
 * 
 */
public class GMagErrorUtilsTest extends CalibrationToolsTestCase {

    @Test
    public void testMagError() {

        double flux = 1.7515e+2;
        double fluxError = 5.036e+1;
        double gMagError = GMagErrorUtils.getGMagError(flux,fluxError);

        Assert.assertTrue(Double.isFinite(gMagError));
    }

    @Test
    public void testFluxErrorWithNominalGpdbZeroPoint() {

        double mag = 1.867e+1;
        double magError = 0.246;
        double fluxError = GMagErrorUtils.getGFluxErrorWithNominalGpdbZeroPoint(mag, magError);

        Assert.assertTrue(Double.isFinite(fluxError));
    }
    
    @Test
    public void testMagErrorForZeroFlux() {

        // With zero flux, the expected result is a NaN return rather than an exception or an
        // infinity.
        double flux = 0.0;
        double fluxError = 5.036e+1;
        double gMagError = GMagErrorUtils.getGMagError(flux,fluxError);

        Assert.assertTrue(Double.isNaN(gMagError));
    }
}
