/*
 * Implements ELSFCalibrator as a plain holder of one transit's measurements: identifiers, AL/AC
 * locations and errors, wave number, flux, window position and class, sample values with mask and
 * errors, timing, rates, magnitude, CCD strip and gate, a renormalisation factor and a median
 * background. Scalar accessors store and return their fields directly. The three array accessors
 * copy on both set and get, so an array a caller holds is never the stored one. The solution id is
 * not stored at all.
 */
package gaia.cu5.caltools.elsf.dmimpl;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;

import java.util.Map;

public class ELSFCalibratorImpl implements ELSFCalibrator {


   private static final long serialVersionUID = 1L;

   public static final String dmVersion = "CalToolsInternal";

   /**
    * Protected fields are reachable by subclasses such as ELSFCalibratorPartialImpl. Fields
    * without a modifier, like sourceId and the location fields, are package-private, while flux,
    * fluxErr and medBkg are private to this class.
    */
   protected long transitId;

   long sourceId;
   
   double alLocation;

   double alLocationErr;

   double acLocation;

   double acLocationErr;

   double empiricalAlLocation;
   
   double empiricalAcLocation;

   protected float waveNumber;

   protected float waveNumErr;

   private float flux;

   private float fluxErr;

   protected short winAcPosition;

   /**
    * The samples, sampleMask and sampleErrors arrays are set separately, nothing here checks that
    * their lengths match, and all three start as null.
    */
   protected double[] samples;

   protected boolean[] sampleMask;

   protected long af1Obmt;

   protected long stripObmt;

   protected double[] sampleErrors;

   protected float acRate;

   protected float alRate;

   protected short distToLastCi;

   protected float g;

   protected byte winClass;

   protected CCD_STRIP ccdStrip;

   protected CCD_GATE ccdGate;

   protected boolean isCfs;

   double renormalisationFactor;

   private float medBkg;
   
    
   @Override
   public long getTransitId() {
      return this.transitId;
   }

   @Override
   public void setTransitId( long setATransitId ) {
      this.transitId = setATransitId;
   }

   @Override
   public double getAlLocation() {
      return this.alLocation;
   }

   @Override
   public void setAlLocation( double alLoc ) {
      this.alLocation = alLoc;
   }

   @Override
   public double getAlLocationErr() {
      return this.alLocationErr;
   }

   @Override
   public void setAlLocationErr( double alLocErr ) {
      this.alLocationErr = alLocErr;
   }

   @Override
   public double getAcLocation() {
      return this.acLocation;
   }

   @Override
   public void setAcLocation( double acLoc ) {
      this.acLocation = acLoc;
   }

   @Override
   public double getAcLocationErr() {
      return this.acLocationErr;
   }

   @Override
   public void setAcLocationErr( double acLocErr ) {
      this.acLocationErr = acLocErr;
   }
   
   @Override
   public double getEmpiricalAlLocation() {
      return this.empiricalAlLocation;
   }

   @Override
   public void setEmpiricalAlLocation( double alLoc ) {
      this.empiricalAlLocation = alLoc;
   }

   @Override
   public double getEmpiricalAcLocation() {
      return this.empiricalAcLocation;
   }

   @Override
   public void setEmpiricalAcLocation( double acLoc ) {
      this.empiricalAcLocation = acLoc;
   }   

   @Override
   public double[] getSamples() {
      // Returns a fresh copy, so writing getSamples()[0] = 5.0 leaves the stored samples
      // unchanged. Calling this before setSamples throws NullPointerException because the field is
      // still null.
      return this.samples.clone();
   }

   @Override
   public void setSamples( double[] samples ) {
      // Copies the input so later edits to the caller's array do not reach this object; a null
      // argument throws NullPointerException.
      this.samples = samples.clone();
   }

   @Override
   public float getWaveNumber() {
      return this.waveNumber;
   }

   @Override
   public void setWaveNumber( float waveNumber ) {
      this.waveNumber = waveNumber;
   }

   /**
    * The wave number error is held in waveNumErr but is read and written through getWaveNumberErr
    * and setWaveNumberErr.
    */
   @Override
   public float getWaveNumberErr() {
      return this.waveNumErr;
   }

   @Override
   public void setWaveNumberErr( float waveNumErr ) {
      this.waveNumErr = waveNumErr;
   }

   @Override
   public float getFlux() {
      return this.flux;
   }

   @Override
   public void setFlux( float flux ) {
      this.flux = flux;
   }

   @Override
   public float getFluxErr() {
      return this.fluxErr;
   }

   @Override
   public void setFluxErr( float fluxErr ) {
      this.fluxErr = fluxErr;
   }

   @Override
   public short getWinAcPosition() {
      return this.winAcPosition;
   }

   @Override
   public void setWinAcPosition( short winAcPosition ) {
      this.winAcPosition = winAcPosition;
   }

   @Override
   public boolean[] getSampleMask() {
      // Copied in the same way as the samples array; calling this before any mask has been set
      // throws NullPointerException.
      return this.sampleMask.clone();
   }

   @Override
   public void setSampleMask( boolean[] setASampleMask ) {
      // Stores a copy, so a mask of {true, false} that the caller changes after passing it in
      // still reads back as {true, false}.
      this.sampleMask = setASampleMask.clone();
   }

   @Override
   public long getAf1Obmt() {
      return this.af1Obmt;
   }

   @Override
   public void setAf1Obmt( long af1Obmt ) {
      this.af1Obmt = af1Obmt;
   }

   @Override
   public long getStripObmt() {
      return this.stripObmt;
   }

   @Override
   public void setStripObmt( long stripObmt ) {
      this.stripObmt = stripObmt;
   }

   @Override
   public double[] getSampleErrors() {
      // Follows the same copy rule as getSamples; the stored errors stay null, and this call
      // throws, until setSampleErrors has run.
      return this.sampleErrors.clone();

   }

   @Override
   public void setSampleErrors( double[] errors ) {
      // The copy keeps the stored errors independent of the caller's array; null input throws
      // NullPointerException.
      this.sampleErrors = errors.clone();
   }

   @Override
   public float getAcRate() {
      return this.acRate;
   }

   @Override
   public void setAcRate( float acRate ) {
      this.acRate = acRate;
   }

   @Override
   public float getAlRate() {
      return this.alRate;
   }

   @Override
   public void setAlRate( float alRate ) {
      this.alRate = alRate;
   }

   @Override
   public short getDistToLastCi() {
      return this.distToLastCi;
   }

   @Override
   public void setDistToLastCi( short distToLastCi ) {
      this.distToLastCi = distToLastCi;
   }

   /**
    * The GMagnitude accessors read and write the field named g.
    */
   @Override
   public float getGMagnitude() {
      return this.g;
   }

   @Override
   public void setGMagnitude( float gMag ) {
      this.g = gMag;
   }

   @Override
   public byte getWinClass() {
      return this.winClass;
   }

   @Override
   public void setWinClass( byte winClass ) {
      this.winClass = winClass;
   }

   @Override
   public CCD_STRIP getCcdStrip() {
      return this.ccdStrip;
   }

   @Override
   public void setCcdStrip( CCD_STRIP ccdStrip ) {
      this.ccdStrip = ccdStrip;
   }

   @Override
   public CCD_GATE getCcdGate() {
      return this.ccdGate;
   }

   @Override
   public void setCcdGate( CCD_GATE gate ) {
      this.ccdGate = gate;
   }

   @Override
   public boolean getIsCfs() {
      return this.isCfs;
   }

   @Override
   public void setIsCfs( boolean isCfs ) {
      this.isCfs = isCfs;
   }

   /**
    * Stored as given; this class neither computes the factor nor applies it to the samples.
    */
   @Override
   public double getRenormalisationFactor() {
      return this.renormalisationFactor;
   }

   @Override
   public void setRenormalisationFactor( double renormalisationFactorToSet ) {
      this.renormalisationFactor = renormalisationFactorToSet;
   }

   @Override
   public void setMedBkg( float medBkg ) {
      this.medBkg = medBkg;
   }

   @Override
   public float getMedBkg() {
      return this.medBkg;
   }

   public void fillWithRandomValues() {
   }

   public Map<String, Double> getParamMaxValues() {
      return null;
   }

   public Map<String, Double> getParamMinValues() {
      return null;
   }

   public Map<String, Double> getParamOutOfRangeValues() {
      return null;
   }

   /**
    * Not used; always returns 0.
    */
   @Override
   public long getSolutionId() {
      return 0L;
   }

   /**
    * Not used; does nothing.
    */
   @Override
   public void setSolutionId( long solutionId ) {
   }

/**
 * sourceId is held in a package-private field, separate from transitId, and reads as zero until it
 * is set.
 */
@Override
public void setSourceId(long sourceId) {
	 this.sourceId = sourceId;
}

@Override
public long getSourceId() {
	return this.sourceId;
}
}
