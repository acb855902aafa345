package gaia.cu5.caltools.dm;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;

/**
 * Flat holder for one source record, as referenced from Command. It holds no logic and does no
 * checking, so range and consistency rules rest with whoever fills it. Command.toString reads
 * several fields directly, so renaming them also breaks that class.
 */
public class Ds23 extends DumbGaiaRoot {

  private static final long serialVersionUID = 1L;

  /**
   * The version of the data model.
   */
  public static final String dmVersion = "CalToolsInternal";

  /**
   * Fields are protected rather than private because Command, in the same package, reads them
   * directly.
   */
  protected long             sourceId;
  protected long             af1TdiPosition;
  protected boolean          virtual;
  protected byte             fov;
  protected byte             sp1Class;
  protected short            magnitude;
  protected short            priority;
  /**
   * Exposed through getAc and setAc rather than accessors named after the field.
   */
  protected short            af1AcCoord;
  protected double           g;
  protected CCD_ROW          ccdRow;
  protected int              resRefTime;
  protected byte             af1Centring;
  protected byte             af1Gate;
  protected byte             af29Gate;
  protected byte             af29GateRelease;
  /**
   * The two conflict flags are independent setters, so nothing here stops a record from being
   * marked as a winner without being marked as involved.
   */
  protected boolean          isInvolvedInIntraFieldConflict;
  protected boolean          isWinnerOfIntraFieldConflict;

  protected boolean          cfs;

  /**
   * @return the g
   */
  public double getG() {
    return g;
  }

  /**
   * @param g the g to set
   */
  public void setG(double g) {
    this.g = g;
  }

  /**
   * @return the sourceId
   */
  public long getSourceId() {
    return sourceId;
  }

  /**
   * @param sourceId the sourceId to set
   */
  public void setSourceId(long sourceId) {
    this.sourceId = sourceId;
  }

  /**
   * @return the af1TdiPosition
   */
  public long getAf1TdiPosition() {
    return af1TdiPosition;
  }

  /**
   * @param af1TdiPosition the af1TdiPosition to set
   */
  public void setAf1TdiPosition(long af1TdiPosition) {
    this.af1TdiPosition = af1TdiPosition;
  }

  /**
   * @return the virtual flag
   */
  public boolean isVirtual() {
    return virtual;
  }

  /**
   * @param isVirtual the virtual flag to set
   */
  public void setVirtual(boolean isVirtual) {
    this.virtual = isVirtual;
  }

  /**
   * @return the fov
   */
  public byte getFov() {
    return fov;
  }

  /**
   * @param fov the fov to set
   */
  public void setFov(byte fov) {
    this.fov = fov;
  }

  /**
   * @return the sp1Class
   */
  public byte getSp1Class() {
    return sp1Class;
  }

  /**
   * @param sp1Class the sp1Class to set
   */
  public void setSp1Class(byte sp1Class) {
    this.sp1Class = sp1Class;
  }

  /**
   * @return the magnitude
   */
  public short getMagnitude() {
    return magnitude;
  }

  /**
   * @param magnitude the magnitude to set
   */
  public void setMagnitude(short magnitude) {
    this.magnitude = magnitude;
  }

  /**
   * @return the priority
   */
  public short getPriority() {
    return priority;
  }

  /**
   * @param priority the priority to set
   */
  public void setPriority(short priority) {
    this.priority = priority;
  }

  /**
   * @return the ac
   */
  public short getAc() {
    return af1AcCoord;
  }

  /**
   * @param ac the ac to set
   */
  public void setAc(short ac) {
    this.af1AcCoord = ac;
  }

  /**
   * @return the ccdRow
   */
  public CCD_ROW getCcdRow() {
    return ccdRow;
  }

  /**
   * @param ccdRow the ccdRow to set
   */
  public void setCcdRow(CCD_ROW ccdRow) {
    this.ccdRow = ccdRow;
  }

  /**
   * @return the resRefTime
   */
  public int getResRefTime() {
    return resRefTime;
  }

  /**
   * @param resRefTime the resRefTime to set
   */
  public void setResRefTime(int resRefTime) {
    this.resRefTime = resRefTime;
  }

  /**
   * @return the af1Centring
   */
  public byte getAf1Centring() {
    return af1Centring;
  }

  /**
   * @param af1Centring the af1Centring to set
   */
  public void setAf1Centring(byte af1Centring) {
    this.af1Centring = af1Centring;
  }

  /**
   * @return the af1Gate
   */
  public byte getAf1Gate() {
    return af1Gate;
  }

  /**
   * @param af1Gate the af1Gate to set
   */
  public void setAf1Gate(byte af1Gate) {
    this.af1Gate = af1Gate;
  }

  /**
   * @return the af29Gate
   */
  public byte getAf29Gate() {
    return af29Gate;
  }

  /**
   * @param af29Gate the af29Gate to set
   */
  public void setAf29Gate(byte af29Gate) {
    this.af29Gate = af29Gate;
  }

  /**
   * @return the af29GateRelease
   */
  public byte getAf29GateRelease() {
    return af29GateRelease;
  }

  /**
   * @param af29GateRelease the af29GateRelease to set
   */
  public void setAf29GateRelease(byte af29GateRelease) {
    this.af29GateRelease = af29GateRelease;
  }

  /**
   * @return the isInvolvedInIntraFieldConflict
   */
  public boolean isInvolvedInIntraFieldConflict() {
    return isInvolvedInIntraFieldConflict;
  }

  /**
   * @param isInvolvedInIFConflict the isInvolvedInIntraFieldConflict to
   *          set
   */
  public void setInvolvedInIntraFieldConflict(boolean isInvolvedInIFConflict) {
    this.isInvolvedInIntraFieldConflict = isInvolvedInIFConflict;
  }

  /**
   * @return the isWinnerOfIntraFieldConflict
   */
  public boolean isWinnerOfIntraFieldConflict() {
    return isWinnerOfIntraFieldConflict;
  }

  /**
   * @param isWinnerOfIFConflict the isWinnerOfIntraFieldConflict to set
   */
  public void setWinnerOfIntraFieldConflict(boolean isWinnerOfIFConflict) {
    this.isWinnerOfIntraFieldConflict = isWinnerOfIFConflict;
  }

  /**
   * @return the cfs
   */
  public boolean isCfs() {
    return cfs;
  }

  /**
   * @param cfs the cfs to set
   */
  public void setCfs(boolean cfs) {
    this.cfs = cfs;
  }

}
