package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

import java.util.NavigableMap;
import java.util.TreeMap;

/**
* WindowCenteringOffsets data model describing the AL and AC centering 
* offsets for a CCD row and strip, stored as sorted mappings from time
* to offset.
*
* @property fov  FOV described by the centering offsets
* @property ccdRow  CCD row described by the centering offsets
* @property ccdStrip  CCD strip described by the centering offsets
*/
public class WindowCenteringOffsets extends DumbGaiaRoot {
   private static final long serialVersionUID = 6527562807490286400L;

   public static final String dmVersion = "CalToolsInternal";
   
   /**
    * The fields are final, but the getters hand out the live maps, so callers can still change the
    * stored offsets.
    */
   private final FOV fov;
   private final CCD_ROW row;
   private final CCD_STRIP strip;
   private final NavigableMap<Long, Double> alCenteringOffsetByTime;
   private final NavigableMap<Long, Double> acCenteringOffsetByTime;
   
      
   /**
    * Both maps are copied into new TreeMaps, so later edits to the caller's maps are not seen. A
    * null map throws NullPointerException. The copies sort by natural Long order, not by any
    * comparator the argument map used.
    */
   public WindowCenteringOffsets(FOV fov, CCD_ROW row, CCD_STRIP strip,
         NavigableMap<Long, Double> alCenteringOffsetByTime,
         NavigableMap<Long, Double> acCenteringOffsetByTime) 
   {
      super();
      this.fov = fov;
      this.row = row;
      this.strip = strip;
      this.alCenteringOffsetByTime = new TreeMap<Long, Double>(alCenteringOffsetByTime);
      this.acCenteringOffsetByTime = new TreeMap<Long, Double>(acCenteringOffsetByTime);
   }
   
   
   public FOV getFov() {
      return fov;
   }
   public CCD_ROW getCcdRow() {
      return row;
   }
   public CCD_STRIP getCcdStrip() {
      return strip;
   }
   /**
    * Returns the internal map, not a copy; any put or remove here changes this object.
    */
   public NavigableMap<Long, Double> getAlCenteringOffsetsByTime() {
      return this.alCenteringOffsetByTime;
   }
   public NavigableMap<Long, Double> getAcCenteringOffsetsByTime() {
      return this.acCenteringOffsetByTime;
   }

}
