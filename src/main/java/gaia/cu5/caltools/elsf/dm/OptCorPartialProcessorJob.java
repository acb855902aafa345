/*
 * Carries the inputs of one partial-solution job: an OBMT nanosecond time span, a calibration unit
 * and name, and four lists holding data events, calibrators, mean LSFs and basis component sets.
 * It is a plain mutable bean with no validation or derived values, and every field stays zero or
 * null until its setter is called.
 */
package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.idu.dataevents.dm.ElsfDataObmtEvent;

import java.util.List;

public class OptCorPartialProcessorJob {

   /**
    * Start and end times are stored independently, and nothing here checks that the start comes
    * before the end.
    */
   private long startObmtNs;
   private long endObmtNs;
   private CalibrationUnit calUnit;
   /**
    * Each list setter keeps the caller's own list object, so adding to or clearing that list
    * afterwards changes what the matching getter returns.
    */
   private List<ElsfDataObmtEvent> elsfDataObmtEvents;
   private List<ELSFCalibrator> calibrators;
   private List<MeanLsf> meanLsfs;
   private List<BasisComponentSet> basisComponentSets;
   private CalibrationName calName;

   public long getStartObmtNs() {
      return startObmtNs;
   }

   public void setStartObmtNs( long startObmtNs ) {
      this.startObmtNs = startObmtNs;
   }

   public long getEndObmtNs() {
      return endObmtNs;
   }

   public void setEndObmtNs( long endObmtNs ) {
      this.endObmtNs = endObmtNs;
   }

   public CalibrationUnit getCalUnit() {
      return calUnit;
   }

   public void setCalUnit( CalibrationUnit calUnit ) {
      this.calUnit = calUnit;
   }

   public List<ELSFCalibrator> getCalibrators() {
      return calibrators;
   }

   public void setCalibrators( List<ELSFCalibrator> calibrators ) {
      this.calibrators = calibrators;
   }

   public List<MeanLsf> getMeanLsfs() {
      return meanLsfs;
   }

   public void setMeanLsfs( List<MeanLsf> meanLsfs ) {
      this.meanLsfs = meanLsfs;
   }

   public List<BasisComponentSet> getBasisComponentSets() {
      return basisComponentSets;
   }

   public void setBasisComponentSets( List<BasisComponentSet> basisComponentSets ) {
      this.basisComponentSets = basisComponentSets;
   }

   public CalibrationName getCalibrationName() {
      return calName;
   }

   public void setCalibrationName( CalibrationName calNameToSet ) {
      this.calName = calNameToSet;
   }

   /**
    * @return the elsfDataObmtEvents
    */
   public List<ElsfDataObmtEvent> getElsfDataObmtEvents() {
      return elsfDataObmtEvents;
   }

   /**
    * @param elsfDataObmtEvents the elsfDataObmtEvents to set
    */
   public void setElsfDataObmtEvents( List<ElsfDataObmtEvent> elsfDataObmtEvents ) {
      this.elsfDataObmtEvents = elsfDataObmtEvents;
   }

}
