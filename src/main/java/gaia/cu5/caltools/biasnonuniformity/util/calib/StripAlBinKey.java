/*
 * Immutable key combining a CCD strip with an AL binning byte for use in hash-based maps and sets;
 * equals and hashCode both depend on exactly these two fields.
 */
package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

/**
 * Key consisting of a CCD strip type and AL binning
 *
 */
public class StripAlBinKey {

  private final CCD_STRIP ccdStrip;
  private final byte alBinning;
  
  public StripAlBinKey(CCD_STRIP ccdStrip, byte alBinning) {
    this.ccdStrip = ccdStrip;
    this.alBinning = alBinning;
  }


  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + alBinning;
    // A null strip hashes as 0, so a key with no strip can still be stored.
    result = prime * result + ((ccdStrip == null) ? 0 : ccdStrip.hashCode());
    return result;
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    StripAlBinKey other = (StripAlBinKey) obj;
    if (alBinning != other.alBinning)
      return false;
    // Strips are compared by identity, not by equals; two null strips count as equal.
    if (ccdStrip != other.ccdStrip)
      return false;
    return true;
  }
  
  
  // Getters
  
  public CCD_STRIP getCcdStrip() {
    return ccdStrip;
  }

  public byte getAlBinning() {
    return alBinning;
  }
}
