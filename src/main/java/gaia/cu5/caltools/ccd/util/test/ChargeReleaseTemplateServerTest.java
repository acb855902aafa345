/*
 * Fetches the ChargeReleaseTemplate from ChargeReleaseTemplateServer for every device from
 * LibraryUtil.getSmAfXpDevices except those on SM strips. It passes each property back through its
 * setter with the value of its own getter, then builds an empty template. There are no assertions,
 * so the test passes if retrieval, the accessors and the no-argument constructor all run without
 * throwing.
 */
package gaia.cu5.caltools.ccd.util.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.ccd.dm.ChargeReleaseTemplate;
import gaia.cu5.caltools.ccd.util.ChargeReleaseTemplateServer;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChargeReleaseTemplateServerTest extends CalibrationToolsTestCase {
    
    protected static final Logger logger = LoggerFactory.getLogger(ChargeReleaseTemplateServerTest.class);
    
    @BeforeClass
    public static void init() {
        
        CalibrationToolsTestCase.setUpTheDefaultCdb();
    }
    
    @Test
    public void testNominal() throws GaiaException {
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {
            // SM strips are skipped, so only the other strips in that device list are requested
            // from the server.
            if (dev.getCcdStrip().isSm()) {
                continue;
            }
            ChargeReleaseTemplate crt = ChargeReleaseTemplateServer.getChargeReleaseTemplate(dev);
            crt.setCcdRow(crt.getCcdRow());
            crt.setCcdStrip(crt.getCcdStrip());
            crt.setInjAnomalyColumns(crt.getInjAnomalyColumns());
            crt.setKByAc(crt.getKByAc());
            crt.setKErrByAc(crt.getKErrByAc());
            crt.setRefCurveByLineNum(crt.getRefCurveByLineNum());
            crt.setWByAc(crt.getWByAc());
            crt.setWErrByAc(crt.getWErrByAc());
            crt.setZeroCurveByLineNum(crt.getZeroCurveByLineNum());
            new ChargeReleaseTemplate();
        }
    }
}
