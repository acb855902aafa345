package gaia.cu5.caltools.elsf.dm;

/**
 * Statistics of one along-scan LSF profile, as computed by ElsfStatsUtil: FWHM, Cramer-Rao lower
 * bound, mean, sum (zeroth moment), first central moment, variance, and skewness and kurtosis in
 * units of sigma.
 */
public class ElsfProfileStats {

   /**
    * These are plain values with no checks. A statistic that was never set reads as 0.0, which
    * cannot be told apart from a computed zero.
    */
   private double fwhm;
   private double crlb;
   private double mean;
   private double sum;
   private double centralMomentOne;
   private double variance;
   private double skewness;
   /**
    * Stored exactly as the caller sets it. Whether this is excess kurtosis depends on the code
    * that fills it.
    */
   private double kurtosis;

   public double getFwhm() {
      return fwhm;
   }

   public void setFwhm( double fwhm ) {
      this.fwhm = fwhm;
   }

   public double getCrlb() {
      return crlb;
   }

   public void setCrlb( double crlb ) {
      this.crlb = crlb;
   }

   public double getMean() {
      return mean;
   }

   public void setMean( double mean ) {
      this.mean = mean;
   }

   public double getSum() {
      return sum;
   }

   public void setSum( double sum ) {
      this.sum = sum;
   }

   public double getCentralMomentOne() {
      return centralMomentOne;
   }

   public void setCentralMomentOne( double centralMomentOne ) {
      this.centralMomentOne = centralMomentOne;
   }

   public double getVariance() {
      return variance;
   }

   public void setVariance( double variance ) {
      this.variance = variance;
   }

   public double getSkewness() {
      return skewness;
   }

   public void setSkewness( double skewness ) {
      this.skewness = skewness;
   }

   public double getKurtosis() {
      return kurtosis;
   }

   public void setKurtosis( double kurtosis ) {
      this.kurtosis = kurtosis;
   }
}
