package gaia.cu5.caltools.ccd.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObmtInterval;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * An IDT type containing 1) pair-wise hot column data for left and
 * right AC columns of a given CCD pixel column, 2) predictions of median
 * differences between left and right AC pixel columns (handled pair by
 * pair, but in order to follow original design, predictions for
 * left and right AC columns are returned separately).
 */
public class HotColumnData  extends DumbGaiaRoot
                            implements BasicObmtInterval {

  private static final long serialVersionUID = 1L;

  /** Data model version */
  public static final String dmVersion = "CalToolsInternal";


  /**
   * Both interval ends are OBMT times in nanoseconds, exposed through BasicObmtInterval as start
   * and end time.
   */
  private long startObmtNs;
  private long endObmtNs;

  // pair data, i.e. left AC, right AC, predictions, obs. differences
  private Map<CcdLibSolutionKey, List<PairData>> pairDataByKey;

  /**
   * The empty constructor leaves pairDataByKey null until setPairDataByKey is called.
   */
  public HotColumnData() {
  }

  @Override
  public long getStartTime() {
    return startObmtNs;
  }

  public void setStartTime(long startTime) {
    this.startObmtNs = startTime;
  }

  @Override
  public long getEndTime() {
    return endObmtNs;
  }

  public void setEndTime(long endTime) {
    this.endObmtNs = endTime;
  }

  public Map<CcdLibSolutionKey, List<PairData>> getPairDataByKey() {
    return pairDataByKey;
  }

  public void setPairDataByKey(Map<CcdLibSolutionKey, List<PairData>> pairDataByKey) {
    this.pairDataByKey = pairDataByKey;
  }

  /**
   * Data related to a pair of columns (left and right AC) under investigation.
   *
   */
  public class PairData implements Serializable {

    private static final long serialVersionUID = 1L;

    // determined left, right AC corresponding to pair of columns to compare
    private short acLeft;
    private short acRight;

    private double predLeftDsAdu;
    private double predRightDsAdu;

    /**
     * Each entry in observedDiffs is presumably paired by index with an entry in transitIds, but
     * nothing here keeps the two lists the same length.
     */
    private List<Float> observedDiffs;
    private List<Long> transitIds;

    public short getAcLeft() {
      return acLeft;
    }

    public void setAcLeft(short acLeft) {
      this.acLeft = acLeft;
    }

    public short getAcRight() {
      return acRight;
    }

    public void setAcRight(short acRight) {
      this.acRight = acRight;
    }

    public double getPredLeftDsAdu() {
      return predLeftDsAdu;
    }

    public void setPredLeftDsAdu(double predLeftDsAdu) {
      this.predLeftDsAdu = predLeftDsAdu;
    }

    public double getPredRightDsAdu() {
      return predRightDsAdu;
    }

    public void setPredRightDsAdu(double predRightDsAdu) {
      this.predRightDsAdu = predRightDsAdu;
    }

    public List<Float> getObservedDiffs() {
      return observedDiffs;
    }

    public void setObservedDiffs(List<Float> observedDiffs) {
      this.observedDiffs = observedDiffs;
    }

    public List<Long> getTransitIds() {
      return transitIds;
    }

    public void setTransitIds(List<Long> transitIds) {
      this.transitIds = transitIds;
    }

    /**
     * Hash and equality use every field. The doubles are compared by their bit patterns, so NaN
     * equals NaN while 0.0 and -0.0 differ.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + acLeft;
      result = prime * result + acRight;
      // The lists' contents go into the hash, so changing a list after the pair is placed in a
      // hash-based collection makes it unfindable.
      result = prime * result + ((observedDiffs == null) ? 0 : observedDiffs.hashCode());
      long temp;
      temp = Double.doubleToLongBits(predLeftDsAdu);
      result = prime * result + (int) (temp ^ (temp >>> 32));
      temp = Double.doubleToLongBits(predRightDsAdu);
      result = prime * result + (int) (temp ^ (temp >>> 32));
      result = prime * result + ((transitIds == null) ? 0 : transitIds.hashCode());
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
      PairData other = (PairData) obj;
      if (acLeft != other.acLeft)
        return false;
      if (acRight != other.acRight)
        return false;
      if (observedDiffs == null) {
        if (other.observedDiffs != null)
          return false;
      } else if (!observedDiffs.equals(other.observedDiffs))
        return false;
      if (Double.doubleToLongBits(predLeftDsAdu) != Double.doubleToLongBits(other.predLeftDsAdu))
        return false;
      if (Double.doubleToLongBits(predRightDsAdu) != Double.doubleToLongBits(other.predRightDsAdu))
        return false;
      if (transitIds == null) {
        if (other.transitIds != null)
          return false;
      } else if (!transitIds.equals(other.transitIds))
        return false;
      return true;
    }

    
  }
}
