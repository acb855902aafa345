/*
 * Holds the health and saturation library lists given to the constructor. The getters return those
 * same list references, not copies.
 */
package gaia.cu5.caltools.ccd.dm;

import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;

import java.util.List;

public class CcdValidityTimeConfig {

  List<CcdHealthLibrary> healthLibs;
  List<CcdSaturationLibrary> satLibs;
  
  public CcdValidityTimeConfig(List<CcdHealthLibrary> healthLibs, List<CcdSaturationLibrary> satLibs) {
    super();
    this.healthLibs = healthLibs;
    this.satLibs = satLibs;
  }

  public List<CcdHealthLibrary> getHealthLibs() {
    return healthLibs;
  }
  
  public List<CcdSaturationLibrary> getSatLibs() {
    return satLibs;
  }
  
}
