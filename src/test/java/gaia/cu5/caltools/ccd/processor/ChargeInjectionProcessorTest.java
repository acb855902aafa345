/*
 * Feeds charge-injection telemetry of one CCD row into a ChargeInjectionProcessor and checks the
 * phasing file it writes. Each file line gives a row, a strip and the first and last TDI1 line of
 * a run of injections with a constant phase. A second test checks that additions are refused
 * before a row is set, for another row, and when they do not come after the last injection already
 * added.
 */
package gaia.cu5.caltools.ccd.processor;

import gaia.cu1.mdb.cu3.idt.raw.dm.ChargeInjection;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.ChargeInjectionImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The CI phasing file, one line per range of injections with a constant phase.
 */
public class ChargeInjectionProcessorTest extends CalibrationToolsTestCase {

    /** First injection [TDI1], at revolution 1100. */
    private static final long T0 = TimeUtil.getApproxObmtNsFromRev(1100) / TimeUtil.TDI_TO_NANOSEC;

    /** Telemetry of injections at the given TDI1 lines, stamped 4501 lines early and 1 us into the line. */
    private static ChargeInjection injections(CCD_ROW row, CCD_STRIP strip, long firstTdi, int periodTdi, int count) {
        // Injection k sits at TDI1 line firstTdi + k × periodTdi. Its time stamp is 4501 lines
        // earlier and 1000 ns into that line. The expected file lists the unshifted lines, so the
        // processor has to undo both offsets.
        long[] times = new long[count];
        for (int k = 0; k < count; k++) {
            // The product is taken in long arithmetic before it is scaled to nanoseconds.
            times[k] = (firstTdi + (long) k * periodTdi - 4501) * TimeUtil.TDI_TO_NANOSEC + 1000;
        }
        ChargeInjectionImpl ci = new ChargeInjectionImpl();
        ci.setCcdRow(row.getCcdRowNumber());
        ci.setCcdStrip(strip.getCcdStripNumber());
        ci.setCiTimes(times);
        return ci;
    }

    @Test
    public void testPhasingRanges() throws Exception {
        ChargeInjectionProcessor processor = new ChargeInjectionProcessor();
        processor.setCcdRow(CCD_ROW.ROW1);
        // AF3 injects every 2000 lines, then 500 lines later in the period; BP every 5000 lines.
        processor.add(injections(CCD_ROW.ROW1, CCD_STRIP.AF3, T0, 2000, 10));
        processor.add(injections(CCD_ROW.ROW1, CCD_STRIP.BP, T0 + 7, 5000, 10));
        // The first AF3 batch ends at T0 + 18000, so this batch comes 2500 lines later, one
        // 2000-line period plus 500. The phase moves by 500, giving a second AF3 range from T0 +
        // 20500 to T0 + 20500 + 9 × 2000 = T0 + 38500.
        processor.add(injections(CCD_ROW.ROW1, CCD_STRIP.AF3, T0 + 20500, 2000, 10));
        // SM injections are not phased.
        processor.add(injections(CCD_ROW.ROW1, CCD_STRIP.SM1, T0, 200, 10));

        File file = createNewTempFile("CIPhasingTimeLines.asc");
        processor.writeOutputFile(file);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The BP range runs from T0 + 7 to T0 + 7 + 9 × 5000 = T0 + 45007, and it is listed after
        // both AF3 ranges.
        Assert.assertEquals(Arrays.asList("# ccdRow ccdStrip firstInjTdi1 lastInjTdi1",
            "1 6 " + T0 + " " + (T0 + 18000),
            "1 6 " + (T0 + 20500) + " " + (T0 + 38500),
            "1 13 " + (T0 + 7) + " " + (T0 + 45007)), lines);
    }

    @Test
    public void testInjectionsOfOneRowInTimeOrderOnly() throws GaiaException {
        ChargeInjectionProcessor processor = new ChargeInjectionProcessor();
        try {
            // Injections are refused while no row is set.
            processor.add(injections(CCD_ROW.ROW1, CCD_STRIP.AF3, T0, 2000, 2));
            Assert.fail("No row set");
        } catch (GaiaException e) {
            // expected
        }
        processor.setCcdRow(CCD_ROW.ROW2);
        try {
            // The processor is set to ROW2, so ROW1 telemetry is refused.
            processor.add(injections(CCD_ROW.ROW1, CCD_STRIP.AF3, T0, 2000, 2));
            Assert.fail("Wrong row");
        } catch (GaiaException e) {
            // expected
        }
        processor.add(injections(CCD_ROW.ROW2, CCD_STRIP.AF3, T0, 2000, 2));
        try {
            // The earlier batch's last injection is at T0 + 2000, so one at that same line is
            // refused.
            processor.add(injections(CCD_ROW.ROW2, CCD_STRIP.AF3, T0 + 2000, 2000, 1));
            Assert.fail("Not after the last injection");
        } catch (GaiaException e) {
            // expected
        }
    }
}
