/*
 * Checks PhotoObservationUtils.isVo on one PhotoObservation whose transit id is built by
 * TransitIdParser, expecting true when the acquisition flags are 4 and false once they are changed
 * to 5.
 */
package gaia.cu5.caltools.util.observation.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.PhotoObservationImpl;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;

import org.junit.Assert;
import org.junit.Test;

public class PhotoObservationUtilsTest extends CalibrationToolsTestCase {
    
    @Test
    public void testIsVo4PhotoObs() throws GaiaInvalidDataException {
        PhotoObservation po = new PhotoObservationImpl();
        po.setTransitId(TransitIdParser.generateTransitId(0L, (byte) 0, (byte) 1, (short) 0));
        po.setAcqFlags((short) 4);
        Assert.assertEquals(true, PhotoObservationUtils.isVo(po));
        // The same object is reused, so only the flags differ between the two checks.
        po.setAcqFlags((short) 5);
        Assert.assertEquals(false, PhotoObservationUtils.isVo(po));
        
    }

}
