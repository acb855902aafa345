/*
 * Writes RelativeLocationRecord lists to .gbin files with IOUtil.writeGbin and reads them back
 * through BufferedGbinFileReader, which reads files ahead on an executor and hands out one
 * FileInfo per listed file, in list order. The first test checks that records survive the round
 * trip field by field, even when the same file is listed twice. The second checks that a file that
 * cannot be read still yields its entry, with null records, and that the next file is read after
 * it.
 */
package gaia.cu5.caltools.util;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.ipd.dm.RelativeLocationRecord;
import gaia.cu5.caltools.util.gbin.BufferedGbinFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * .gbin files written and read back through IOUtil and BufferedGbinFileReader.
 */
public class GbinIOTest {

    /**
     * Each test gets a fresh directory, removed after the test, so files never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fields depend on solutionId so that distinct records differ, e.g. solutionId 11 gives times
     * 5.5, 6.75, 8.0, 9.25, 10.5.
     */
    private static RelativeLocationRecord record(long solutionId, CCD_ROW row, CCD_STRIP strip) {
        RelativeLocationRecord r = new RelativeLocationRecord();
        r.setSolutionId(solutionId);
        r.setFov(FOV.FOV2);
        r.setCcdRow(row);
        r.setCcdStrip(strip);
        r.setReferenceCcdStrip(CCD_STRIP.AF1);
        double[] t = new double[5];
        for (int i = 0; i < t.length; i++) {
            t[i] = solutionId * 0.5 + i * 1.25;
        }
        r.setRelObsTimeByAc(t);
        // NaN and the tiny 1e-300 make the round trip keep special and extreme doubles.
        r.setMuZeroByAc(new double[] { -3.5, 0.0, Double.NaN, 1e-300 });
        return r;
    }

    /**
     * Read-back records must be new objects yet equal field by field; reflectionEquals compares
     * doubles by their bit patterns, so the NaN in muZero counts as equal.
     */
    private static void assertSame(List<RelativeLocationRecord> expected, List<RelativeLocationRecord> actual) {
        Assert.assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            Assert.assertNotSame(expected.get(i), actual.get(i));
            Assert.assertTrue("record " + i, EqualsBuilder.reflectionEquals(expected.get(i), actual.get(i)));
        }
    }

    @Test
    public void writeAndReadBack() throws Exception {
        File dir = tmp.newFolder("gbins");
        File a = new File(dir, "a.gbin");
        List<RelativeLocationRecord> first = Arrays.asList(record(11, CCD_ROW.ROW1, CCD_STRIP.AF2),
                record(12, CCD_ROW.ROW7, CCD_STRIP.AF9_WFS));
        IOUtil.writeGbin(a, first, false);

        // read ahead in parallel: one entry per file, in list order
        ExecutorService exec = Executors.newFixedThreadPool(3);
        try {
            // The same file is listed twice with a buffer of 1, so the expected records are the
            // first list repeated.
            BufferedGbinFileReader<RelativeLocationRecord> reader =
                    new BufferedGbinFileReader<>(Arrays.asList(a, a), 1, exec);
            List<File> seen = new ArrayList<>();
            List<RelativeLocationRecord> recs = new ArrayList<>();
            while (reader.hasNext()) {
                BufferedGbinFileReader.FileInfo<RelativeLocationRecord> info = reader.next();
                seen.add(info.getFile());
                recs.addAll(info.getFileRecs());
            }
            Assert.assertEquals(Arrays.asList(a, a), seen);
            List<RelativeLocationRecord> expected = new ArrayList<>(first);
            expected.addAll(first);
            assertSame(expected, recs);
        } finally {
            // Runs in finally so the pool threads end even when an assertion fails.
            exec.shutdownNow();
        }
    }

    /** A file that cannot be read still gives its entry, with no records; next() must not wait forever. */
    @Test
    public void unreadableFileInBufferedReader() throws Exception {
        File good = tmp.newFile("good.gbin");
        IOUtil.writeGbin(good, record(5, CCD_ROW.ROW5, CCD_STRIP.AF7), false);
        // Never created, so reading it fails.
        File missing = new File(tmp.getRoot(), "missing.gbin");

        ExecutorService exec = Executors.newFixedThreadPool(3);
        ExecutorService caller = Executors.newSingleThreadExecutor();
        try {
            BufferedGbinFileReader<RelativeLocationRecord> reader =
                    new BufferedGbinFileReader<>(Arrays.asList(missing, good), 2, exec);
            // The reads run on their own thread so that the timed get below turns a next() that
            // blocks into a failure instead of a hung test run.
            Future<List<BufferedGbinFileReader.FileInfo<RelativeLocationRecord>>> all = caller.submit(() -> {
                List<BufferedGbinFileReader.FileInfo<RelativeLocationRecord>> infos = new ArrayList<>();
                while (reader.hasNext()) {
                    infos.add(reader.next());
                }
                return infos;
            });
            List<BufferedGbinFileReader.FileInfo<RelativeLocationRecord>> infos = all.get(20, TimeUnit.SECONDS);
            Assert.assertEquals(2, infos.size());
            Assert.assertEquals(missing, infos.get(0).getFile());
            // A failed read gives null records, not an empty list.
            Assert.assertNull(infos.get(0).getFileRecs());
            Assert.assertEquals(good, infos.get(1).getFile());
            Assert.assertEquals(1, infos.get(1).getFileRecs().size());
            Assert.assertEquals(5, infos.get(1).getFileRecs().get(0).getSolutionId());
        } finally {
            // Interrupts a reader still blocked after a timeout.
            caller.shutdownNow();
            exec.shutdownNow();
        }
    }
}
