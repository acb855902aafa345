/*
 * Checks that QEKernelIPCServer returns, for a device and an AC position, the correction and error
 * from the line of its data file that matches the position's 17-column phase. The test reads the
 * same file through the property path, finds the last line with the key's fixed prefix and the
 * phase, and compares its last two fields exactly.
 */
package gaia.cu5.caltools.ipd.util;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.util.StitchUtil;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.ipd.algoimpl.SyntheticWindow;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * QE-kernel IPC correction of a device at a window's AC centre: the table line of the 17-column phase of the
 * centre within its stitch block.
 */
public class QEKernelIPCServerTableTest extends CalibrationToolsTestCase {

    @Test
    public void correctionIsTheTableEntryOfTheColumnPhase() throws IOException {
        ElsfSolutionKey key = SyntheticWindow.solKey(FOV.FOV2, CCD_ROW.ROW7, CCD_STRIP.AF9_WFS, (byte) 2);
        List<String> lines = Files.readAllLines(
            Paths.get(PropertyLoader.getProperty("gaia.cu5.caltools.ipd.util.QEKernelIPCServer.dataFilePath")));
        // blocks start at column 8 (6 before the first light-sensitive column), 122, 372, ... 1872 (the stitches)
        int[] acs = { 14, 100, 121, 122, 139, 1979 };
        // Worked from the block starts 8 and 122: 14 - 8 = 6; 100 - 8 = 92 = 5*17 + 7; 121 - 8 =
        // 113 = 6*17 + 11; 122 opens a block; 139 - 122 = 17 gives 0; 1979 - 1872 = 107 = 6*17 +
        // 5.
        int[] phases = { 6, 7, 11, 0, 0, 5 };
        for (int i = 0; i < acs.length; i++) {
            Assert.assertEquals(phases[i], StitchUtil.getSeventeenColumnPhase(acs[i]));
            // With no matching line, expected stays null and the split below throws, failing the
            // test.
            String expected = null;
            for (String line : lines) {
                if (line.startsWith("2 7 12 0 2 " + phases[i] + " ")) {
                    expected = line;
                }
            }
            String[] f = expected.split(" ");
            double[] corAndErr = QEKernelIPCServer.getCorrectionAndErr(key, acs[i]);
            // Zero tolerance: the server must return exactly the parsed table value.
            Assert.assertEquals(Double.parseDouble(f[6]), corAndErr[0], 0);
            Assert.assertEquals(Double.parseDouble(f[7]), corAndErr[1], 0);
        }
    }
}
