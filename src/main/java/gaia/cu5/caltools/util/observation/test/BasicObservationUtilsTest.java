/*
 * Checks BasicObservationUtils on observation objects built in memory: decoding the stored gClass
 * into a window class for AF and BP strips, SWS info lookup for several observation types, and
 * reading the reference time. A SpectroObservationImpl is passed as an unsupported type and must
 * raise CalibrationToolsInvalidDataException for both SWS info and reference time.
 */
package gaia.cu5.caltools.util.observation.test;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.mdb.cu3.id.dmimpl.AstroElementaryImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.ObjectLogAFXPImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.PhotoObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.SpectroObservationImpl;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.time.ObmtUtils;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;

import org.junit.Assert;
import org.junit.Test;

public class BasicObservationUtilsTest extends CalibrationToolsTestCase {
    
    @Test
    public void testGetDecodedAfGClass() throws GaiaInvalidDataException {
        
        AstroObservation ao = new AstroObservationImpl();
        ao.setCcdRow((byte) 1);
        // The transit ID carries time 0, FOV index 1, row 1 and AC position 0, so the decoders can
        // resolve FOV and row from it.
        ao.setTransitId(TransitIdParser.generateTransitId(0L, (byte) 1, (byte) 1, (short) 0));
        
        // Indexed by the gClass code itself: for AF1, codes 0 and 1 decode to 0, code 2 decodes to
        // 1 and code 3 decodes to 2.
        byte[] actuals = new byte[] { 0, 0, 1, 2 };
        for (byte gClassCode = 0 ; gClassCode < 4 ; ++gClassCode) {
            ao.setGClass(gClassCode);
            Assert.assertEquals(BasicObservationUtils.getDecodedGClass(ao, CCD_STRIP.AF1),
                               actuals[gClassCode]);
        }
    }
    
    @Test
    public void testGetDecodedXpGClass() throws GaiaInvalidDataException {
        
        PhotoObservation po = new PhotoObservationImpl();
        po.setCcdRow((byte) 1);
        po.setTransitId(TransitIdParser.generateTransitId(0L, (byte) 1, (byte) 1, (short) 0));
        
        // For BP, code 0 decodes to 0 and codes 1 to 3 all decode to 1. The loop also checks that
        // the CU1 getWindowClass gives the same value for each code.
        byte[] actuals = new byte[] { 0, 1, 1, 1 };
        for (byte gClassCode = 0 ; gClassCode < 4 ; ++gClassCode) {
            po.setGClass(gClassCode);
            Assert.assertEquals(BasicObservationUtils.getDecodedGClass(po, CCD_STRIP.BP),
                               actuals[gClassCode]);
            Assert.assertEquals(PhotoObservationUtils.getGTDmUtils().getWindowClass(po),
                    actuals  [gClassCode]);
        }
    }
    
    @Test
    public void testGetSwsInfoSupportedTypes() throws GaiaInvalidDataException {
        
        AstroObservation ao = new AstroObservationImpl();
        PhotoObservation po = new PhotoObservationImpl();
        ObjectLogAFXP ol = new ObjectLogAFXPImpl();
        AstroElementary ae = new AstroElementaryImpl();

        FOV fov = FOV.FOV1;
        CCD_ROW row = CCD_ROW.ROW3;
        final short acPos = 456;

        long obmt50 = new ObmtUtils().toObmt50(TimeUtil.getApproxObmtNsFromRev(1300));
        final long trId = TransitIdParser.generateTransitId(obmt50, fov.getIndex(),
            row.getCcdRowNumber(), (short) 456);

        // Same flag pattern as in AstroElementaryUtilsTest: every entry set to 64 except index 1.
        // Only the astro and elementary objects receive it.
        byte[] ccdAcqFlags = new byte[10];
        for (int sIdx = 0; sIdx < 10; ++sIdx) {
            ccdAcqFlags[sIdx] = (byte) 64;
        }
        ccdAcqFlags[1] = (byte) 0;
        
        ao.setTransitId(trId);
        po.setTransitId(trId);
        ol.setTransitId(trId);
        ae.setTransitId(trId);
        
        ao.setCcdAcqFlags(ccdAcqFlags);
        ae.setCcdAcqFlags(ccdAcqFlags);
        
        // No result is asserted; each supported type only has to return without throwing, with BP
        // used for the photometric observation and AF3 for the others.
        BasicObservationUtils.getSwsInfo(ao, CCD_STRIP.AF3);
        BasicObservationUtils.getSwsInfo(po, CCD_STRIP.BP);
        BasicObservationUtils.getSwsInfo(ol, CCD_STRIP.AF3);
        BasicObservationUtils.getSwsInfo(ae, CCD_STRIP.AF3);         
    }
    
    @Test(expected=CalibrationToolsInvalidDataException.class)
    public void testGetSwsInfoUnsupportedTypes() {
        // Passes only if the call throws CalibrationToolsInvalidDataException, because
        // SpectroObservationImpl is not among the supported types.
        BasicObservationUtils.getSwsInfo(new SpectroObservationImpl(), CCD_STRIP.RVS1);
    }
    
    @Test
    public void testGetResRefTimeSupportedTypes() {
        
        AstroObservation ao = new AstroObservationImpl();
        PhotoObservation po = new PhotoObservationImpl();
        ObjectLogAFXP ol = new ObjectLogAFXPImpl();
        // Each type gets a distinct value, so reading the field from the wrong type would fail one
        // of the assertions.
        ao.setResRefTime((short) 45);
        po.setResRefTime((short) 46);
        ol.setResRefTime((short) 47);
        
        Assert.assertEquals(BasicObservationUtils.getResRefTime(ao), 45);
        Assert.assertEquals(BasicObservationUtils.getResRefTime(po), 46);
        Assert.assertEquals(BasicObservationUtils.getResRefTime(ol), 47);
    }
    
    @Test(expected=CalibrationToolsInvalidDataException.class)
    public void testGetResRefTimeUnsupportedTypes() {
        BasicObservationUtils.getResRefTime(new SpectroObservationImpl());
    }
}
