/*
 * Immutable key pairing a sequence id with an AC position for use in hash-based maps and sets;
 * equals and hashCode use exactly these two fields.
 */
package gaia.cu5.caltools.biasnonuniformity.util.calib;

/**
 * Convenient key for a sequence id / acPos pair
 *
 */
public class SeqAcPosKey {
  
  private final int seqId;
  private final short acPos;
  
  public SeqAcPosKey(int seqId, short acPos) {
    this.seqId = seqId;
    this.acPos = acPos;
  }
  
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // For seqId 2 and acPos 5 the hash is (31 + 5) * 31 + 2 = 1118; a negative acPos is
    // sign-extended into the sum.
    result = prime * result + acPos;
    result = prime * result + seqId;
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
    SeqAcPosKey other = (SeqAcPosKey) obj;
    if (acPos != other.acPos)
      return false;
    if (seqId != other.seqId)
      return false;
    return true;
  }


  // Getters
  
  public int getSeqId() {
    return seqId;
  }


  public short getAcPos() {
    return acPos;
  }
}
