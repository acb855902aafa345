/*
 * Writes a blooming library for ungated ROW1 AF5 to a temporary GBIN file and points the masker's
 * path property at it. It then checks which samples of an 18 × 12 window the masker discards
 * around one bright parent sample. A parent level above an entry's threshold discards the sample
 * at that entry's AL and AC offset from the parent, unless that sample falls outside the window.
 * An entry whose offset lies beyond the window's reach is refused when the masker is built.
 */
package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.dm.BloomingLibrary;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Blooming: the samples next to a bright sample are discarded where the blooming library
 * says its level makes them bloom.
 */
public class BloomingMaskerTest extends CalibrationToolsTestCase {

    /**
     * Property naming the blooming library file, which is read when a BloomingMasker is created.
     */
    private static final String PATH_KEY = "gaia.cu5.caltools.ccd.util.BloomingMasker.dataFilePath";
    private static final CcdLibSolutionKey KEY = new CcdLibSolutionKey(CCD_ROW.ROW1, CCD_STRIP.AF5, CCD_GATE.NOGATE);

    @After
    public void unsetPath() {
        // Clearing the property keeps one test's file path from carrying over into other tests.
        PropertyLoader.setProperty(PATH_KEY, null);
    }

    /**
     * The property is set before the constructor, because the masker loads and checks the library
     * when it is built.
     */
    private BloomingMasker masker(BloomingLibrary.BloomingData... data) throws GaiaException {
        BloomingLibrary lib = new BloomingLibrary();
        // The cast fixes the map's value type to List<BloomingData> for setDataByKey.
        lib.setDataByKey(Collections.singletonMap(KEY, (List<BloomingLibrary.BloomingData>) Arrays.asList(data)));
        File file = createNewTempFile("BloomingLibrary.gbin");
        IOUtil.writeGbin(file, lib, false);
        PropertyLoader.setProperty(PATH_KEY, file.getPath());
        return new BloomingMasker();
    }

    /** Blooming masks of an 18 x 12 window whose sample at AL 5, AC 5 (column 605) holds the given level. */
    private static WindowSampleMask[] mask(BloomingMasker masker, int alIdx, int parentAdu) {
        ObservationWindow win = new ObservationWindow();
        win.setNumSwSamplesAL((byte) 18);
        win.setNumSwSamplesAC((byte) 12);
        // 216 = 18 × 12 samples laid out line by line, 12 AC samples per AL line. The parent index
        // is alIdx × 12 + 5; with alIdx 5 that is 65.
        int[] samples = new int[216];
        int parent = alIdx * 12 + 5;
        samples[parent] = parentAdu;
        win.setStripSamples(samples);
        WindowSampleMask[] mask = new WindowSampleMask[216];
        Arrays.fill(mask, WindowSampleMask.VALID);
        // The parent is passed with its column, 605, and the masker writes DISCARD into mask.
        masker.processSample(KEY, parent, (short) 605, win, mask);
        return mask;
    }

    @Test
    public void testNeighboursBloomAboveTheirThreshold() throws GaiaException {
        // Column 605 blooms one line back above 50000 ADU and two lines on, one column right, above 60000 ADU.
        BloomingMasker masker = masker(new BloomingLibrary.BloomingData((short) 605, (byte) -1, (byte) 0, 50000),
            new BloomingLibrary.BloomingData((short) 605, (byte) 2, (byte) 1, 60000));

        // 55000 ADU exceeds the 50000 threshold but not 60000, so only the sample one line back,
        // index 4 × 12 + 5 = 53, is discarded.
        WindowSampleMask[] mask = mask(masker, 5, 55000);
        for (int i = 0; i < mask.length; i++) {
            Assert.assertEquals(i == 4 * 12 + 5 ? WindowSampleMask.DISCARD : WindowSampleMask.VALID, mask[i]);
        }
        // 65000 ADU exceeds both thresholds, so the sample two lines on and one column right, 7 ×
        // 12 + 6 = 90, is discarded too.
        mask = mask(masker, 5, 65000);
        Assert.assertEquals(WindowSampleMask.DISCARD, mask[4 * 12 + 5]);
        Assert.assertEquals(WindowSampleMask.DISCARD, mask[7 * 12 + 6]);
        // On the first line the line before is outside the window.
        Assert.assertFalse(Arrays.asList(mask(masker, 0, 55000)).contains(WindowSampleMask.DISCARD));
    }

    @Test(expected = GaiaRuntimeException.class)
    public void testLocationOutsideTheWindowReachIsRefused() throws GaiaException {
        // An AL offset of 20 reaches past an 18-line window, so building the masker throws.
        masker(new BloomingLibrary.BloomingData((short) 605, (byte) 20, (byte) 0, 50000));
    }
}
