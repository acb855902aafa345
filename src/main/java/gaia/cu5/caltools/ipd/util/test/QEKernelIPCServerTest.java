/*
 * Smoke test for QEKernelIPCServer: it builds one ELSF solution key for FOV1, row 1, strip AF2, no
 * gate and window class 1, and asks for the correction and error at 100.
 */
package gaia.cu5.caltools.ipd.util.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.ipd.util.QEKernelIPCServer;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class described Test Cases for Class QEKernelIPCServer.
 */
public class QEKernelIPCServerTest extends CalibrationToolsTestCase {
    protected static final Logger logger = LoggerFactory.getLogger(QEKernelIPCServerTest.class);

    /**
     * Test case for QEKernelIPCServer.getCorrectionAndErr().
     * @throws GaiaException on failure
     */
    @SuppressWarnings("static-method")
    @Test
    public void testNominal() throws GaiaException {
        // All five key fields (FoV, row, strip, gate, window class) are set before the key is
        // passed to the server.
        ElsfSolutionKey key = new ElsfSolutionKeyImpl();
        key.setSolutionKeyFoV(FOV.FOV1);
        key.setCcdRow(CCD_ROW.ROW1);
        key.setCcdStrip(CCD_STRIP.AF2);
        key.setCcdGate(CCD_GATE.NOGATE);
        key.setWinClass((byte) 1);
        // The returned value is not checked, so the test fails only if this call throws.
        QEKernelIPCServer.getCorrectionAndErr(key, 100);
    }

}
