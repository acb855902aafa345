/*
 * Holds the inputs of one running-solution job: an OBMT nanosecond span, a calibration unit and
 * name, data events, the current running Householder solution, a list of partial solutions and a
 * direction flag. Like the other job beans it only stores and returns values, and every field is
 * zero, null or false until it is set.
 */
package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.mdb.cu3.idu.dataevents.dm.ElsfDataObmtEvent;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import java.util.List;

public class OptCorRunningProcessorJob {

   private long startObmtNs;
   private long endObmtNs;
   private CalibrationUnit calUnit;
   /**
    * Both list fields keep the caller's list object rather than a copy, so changes made to it
    * after setting show through the getters.
    */
   private List<ElsfDataObmtEvent> elsfDataObmtEvents;
   private OpticalCorrectionsHH runningSolution;
   private List<OpticalCorrectionsHHPartial> partialSolutions;
   private CalibrationName calName;
   /**
    * Defaults to false, so a job whose flag is never set reads as not forwards; the flag is read
    * through getIsForwards rather than isForwards.
    */
   private boolean isForwards;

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

   public OpticalCorrectionsHH getRunningSolution() {
      return runningSolution;
   }

   public void setRunningSolution( OpticalCorrectionsHH runningSolution ) {
      this.runningSolution = runningSolution;
   }

   public List<OpticalCorrectionsHHPartial> getPartialSolutions() {
      return partialSolutions;
   }

   public void setPartialSolutions( List<OpticalCorrectionsHHPartial> partialSolutions ) {
      this.partialSolutions = partialSolutions;
   }

   public CalibrationName getCalibrationName() {
      return calName;
   }

   public void setCalibrationName( CalibrationName calNameToSet ) {
      this.calName = calNameToSet;
   }

   public boolean getIsForwards() {
      return isForwards;
   }

   public void setIsForwards( boolean isForwards ) {
      this.isForwards = isForwards;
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
