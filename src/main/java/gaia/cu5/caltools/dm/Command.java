package gaia.cu5.caltools.dm;

import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogRVS;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * 
 * Data item which contains all the relevant data for a given command which are
 * sent to the spacecraft. It is designed to support the calibration tools and
 * in particular those related to the ICAL. By providing a high level of
 * abstraction it allows to isolate those tools from the complexity of the data
 * Model or the source database from which data are retrieved.
 * 
 */
public class Command extends DumbGaiaRoot {

  // ------------------------------------------------------------------ Constants
  private static final long    serialVersionUID  = 1L;

  /**
   * The version of the data model.
   */
  public static final String   dmVersion         = "CalToolsInternal";

  /**
   * Enumeration representing the different types of source which can be sent to
   * the spacecraft
   */
  public enum CommandType {
    SOURCE, PRESCAN, BRAKING, SMO
  };

  // ----------------------------------------------------------------------- Fields
  /**
   * Unique identifier of the command.
   */
  protected long               transiId;

  /**
   * Optional Reference to the original {@link Ds23} which produced this.
   */
  protected Ds23               ds23Item;

  /**
   * Optional Reference to the original {@link ObjectLogAFXP} which produced this.
   */
  protected ObjectLogAFXP      objectLogAfXp;

  /**
   * Optional Reference to the original {@link ObjectLogRVS} which produced this.
   */
  protected ObjectLogRVS       objectLogRvs;

  /**
   * Time in TDI units at which the command shall be executed.
   */
  protected long               commandTdiIndex;

  /**
   * Time in TDI units to which the scanlaw is referred.
   */
  protected long               objectTdiIndex;

  /**
   * AC position to which the scanlaw is refered.
   */
  protected short              sampleAcStart;

  /**
   * AC binning factor.
   */
  protected byte               sampleAcBinning;

  /**
   * Size of the macro-sample in AC.
   */
  private int                  macroSampleLength;

  /**
   * Priority of the command in case of conflict.
   */
  private int                  priority;

  /**
   * The class of the image.
   */
  private byte                 samplingClass;

  /**
   * Optional telescope identifier.
   */
  private byte                 fov;

  /**
   * Optional CCD row identifier.
   */
  private CCD_ROW              ccdRow;

  /**
   * Optional CCD strip identifier.
   */
  private CCD_STRIP            ccdStrip;

  /**
   * Command type
   */
  private CommandType          type;

  /**
   * CCD AC sampling offset for oversampling sources
   */
  private int                  acSampleOffset;

  // ------------------------------------------------------------------- Accessors
  /**
   * @return the ds23
   */
  public Ds23 getDs23() {
    return this.ds23Item;
  }

  /**
   * @param ds23Param the DS23 to set
   */
  public void setDs23(Ds23 ds23Param) {
    this.ds23Item = ds23Param;
  }

  /**
   * @param macroSampleLengthParam the macroSampleSize to set
   */
  public void setMacroSampleLength(int macroSampleLengthParam) {
    this.macroSampleLength = macroSampleLengthParam;
  }

  /**
   * @return the macroSampleSize
   */
  public int getMacroSampleLength() {
    return this.macroSampleLength;
  }

  /**
   * @return the sampleAcStart
   */
  public short getSampleAcStart() {
    return this.sampleAcStart;
  }

  /**
   * @param sampleAcStartParam the sampleAcStart to set
   */
  public void setSampleAcStart(short sampleAcStartParam) {
    this.sampleAcStart = sampleAcStartParam;
  }

  /**
   * @return the sampleAcBinning
   */
  public byte getSampleAcBinning() {
    return this.sampleAcBinning;
  }

  /**
   * @param sampleAcBinningParam the sampleAcBinning to set
   */
  public void setSampleAcBinning(byte sampleAcBinningParam) {
    this.sampleAcBinning = sampleAcBinningParam;
  }

  /**
   * @return the objectLogAfXp
   */
  public ObjectLogAFXP getObjectLogAfXp() {
    return this.objectLogAfXp;
  }

  /**
   * @param olAfXp the new ObjectLogAFXP
   */
  public void setObjectLogAfXp(ObjectLogAFXP olAfXp) {
    this.objectLogAfXp = olAfXp;
  }

  /**
   * @return the objectLogRvs
   */
  public ObjectLogRVS getObjectLogRvs() {
    return this.objectLogRvs;
  }

  /**
   * @param objectLogRvsParam the new ObjectLogRVS
   */
  public void setObjectLogRvs(ObjectLogRVS objectLogRvsParam) {
    this.objectLogRvs = objectLogRvsParam;
  }

  /**
   * @return the priority
   */
  public int getPriority() {
    return this.priority;
  }

  /**
   * @param priorityParam the priority to set
   */
  public void setPriority(int priorityParam) {
    this.priority = priorityParam;
  }

  /**
   * @return the gClass
   */
  public byte getGClass() {
    return this.samplingClass;
  }

  /**
   * @param gClassParam the gClass to set
   */
  public void setGClass(byte gClassParam) {
    this.samplingClass = gClassParam;
  }

  /**
   * @return the fov
   */
  public byte getFov() {
    return this.fov;
  }

  /**
   * @param fovParam the fov to set
   */
  public void setFov(byte fovParam) {
    this.fov = fovParam;
  }

  /**
   * @return the ccdRow
   */
  public CCD_ROW getCcdRow() {
    return this.ccdRow;
  }

  /**
   * @param ccdRowParam the ccdRow to set
   */
  public void setCcdRow(CCD_ROW ccdRowParam) {
    this.ccdRow = ccdRowParam;
  }

  /**
   * @return the ccdStrip
   */
  public CCD_STRIP getCcdStrip() {
    return this.ccdStrip;
  }

  /**
   * @param ccdStripParam the ccdStrip to set
   */
  public void setCcdStrip(CCD_STRIP ccdStripParam) {
    this.ccdStrip = ccdStripParam;
  }

  /**
   * @return type
   */
  public CommandType getType() {
    return this.type;
  }

  /**
   * @param typeParam the type to set
   */
  public void setType(CommandType typeParam) {
    this.type = typeParam;
  }

  /**
   * @return the transiId
   */
  public long getTransiId() {
    return this.transiId;
  }

  /**
   * @param transiIdParam the transiId to set
   */
  public void setTransiId(long transiIdParam) {
    this.transiId = transiIdParam;
  }

  /**
   * @return the commandTdiIndex
   */
  public long getCommandTdiIndex() {
    return this.commandTdiIndex;
  }

  /**
   * @param commandTdiIndexParam the commandTdiIndex to set
   */
  public void setCommandTdiIndex(long commandTdiIndexParam) {
    this.commandTdiIndex = commandTdiIndexParam;
  }

  /**
   * @return the objectTdiIndex
   */
  public long getObjectTdiIndex() {
    return this.objectTdiIndex;
  }

  /**
   * @param objectTdiIndexParam the objectTdiIndex to set
   */
  public void setObjectTdiIndex(long objectTdiIndexParam) {
    this.objectTdiIndex = objectTdiIndexParam;
  }

  /**
   * @param acSampleOffsetParam the acSampleOffset to set
   */
  public void setSampleAcOffset(int acSampleOffsetParam) {
    acSampleOffset = acSampleOffsetParam;
  }

  /**
   * @return the acSampleOffset
   */
  public int getSampleAcOffset() {
    return acSampleOffset;
  }

  @Override
  public String toString() {
    ToStringBuilder strBuilder = new ToStringBuilder(this);
    // The header line shows commandTdiIndex under the label "tdiIndex", so the same value appears
    // twice in the output.
    strBuilder.append("tdiIndex: " + commandTdiIndex);
    strBuilder.append("transitId: " + transiId);
    strBuilder.append("Command TdiIndex: " + commandTdiIndex);
    strBuilder.append("Object TdiIndex: " + objectTdiIndex);
    // When a Ds23 is attached, the row, class, FOV, priority and type are read from it rather than
    // from this command's own fields, so a command built from a Ds23 may print values that differ
    // from its getters.
    if (ds23Item != null) {
      strBuilder.append("DS23 af1TdiPosition: " + ds23Item.getAf1TdiPosition());
      strBuilder.append("DS23 Ac: " + ds23Item.getAc());
      strBuilder.append("ccdRow:  " + ds23Item.ccdRow);

      // The strip is printed as a fixed "null" in this branch whatever ccdStrip holds.
      strBuilder.append("" + "ccdStrip:  null");
      strBuilder.append("GClass:  " + ds23Item.sp1Class);
      strBuilder.append("FOV:  " + ds23Item.fov);
      strBuilder.append("AcStart:  " + sampleAcStart);
      strBuilder.append("AcBinning:  " + sampleAcBinning);
      strBuilder.append("Priority:  " + ds23Item.priority);
      // The value labelled "Type" is the Ds23 sourceId, not the CommandType of this command.
      strBuilder.append("Type:  " + ds23Item.sourceId);
    } else {
      // In this branch the transit identifier is printed a second time, after the one above.
      strBuilder.append("transitId: " + transiId);
      if (objectLogAfXp != null) {
        // The AF1 time is rebuilt from the transit id and the reference time, then divided by
        // Params.TDI_TO_NANOSEC so it prints in TDI units, matching the DS23 branch; the result is
        // a long integer division, so any fraction of a TDI period is dropped.
        strBuilder.append("ObjectLog af1TdiPosition: "
                          + TransitIdParser.getAf1Obmt(objectLogAfXp.getTransitId(),
                                                       objectLogAfXp.getResRefTime())
                            / Params.TDI_TO_NANOSEC);
        // Only the AF/XP object log feeds this output; an attached RVS object log is never
        // printed.
        strBuilder.append("ObjectLog Af1cRef: " + TransitIdParser.getAf1AcCoord(objectLogAfXp.getTransitId()));
      }
      strBuilder.append("ccdRow: " + ccdRow);
      strBuilder.append("ccdStrip: " + ccdStrip);
      strBuilder.append("GClass: " + samplingClass);
      strBuilder.append("FOV: " + fov);
      strBuilder.append("AcStart: " + sampleAcStart);
      strBuilder.append("AcBinning: " + sampleAcBinning);
      strBuilder.append("Priority: " + priority);
      strBuilder.append("Type: " + type);
    }

    return strBuilder.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Standard 31-multiplier hash over exactly the fields compared in equals, so equal commands
    // always share a hash; any field added to one method must be added to the other.
    final int prime = 31;
    int result = 1;
    result = prime * result + acSampleOffset;
    result = prime * result + ((ccdRow == null) ? 0 : ccdRow.hashCode());
    result = prime * result + ((ccdStrip == null) ? 0 : ccdStrip.hashCode());
    // Folding the high 32 bits into the low 32 bits keeps both halves of the long in the hash; a
    // plain cast would drop the upper half.
    result = prime * result + (int) (commandTdiIndex ^ (commandTdiIndex >>> 32));
    // The attached source records contribute through their own hashCode; Ds23 shows no override
    // here, so commands holding distinct but identical Ds23 objects hash differently.
    result = prime * result + ((ds23Item == null) ? 0 : ds23Item.hashCode());
    result = prime * result + fov;
    result = prime * result + macroSampleLength;
    result = prime * result + ((objectLogAfXp == null) ? 0 : objectLogAfXp.hashCode());
    result = prime * result + ((objectLogRvs == null) ? 0 : objectLogRvs.hashCode());
    result = prime * result + (int) (objectTdiIndex ^ (objectTdiIndex >>> 32));
    result = prime * result + priority;
    // The byte and short fields widen with sign extension, so negative values still hash
    // consistently with equals.
    result = prime * result + sampleAcBinning;
    result = prime * result + sampleAcStart;
    result = prime * result + samplingClass;
    result = prime * result + (int) (transiId ^ (transiId >>> 32));
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact class is compared, not instanceof, so a subclass instance never equals a plain
    // Command and symmetry holds.
    if (getClass() != obj.getClass())
      return false;
    Command other = (Command) obj;
    if (acSampleOffset != other.acSampleOffset)
      return false;
    // The row, strip and type are enums, so identity comparison is exact and also covers null on
    // either side.
    if (ccdRow != other.ccdRow)
      return false;
    if (ccdStrip != other.ccdStrip)
      return false;
    if (commandTdiIndex != other.commandTdiIndex)
      return false;
    // Each attached source record counts only if both sides are null or they are equal by equals;
    // Ds23 shows no override here, so in practice this compares identity.
    if (ds23Item == null) {
      if (other.ds23Item != null)
        return false;
    } else if (!ds23Item.equals(other.ds23Item))
      return false;
    if (fov != other.fov)
      return false;
    if (macroSampleLength != other.macroSampleLength)
      return false;
    if (objectLogAfXp == null) {
      if (other.objectLogAfXp != null)
        return false;
    } else if (!objectLogAfXp.equals(other.objectLogAfXp))
      return false;
    if (objectLogRvs == null) {
      if (other.objectLogRvs != null)
        return false;
    } else if (!objectLogRvs.equals(other.objectLogRvs))
      return false;
    if (objectTdiIndex != other.objectTdiIndex)
      return false;
    if (priority != other.priority)
      return false;
    if (sampleAcBinning != other.sampleAcBinning)
      return false;
    if (sampleAcStart != other.sampleAcStart)
      return false;
    if (samplingClass != other.samplingClass)
      return false;
    if (transiId != other.transiId)
      return false;
    if (type != other.type)
      return false;
    return true;
  }

}
