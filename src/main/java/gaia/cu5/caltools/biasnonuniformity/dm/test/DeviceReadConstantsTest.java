package gaia.cu5.caltools.biasnonuniformity.dm.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.biasnonuniformity.dm.DeviceReadConstants;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TestCase for {@link DeviceReadConstants}.
 * 
 */
public class DeviceReadConstantsTest extends CalibrationToolsTestCase {

  /** Class logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger( DeviceReadConstantsTest.class );
  
  /**
   * Tests the device validity.
   */
  @Test
  public void testDeviceValidity() {

    // Every row is paired with every strip, so combinations that have no read constants are also
    // tried and must throw GaiaException.
    for ( CCD_ROW ccdRow : CCD_ROW.values() ) {
      for ( CCD_STRIP ccdStrip : CCD_STRIP.values() ) {

        try {
          new DeviceReadConstants( ccdRow, ccdStrip );
          
          LOGGER.info( "Device read constants successfully instantiated for " + ccdStrip + " on "
              + ccdRow + "." );

        } catch ( GaiaException e ) {
          // Any failure outside RVS, BAM and AF9_WFS on ROW4 fails the test; exceptions for those
          // row and strip pairs are swallowed.
          if ( !ccdStrip.isRvs() && !ccdStrip.isBam() && !( ccdStrip == CCD_STRIP.AF9_WFS && ccdRow == CCD_ROW.ROW4 ) ) {
            e.printStackTrace();
            Assert.fail( "Test fails for " + ccdRow + " " + ccdStrip + "." );
          }
        }

      }
    }

  }
  
}
