/*
 * Checks that getInterpolatedRecord fills the gap between two constant-bias records with a
 * straight line. The left record holds 1100 ADU over AL 0..10 and the right holds 2200 ADU over AL
 * 50..60, so the filler spans 11..49. The returned record is evaluated through a BiasRecordHandler
 * at both gap edges and at time 30, where the line from 1100 to 2200 reaches 1650.
 */
package gaia.cu5.caltools.bias.util.test;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.handler.BiasRecordHandler;
import gaia.cu5.caltools.bias.util.BiasInterpolationUtils;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.PrescanUtilities;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test to check the behavior of the methods to generate intermediate records
 */
public class BiasInterpolationUtilsTest extends CalibrationToolsTestCase {

    /**
     * Both records use the same row and strip, because the filler takes its device only from the
     * left record.
     */
    private static final byte CCD_STRIP_NUMBER = CCD_STRIP.AF1.getCcdStripNumber();
    private static final byte CCD_ROW_NUMBER = CCD_ROW.ROW1.getCcdRowNumber();
    private static final double BIAS_LEFT = 1100.0d;
    private static final double BIAS_RIGHT = 2200.0d;

    /**
     * The left window ends at 10 and the right window starts at 50, which leaves a gap of 39 AL
     * samples, 11..49.
     */
    private static final long START_TIME_LEFT = 0L;
    private static final long END_TIME_LEFT = 10L;
    private static final long START_TIME_RIGHT = 50L;
    private static final long END_TIME_RIGH = 60L;

    /**
     * Absolute tolerance used when comparing evaluated bias levels.
     */
    private static final double DELTA = 0.000000001d;

    /**
     * Test to check the interpolatio of records works
     * 
     * @throws GaiaException
     */
    @Test
    public void testInterpolatedRecord() throws GaiaException {
        // Generate the prescan records
        final BiasRecordDt leftrec = PrescanUtilities.getPrescanSpline(
                                                                       new double[]
                                                                       {
                                                                           BIAS_LEFT,
                                                                           BIAS_LEFT
                                                                       },
                                                                       new double[]
                                                                       {
                                                                           START_TIME_LEFT,
                                                                           END_TIME_LEFT
                                                                       });
        leftrec.setCcdRow(CCD_ROW_NUMBER);
        leftrec.setCcdStrip(CCD_STRIP_NUMBER);
        leftrec.setStartTime(START_TIME_LEFT);
        leftrec.setEndTime(END_TIME_LEFT);
        leftrec.setBinningAc((byte) 1);
        leftrec.setBinningAl((byte) 1);
        leftrec.setAlMin(START_TIME_LEFT);
        leftrec.setAlMax(END_TIME_LEFT);
        // Both splines are built on the 0..10 time grid; the setters that follow move the right
        // record's times and AL window to 50..60.
        final BiasRecordDt rightrec = PrescanUtilities.getPrescanSpline(
                                                                        new double[]
                                                                        {
                                                                            BIAS_RIGHT,
                                                                            BIAS_RIGHT
                                                                        },
                                                                        new double[]
                                                                        {
                                                                            START_TIME_LEFT,
                                                                            END_TIME_LEFT
                                                                        });
        rightrec.setCcdRow(CCD_ROW_NUMBER);
        rightrec.setCcdStrip(CCD_STRIP_NUMBER);
        rightrec.setStartTime(START_TIME_RIGHT);
        rightrec.setEndTime(END_TIME_RIGH);
        rightrec.setBinningAc((byte) 1);
        rightrec.setBinningAl((byte) 1);
        rightrec.setAlMin(START_TIME_RIGHT);
        rightrec.setAlMax(END_TIME_RIGH);

        final BiasRecordDt interRecordDt = BiasInterpolationUtils.getInterpolatedRecord(leftrec, rightrec);
        final BiasRecordHandler interHandler = new BiasRecordHandler(interRecordDt);

        // AL 11 is the first time in the gap, so the filler must equal the left level there; AL 49
        // is the last time, where it must equal the right level.
        Assert.assertEquals(BIAS_LEFT, interHandler.getInstantaneousBias(END_TIME_LEFT + 1, null), DELTA);
        Assert.assertEquals(BIAS_RIGHT, interHandler.getInstantaneousBias(START_TIME_RIGHT - 1, null), DELTA);

        // (50 + 10) / 2 = 30, and 1100 + (30 - 11) * 1100 / 38 = 1650, the mean of the two levels.
        Assert.assertEquals(1650, interHandler.getInstantaneousBias((START_TIME_RIGHT + END_TIME_LEFT) / 2, null), DELTA);

    }
}
