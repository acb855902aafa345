package gaia.cu5.caltools.cti.cdm.util.test;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu5.caltools.cti.cdm.util.Cdm03ParametersDefaultUtils;
import gaia.cu5.caltools.cti.cdm.util.Cdm03ParametersInitialUtil;

import org.junit.Assert;
import org.junit.Test;

/**
 * Checks the fixed CDM03 parameter sets returned by the default and initial utility classes,
 * asserting exact values with a zero delta so any change to a constant shows up here.
 */
public class Cdm03ParametersUtilsTest {
    @Test
    public void testGetDefaultCdm03Parameters() {
        // Instantiating the utility class exercises its constructor, even though every getter used
        // below is static.
        new Cdm03ParametersDefaultUtils();
        Cdm03Parameters testCdm03Pars = Cdm03ParametersDefaultUtils.getDefaultCdm03Parameters();

        Assert.assertNotNull(testCdm03Pars);

        // The default set carries a single trap species with zero density.
        final double defaultTrapDensity[] = { 0.000 };

        /* Note: If this test fails, please update the test accordingly AND notify the OU-CAL OOI.
         *       The Cdm03 parameters are key elements in CDM03, changing them will impact the 
         *       behaviour of the algorithm!
         */
        Assert.assertArrayEquals(defaultTrapDensity, testCdm03Pars.getTrapDensity(), 0);
    }

    @Test
    public void testGetInitialT1Cdm03Parameters() {
        new Cdm03ParametersInitialUtil();
        Cdm03Parameters testCdm03Pars = Cdm03ParametersInitialUtil.getInitialT1Cdm03Parameters();

        Assert.assertNotNull(testCdm03Pars);

        // Trap species T1 has one density value of 0.3; with a zero delta the stored double must
        // equal the literal exactly.
        final double t1TrapDensity[] = { 0.300 };

        /* Note: If this test fails, please update the test accordingly AND notify the OU-CAL OOI.
         *       The Cdm03 parameters are key elements in CDM03, changing them will impact the 
         *       behaviour of the algorithm!
         */
        Assert.assertArrayEquals(t1TrapDensity, testCdm03Pars.getTrapDensity(), 0);

        final double t1CaptureCrossSection = 1.0;
        Assert.assertEquals(t1CaptureCrossSection, testCdm03Pars.getCaptureCrossSection(), 0);

        // 0.181e-6 is compared bit for bit, so it must be written the same way the utility writes
        // it, or the parsed doubles could differ.
        final double t1ReleaseTimescale = 0.181e-6;
        Assert.assertEquals(t1ReleaseTimescale, testCdm03Pars.getReleaseTimescale(), 0);
    }

    /**
     * Trap species T2 is checked the same way as T1, apart from the constructor call.
     */
    @Test
    public void testGetInitialT2Cdm03Parameters() {
        Cdm03Parameters testCdm03Pars = Cdm03ParametersInitialUtil.getInitialT2Cdm03Parameters();

        Assert.assertNotNull(testCdm03Pars);

        final double t2TrapDensity[] = { 2.28 };

        /* Note: If this test fails, please update the test accordingly AND notify the OU-CAL OOI.
         *       The Cdm03 parameters are key elements in CDM03, changing them will impact the 
         *       behaviour of the algorithm!
         */
        Assert.assertArrayEquals(t2TrapDensity, testCdm03Pars.getTrapDensity(), 0);

        final double t2CaptureCrossSection = 1.0;
        Assert.assertEquals(t2CaptureCrossSection, testCdm03Pars.getCaptureCrossSection(), 0);

        // 58e-9 must equal the stored release timescale exactly, with a zero tolerance.
        final double t2ReleaseTimescale = 58e-9;
        Assert.assertEquals(t2ReleaseTimescale, testCdm03Pars.getReleaseTimescale(), 0);
    }

}
