/*
 * Looks up SwsInfo window descriptions through one shared SwsDataManager and derives window sample
 * counts from them. Each overload taking an observation record pulls the transit id, G class and
 * wide-window flag from it and passes them to getSwsInfo(long, CCD_STRIP, byte, boolean). That
 * method decodes the window class for the strip and picks the manager call by strip type. The two
 * getSwsInfoWithWinClass variants take an already decoded window class, keyed either by transit id
 * or by AF1 OBMT, row and field of view. The AC size helpers reduce a returned SwsInfo to its
 * trimmed extent.
 */
package gaia.cu5.caltools.util;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsDataManager;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GClass;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.util.CalibratorUtil;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.util.observation.AstroElementaryUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SwsUtil {

   protected static final Logger logger = LoggerFactory.getLogger(SwsUtil.class);
   /**
    * Fetched once when the class loads; if the factory throws, the error is logged and the field
    * stays null, so every lookup below then fails on its first manager call.
    */
   protected static final SwsDataManager swsDataManager = getSwsDataManager();

   /**
    * The decoded G class holds one window class per instrument: element 0 is used for SM, 1 for AF
    * and 2 for XP. The strip tests are separate ifs, so a strip that matches none of them returns
    * null.
    */
   public static SwsInfo getSwsInfo(long transitId, CCD_STRIP ccdStrip, byte sp1Class, boolean isWide) throws GaiaException {
      SwsInfo swsInfo = null;

      if (ccdStrip.isSm()) {
         byte windowClass = GClass.decodeGClass(sp1Class)[0];
         swsInfo = swsDataManager.getTransitSwsInfo(transitId, ccdStrip, windowClass);
      }
      if (ccdStrip.isAf()) {
         byte windowClass = GClass.decodeGClass(sp1Class)[1];
         if (ccdStrip.isAf1()) {
            swsInfo = swsDataManager.getTransitSwsInfo(transitId, ccdStrip, windowClass);
         }
         else {
            // Only AF strips after AF1 pass the wide-window flag to the manager.
            swsInfo = swsDataManager.getTransitSwsInfo(transitId, ccdStrip, windowClass, isWide);
         }
      }
      if (ccdStrip.isXp()) {
         byte windowClass = GClass.decodeGClass(sp1Class)[2];
         swsInfo = swsDataManager.getTransitSwsInfo(transitId, ccdStrip, windowClass);
      }
      return swsInfo;
   }

   private static SwsDataManager getSwsDataManager() 
   {
	   try {
		return GaiaFactory.getSwsDataManager();
	} catch (GaiaException e) {
		logger.error("Unable to obtain SwsDataManager instance.",e);
		return null;
	}
   
   }

   public static SwsInfo getSwsInfoWithWinClass(long transitId, CCD_STRIP ccdStrip, byte windowClass, boolean isWide) throws GaiaException {
      SwsInfo swsInfo = null;

      if (ccdStrip.isSm()) {
         swsInfo = swsDataManager.getTransitSwsInfo(transitId, ccdStrip, windowClass);
      }
      if (ccdStrip.isAf()) {
         if (ccdStrip.isAf1()) {
            swsInfo = swsDataManager.getTransitSwsInfo(transitId, ccdStrip, windowClass);
         }
         else {
            swsInfo = swsDataManager.getTransitSwsInfo(transitId, ccdStrip, windowClass, isWide);
         }
      }
      if (ccdStrip.isXp()) {
         swsInfo = swsDataManager.getTransitSwsInfo(transitId, ccdStrip, windowClass);
      }
      return swsInfo;
   }

   /**
    * Keys the lookup by AF1 OBMT, field of view and CCD row instead of transit id; windowClass is
    * used as given, not decoded from a G class.
    */
   public static SwsInfo getSwsInfoWithWinClass(long af1Obmt, CCD_ROW ccdRow, CCD_STRIP ccdStrip, byte windowClass, boolean isWide,
         FOV fov) throws GaiaException {
      SwsInfo swsInfo = null;

      if (ccdStrip.isSm()) {
         swsInfo = swsDataManager.getSwsInfo(af1Obmt, fov, ccdRow, ccdStrip, windowClass);
      }
      if (ccdStrip.isAf()) {
         if (ccdStrip.isAf1()) {
            swsInfo = swsDataManager.getSwsInfo(af1Obmt, fov, ccdRow, ccdStrip, windowClass);
         }
         else {
            swsInfo = swsDataManager.getSwsInfo(af1Obmt, fov, ccdRow, ccdStrip, windowClass, isWide);
         }
      }
      if (ccdStrip.isXp()) {
         swsInfo = swsDataManager.getSwsInfo(af1Obmt, fov, ccdRow, ccdStrip, windowClass);
      }
      return swsInfo;
   }

   public static SwsInfo getSwsInfo(AstroElementary ae, CCD_STRIP ccdStrip) throws GaiaException {
      long transitId = ae.getTransitId();
      byte sp1Class = ae.getGClass();
      boolean isWide = AstroElementaryUtils.isWideWindow(ae,ccdStrip);
      return getSwsInfo(transitId, ccdStrip, sp1Class, isWide);
   }

   public static SwsInfo getSwsInfo(ELSFCalibrator cal, CCD_STRIP ccdStrip, byte sp1Class) throws GaiaException {
      long transitId = cal.getTransitId();
      boolean isWideWindow = CalibratorUtil.getIsWideWindow(cal);
      return getSwsInfo(transitId, ccdStrip, sp1Class, isWideWindow);
   }

   public static SwsInfo getSwsInfo(ObjectLogAFXP objLog, CCD_STRIP ccdStrip) throws GaiaException {
      long transitId = objLog.getTransitId();
      byte sp1Class = objLog.getGClass();
      // Object logs supply no wide-window flag here, so a wide window is always assumed.
      boolean isWide = true;
      return getSwsInfo(transitId, ccdStrip, sp1Class, isWide);
   }

   public static SwsInfo getSwsInfo(AstroObservation ao, CCD_STRIP ccdStrip) throws GaiaException {
      long transitId = ao.getTransitId();
      byte sp1Class = ao.getGClass();
      boolean isWide = ObsUtil.checkIfWideWindow(ao, ccdStrip);
      return getSwsInfo(transitId, ccdStrip, sp1Class, isWide);
   }

   /**
    * When trimmed, both AC margins are removed: for example, 12 samples with acDelta {2, 1} give
    * 12 - 2 - 1 = 9.
    */
   public static int getActualAcSampleSize(SwsInfo swsInfo) {
      if (swsInfo.isTrimmed()) {
         short[] acDelta = swsInfo.getAcDelta();
         return swsInfo.getAcSampleSize() - acDelta[0] - acDelta[1];
      }
      else {
         return swsInfo.getAcSampleSize();
      }
   }

   /**
    * Reads acDelta[0] whether or not the window is trimmed.
    */
   public static int getFirstSampleAcOffset(SwsInfo swsInfo) {
       return swsInfo.getAcDelta()[0];
   }
   
   /**
    * A trimmed window reports its trimmed sample count instead of its pixel count.
    */
   public static int getActualAcPixels(SwsInfo swsInfo) {
      if (swsInfo.isTrimmed()) {
         return getActualAcSampleSize(swsInfo);
      }
      else {
         return swsInfo.getAcPixels();
      }
   }

   /**
    * The revolution is the AF1 OBMT divided by the nominal 2.16E13 ns revolution.
    */
   public static int getNumSamples(AstroObservation ao, CCD_STRIP ccdStrip) throws GaiaException {
      double obmtRev = TimeUtil.getObmtRev(TransitIdParser.getAf1Obmt(ao));
      byte sp1Class = ao.getGClass();
      // beyond revolution 1000 the sample counts are fixed per strip and window class
      if (obmtRev > 1000) {
         if (ccdStrip.isSm()) {
            return sp1Class < 2 ? 240 : 60;
         }
         if (ccdStrip.isAf1()) {
            if (sp1Class < 2) {
               return 108;
            }
            else {
               return sp1Class==2 ? 12 : 6;
            }
         }
         else {
            if (sp1Class < 2) {
               return 216;
            }
            else {
               return sp1Class==2 ? 18 : 12;
            }
         }
      }
      // Up to revolution 1000, the count comes from the window's SwsInfo, so a null manager or an
      // unmatched strip throws here.
      return getSwsInfo(ao,ccdStrip).getTotalSamples();
   }

}
