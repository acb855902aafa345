/*
 * Loads a table of QE IPC corrections with their errors once, when the class is first initialised,
 * and serves lookups from it. The data path comes from a property; if no file exists at that path
 * it is read as a classpath resource instead. Each data line names an FOV, CCD row, strip, gate,
 * window class and kernel phase, and its values are grouped per solution key into a 17-row table
 * indexed by phase. getCorrectionAndErr picks the row for a window's AC centre phase.
 */
package gaia.cu5.caltools.ipd.util;

import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.util.StitchUtil;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QEKernelIPCServer {

    protected final static Logger                    LOGGER            = LoggerFactory.getLogger(QEKernelIPCServer.class
                                                                               .getCanonicalName());
    /**
     * Number of seventeen-column phases; a phase outside 0 to 16 in the data file throws
     * ArrayIndexOutOfBoundsException during loading.
     */
    private static final int                         KERNEL_SIZE       = 17;
    /**
     * Written only by the static initialiser; lookups depend on the key type's equals and hashCode
     * matching those of the keys built here.
     */
    private static Map<ElsfSolutionKey, double[][]>  corAndErrByKAndKey = new HashMap<>();

    static {
        try {
            String dataFilePath = PropertyLoader.getProperty("gaia.cu5.caltools.ipd.util.QEKernelIPCServer.dataFilePath");
            File dataFile = new File(dataFilePath);
            List<String> lines;
            if (dataFile.exists()) {
                lines = FileUtils.readLines(dataFile, Charset.defaultCharset());
            } else {
                // classpath resource names always use '/' as separator
                InputStream is = QEKernelIPCServer.class.getResourceAsStream("/" + dataFilePath);
                lines = IOUtils.readLines(is, Charset.defaultCharset());
            }
            for (String line : lines) {
                if (line.startsWith("#")) {
                    continue;
                }
                // Fields are separated by single spaces in the fixed order FOV, row, strip, gate,
                // window class, phase, correction, error.
                String[] split = line.split(" ");
                FOV fov = FOV.getFovByNumber(Integer.parseInt(split[0]));
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(Integer.parseInt(split[1]));
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(Integer.parseInt(split[2]));
                CCD_GATE ccdGate = CCD_GATE.getCcdGate(Integer.parseInt(split[3]));
                byte winClass = Byte.parseByte(split[4]);
                int k = Integer.parseInt(split[5]);
                double corTdi = Double.parseDouble(split[6]);
                double errTdi = Double.parseDouble(split[7]);

                ElsfSolutionKey key = new ElsfSolutionKeyImpl();
                key.setSolutionKeyFoV(fov);
                key.setCcdRow(ccdRow);
                key.setCcdStrip(ccdStrip);
                key.setCcdGate(ccdGate);
                key.setWinClass(winClass);
                double[][] corAndErrByK = corAndErrByKAndKey.get(key);
                // The first line for a key creates 17 pairs of zeros, so phases the file never
                // lists read back as correction 0 and error 0; a repeated key and phase overwrites
                // the earlier pair.
                if (corAndErrByK == null) {
                    corAndErrByK = new double[KERNEL_SIZE][2];
                    corAndErrByKAndKey.put(key, corAndErrByK);
                }
                corAndErrByK[k][0] = corTdi;
                corAndErrByK[k][1] = errTdi;
            }

        } catch (IOException e) {
            // A read failure becomes an unchecked exception during class initialisation, so later
            // uses of the class fail too.
            throw new GaiaRuntimeException("Unable to read QE IPC data file.");
        }
    }


    /**
     * Get the QE IPC correction and its error for the given solution key at the
     * seventeen-column phase of the window AC centre.
     */
    public static double[] getCorrectionAndErr(ElsfSolutionKey key, int winAcCentre) {

        double[][] corAndErrByK = corAndErrByKAndKey.get(key);
        final int k = StitchUtil.getSeventeenColumnPhase(winAcCentre);

        // Returns the stored {correction, error} row itself, not a copy; a key with no loaded
        // entries gives null above and a NullPointerException here.
        return corAndErrByK[k];
    }

}
