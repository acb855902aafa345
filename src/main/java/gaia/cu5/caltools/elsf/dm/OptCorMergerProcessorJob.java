/*
 * Holds the inputs of one merge job as a mutable bean: an OBMT time span in nanoseconds, a
 * calibration unit and name, and two running Householder optical-correction solutions, one for
 * each direction. Each getter returns exactly what its setter last stored, with no checks, and any
 * field left unset reads as zero or null.
 */
package gaia.cu5.caltools.elsf.dm;

import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;

public class OptCorMergerProcessorJob {

   private long startObmtNs;
   private long endObmtNs;
   private CalibrationUnit calUnit;
   /**
    * The forwards and backwards solutions sit in separate fields, and each setter stores the given
    * object reference itself rather than a copy.
    */
   private OpticalCorrectionsHH runningSolutionForwards;
   private OpticalCorrectionsHH runningSolutionBackwards;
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

   public OpticalCorrectionsHH getRunningSolutionForwards() {
      return runningSolutionForwards;
   }

   public void setRunningSolutionForwards( OpticalCorrectionsHH runningSolutionForwards ) {
      this.runningSolutionForwards = runningSolutionForwards;
   }

   public OpticalCorrectionsHH getRunningSolutionBackwards() {
      return runningSolutionBackwards;
   }

   public void setRunningSolutionBackwards( OpticalCorrectionsHH runningSolutionBackwards ) {
      this.runningSolutionBackwards = runningSolutionBackwards;
   }

   public CalibrationName getCalibrationName() {
      return calName;
   }

   public void setCalibrationName( CalibrationName calNameToSet ) {
      this.calName = calNameToSet;
   }
}
