package gaia.cu5.caltools.biasnonuniformity.algo;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02Utils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;
import gaia.cu5.caltools.numeric.lma.algo.LevenbergMarquardt;
import gaia.cu5.caltools.numeric.lma.algoimpl.LevenbergMarquardtImpl;
import gaia.cu5.caltools.numeric.lma.functions.LmaMultiDimFunction;
import gaia.cu5.caltools.util.Accumulator;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Parent class for all FlushModels.
 */
public abstract class FlushModel<T extends FlushParam, G extends GlitchParam, C extends CommonBaselineParam> extends BiasNonUniformityAlgo {

  protected static final boolean       KEEP_CORRECTED_SAMPLES_AFTER_GLITCHES = true;

  /**
   * Upper bound on the absolute value of a rescaled braked AF delta; larger values are dropped and
   * the previous delta becomes NaN.
   */
  private static final double          MAX_FAKE_MEASUREMENT                  = 100;

  protected T                          flushParam;

  protected List<G>                    glitchParam;

  protected List<C>                    commonBaselineParam;

  protected final String               algorithmName                         = "Flush Model";

  protected String                     algorithmVersion;

  protected double[]                   parameters;

  protected boolean[]                  isFixedParameter;

  protected double[]                   weights;

  protected int                        numDataPoints;

  protected LevenbergMarquardt         lma;

  protected LmaMultiDimFunction        flushAndRecoverFunction;

  /**
   * Variable to store all the data in one dimensional array
   */
  protected double[]                   yDataPoints;

  /**
   * Data structure containing all the n-dimensional array x values
   */
  protected double[][]                 xDataPoints;

  protected Accumulator                deltas;

  protected Accumulator                nFlushes;

  protected Accumulator                deltasNMinusOne;

  protected Accumulator                tDeltas;

  protected Accumulator                binAc;

  protected Accumulator                variances;

  protected double                     deltaGlitchLim                        = 0.0;

  /**
   * @param algoVersion algorithm/QC version.
   */
  public FlushModel( String algoVersion ) {
    this.algorithmVersion = algoVersion;
  }

  /**
   * Do all initialisation that is not specific to an actual flush model.
   */
  @Override
  protected void init() {
    // Resets the sample count and all accumulators, so each init starts the LMA inputs from empty.
    this.numDataPoints = 0;
    this.lma = new LevenbergMarquardtImpl();
    this.deltas = new Accumulator();
    this.nFlushes = new Accumulator();
    this.deltasNMinusOne = new Accumulator();
    this.tDeltas = new Accumulator();
    this.binAc = new Accumulator();
    this.variances = new Accumulator();
    if (logger.isTraceEnabled()) {
      logger.trace(" ... initialised generic fields.");
    }
  }

  /**
   * @return the flushParam made generic. The return type must be 
   * specified in the specific flush model implementation/extensions
   */
  public final T getFlushParam() {
    return this.flushParam;
  }

  public abstract T getDeepCopyOfFlushParam();

  /**
   * Set the common baseline parameters for the flush model. The new fit status depends
   * on the statuses of the individual common baseline fits.  
   * @param commonBaselinePar the common baseline parameter object to be used during the fit. 
   */
  public final void setCommonBaselineParam( List<C> commonBaselinePar ) {
    // The list is stored even when a status is bad; only the status update depends on the check.
    this.commonBaselineParam = commonBaselinePar;
    boolean ok = true;
    // Only SUCCEEDED or DEFAULT count as usable; any other status blocks the step towards READY.
    // An empty list counts as usable.
    for ( C cbp : commonBaselinePar ) {
      Status fitParamStatus = cbp.getFitParams().getStatus();
      if ( fitParamStatus == Status.SUCCEEDED || fitParamStatus == Status.DEFAULT ) ok = ok && true;
      else ok = false;
    }
    if ( ok ) updateStatus( 1 );
    else logger.warn( "ATTENTION: attempt to set bad common baseline parameters for the model." );
  }

  /**
   * Set the GlitchParam for the model. If we succeed, update the 
   * status to READY => the model go from INITIALISING to READY.
   * If we don't, we simply leave it to INITIALISING.
   *  
   * @param glitchPar the initialised glitch parameters.
   */
  public final void setGlitchParam( List<G> glitchPar ) {
    // The list is stored even when rejected; a bad status only withholds the status step.
    this.glitchParam = glitchPar;
    boolean ok = true;
    for ( G gp : glitchPar ) {
      if ( gp.getFitParams().getStatus() == Status.SUCCEEDED || gp.getFitParams().getStatus() == Status.DEFAULT ) ok = ok && true;
      else ok = false;
    }
    if ( ok ) updateStatus( 1 );
    else logger.warn( "ATTENTION: attempt to set bad glitch parameters for the model." );
  }

  /* (non-Javadoc)
   * @see gaia.cu5.caltools.biasnonuniformity.algo.BiasNonUniformityAlgo#getAlgorithmName()
   */
  @Override
  public final String getAlgorithmName() {
    return this.algorithmName;
  }

  /* (non-Javadoc)
   * @see gaia.cu5.caltools.biasnonuniformity.algo.BiasNonUniformityAlgo#getAlgorithmVersion()
   */
  @Override
  public final String getAlgorithmVersion() {
    return this.algorithmVersion;
  }

  /**
   * Fits the data.
   */
  @Override
  public void invoke() {
    // Models not in READY do nothing and keep their status, and their algorithm fields are not
    // set.
    if ( status == Status.READY ) { // skip to next invocation if the model is in a bad status.
      int ccdStripNumber = calibs.getCcdStrip();
      // Strips up to and including AF1 get no flush fit and are marked DEFAULT.
      if (ccdStripNumber <= CCD_STRIP.AF1.getCcdStripNumber() ) {
        this.status = Status.DEFAULT;
      }
      else {
        try {
          // A failed preparation sets FAILED but falls through: if points were already gathered
          // the fit still runs and may overwrite that status.
          prepareCalibrationData();
        } catch ( GaiaException e ) {
          logger.warn(  "Failed to prepare calibration data for device in row "+calibs.getCcdRow() +" and strip "+calibs.getCcdStrip() +": ");
          logger.warn(  e.toString() );
          status = Status.FAILED;
        }
        if ( this.numDataPoints > 0 ) determineFlushParams();
        else {
          logger.warn( "No data inputs for fitting the flush model." );
          status = Status.FAILED;
        }
      }
      // Runs for every READY model, whether it was fitted, defaulted or failed.
      setAlgorithmFields();
    }
  }


  /**
   * Extract the calibration data to fit from the 'calibs' collection.
   */
  protected abstract void prepareCalibrationData() throws GaiaException;

  /**
   * Performs the flush model fit and updates the status of the model. Call this method 
   * after having called prepareCalibrationData. 
   */
  protected abstract void determineFlushParams();

  /**
   * Accumulate data into sums as required by the basic algorithm and associated LMA procedure.
   * 
   * @param calListSeqSorted the calibrators to accumulate
   * @param commonBaselineConstant the common baseline used when no Model02 common baseline is available
   * @param variance the common baseline variance used when no Model02 common baseline is available
   */
  protected void accumulateLMAdata( List<Calibrator> calListSeqSorted, double commonBaselineConstant, double variance ) {

    // Braking shift of the glitch start; zero except on AF2-9 and XP strips, where it is the first
    // sample time plus two.
    int brakingSampleTime = 0;
    if ( this.ccdStrip.isAf29() || this.ccdStrip.isXp() ) brakingSampleTime = Constants.getTSample0( instrument, modeFlag )+2;
    

    /*
     * Convert the supplied list of calibrators to an array
     */
    Calibrator[] calsTemp = calListSeqSorted.toArray( new Calibrator[0] );

    /*
     * Obtain all indexes for which the next sequence starts
     */
    List<Integer> newSeqIndexes = this.getNewSequencesIndexes( calsTemp );

    int currentSeqStartIndex = 0;

    /*
     * Iterate through all sequences starting with the first index, and an index extracted from the new sequence indexes
     * 
     * In this way we perform the processing of of the calibratorArray in sequences
     * 
     */
    newSeqIndexes.add(calsTemp.length);
    for ( Integer integer : newSeqIndexes ) {

      int currentSeqEndIndex = integer;

      double deltaNMinusOne = 0;
      // Previous-sample time starts at the sequence's first calibrator until a flush recovery
      // sample resets it.
      int tStartNMinusOne = calsTemp[currentSeqStartIndex].getTStart();
      boolean firstFlush = false;
      int lastGlitchBeforeFlush = 0;
      int sampleAfterGlitch = 1;
      int calibGlitchNumber = 0;
      double tStartNEqualsZero = 0;

      /*
       * cutting out from the sub-portion of the array composed by a sequence of one particular IseConf, the calibrators that are of interest
       */
      for ( Calibrator currCal : ArrayUtils.subarray( calsTemp, currentSeqStartIndex, currentSeqEndIndex ) ) {

        // /////////////////////////////////////
        // Start of flush recovery data sequence
        // /////////////////////////////////////
        if ( this.isSequenceFlushRecoveryPart( currCal ) ) {

          // From the first flush recovery sample on, samples can become measurements, as long as
          // no new glitch has started since then.
          firstFlush = true;
          lastGlitchBeforeFlush = BiasNonUniformityUtils.lastGlitch( currCal.getTStart() );

          tStartNMinusOne = currCal.getTStart();

          if ( this.instrument == INSTRUMENT.AF ) {
            if ( BiasNonUniformityUtils.isBrakeFlagSet( currCal.getFlags() ) ) {
              /*
               * Braking case: the time difference of the measurements is 1 TDI inbetween the
               * consecutive points recorded as 0 and 1 corresponding deltaN-1 = 0 and deltaN = 1
               */
              tStartNMinusOne -= BiasNonUniformityUtils.sampleTime( this.instrument, this.modeFlag, (byte) 1 );
            }
          }
        }

        int lastGlitch = BiasNonUniformityUtils.lastGlitch( currCal.getTStart() );
        final int newLastGlitchNumber = BiasNonUniformityUtils.lastGlitch( currCal.getTStart() );
        // A new glitch index restarts the count of samples after the glitch and the zero time of
        // the recovery.
        if ( calibGlitchNumber != newLastGlitchNumber ) {
          calibGlitchNumber = newLastGlitchNumber;
          sampleAfterGlitch = 0;
          tStartNEqualsZero = currCal.getTStart();
          if ( !BiasNonUniformityUtils.isFreezeFlagSet( currCal.getFlags() ) ) {
            if ( BiasNonUniformityUtils.isBrakeFlagSet( currCal.getFlags() ) ) {
              sampleAfterGlitch++;
              /*
               * in case of braking, the flush triggers earlier than usual,
               * so the glitch start is shifted back by the braking sample time
               */
              tStartNEqualsZero -= brakingSampleTime;
            }
          }

          // Each flush after the freeze interruption moves the zero time back by two; for example
          // 5 flushes with interrupt 3 moves it back by 4.
          int flushesAfterFreeze = currCal.getNFlush() - currCal.getFreezeInterrupt();
          tStartNEqualsZero -= 2 * flushesAfterFreeze;
        } else {
          sampleAfterGlitch++;
          // Braked samples count twice, matching the extra step taken at the glitch start.
          if ( BiasNonUniformityUtils.isBrakeFlagSet( currCal.getFlags() ) ) {
            // count one extra sample after glitch whenever a braking regime is in place
            sampleAfterGlitch++;
          }
        }

        Pair<Double, Double> commonBaselineAndVar = getCommonBaselineAndVar( currCal, commonBaselineConstant, variance );

        double commonBaseline = commonBaselineAndVar.getLeft();
        final Double var = commonBaselineAndVar.getRight();
        double modelGlitchOffset;

        double prescan = this.getPrescanLevel( currCal );

        setDeltaGlitchLimForLastGlitch( calibGlitchNumber );
        // Overwritten two lines below; the call before it is kept for the glitch limit it sets on
        // the subclass.
        modelGlitchOffset = deltaGlitchLim; // All delta(_) calculations need to subtract the deltaGlitchLim value
                                            // of the last glitch - conversion to last_/local_
                                            // But, for the calculation of deltaGlitch, this will be 0.0, so define
                                            // here the default - will be overwritten in sections below.

        double timSinceGlitChFlushObserv = currCal.getTStart() - tStartNEqualsZero;
        modelGlitchOffset = this.getGlitchModelOffset( calibGlitchNumber, timSinceGlitChFlushObserv, currCal.getBinningAc(), sampleAfterGlitch );

        // Residual left after removing prescan, common baseline and modelled glitch offset; this
        // is what the flush model fits.
        double delta = ( currCal.getSignal() - prescan - commonBaseline - modelGlitchOffset );

        double timeSinceLastGlitch = currCal.getTStart() - Constants.T_GLITCH[BiasNonUniformityUtils.lastGlitch( currCal.getTStart() )];

        boolean firstFlushLastGlitchEqualToLastGlitchBeforeFlush = firstFlush && lastGlitch == lastGlitchBeforeFlush;

        // Only samples of the first flush, with no glitch since that flush, at least two sample
        // times after the glitch and without freeze, enter the fit.
        if ( firstFlushLastGlitchEqualToLastGlitchBeforeFlush && timeSinceLastGlitch > 2 * Constants.getTSample0( this.instrument, this.modeFlag ) && noFreeze( currCal ) ) {
          deltaNMinusOne = addFakeMeasurementsIfRequired( deltaNMinusOne, currCal, var, delta );
          addMeasurementsIfNotBraked( deltaNMinusOne, tStartNMinusOne, currCal, var, delta );
        }

        // Done for every sample, so the next sample gets the delta of the latest non-braked
        // flushed sample.
        deltaNMinusOne = getUpdatedDeltaMinusOneIfFlushNonBraked( currCal, deltaNMinusOne, delta );
      }
      currentSeqStartIndex = currentSeqEndIndex;
    }

  }

  /**
   * Braked or unflushed samples leave the previous delta as it was.
   */
  private double getUpdatedDeltaMinusOneIfFlushNonBraked( Calibrator currCal, double deltaNMinusOne, double delta ) {
    if ( currCal.getNFlush() > 0 && !BiasNonUniformityUtils.isBrakeFlagSet( currCal.getFlags() ) ) {
      deltaNMinusOne = delta;
    }
    return deltaNMinusOne;
  }

  /**
   * Any freeze flag or a non-zero freeze interrupt excludes the sample.
   */
  private boolean noFreeze( Calibrator currCal ) {
    boolean result = true;
    if ( BiasNonUniformityUtils.isFreezeFlagSet( currCal.getFlags() ) ) {
      result = false;
    }
    if ( currCal.getFreezeInterrupt() != 0 ) {
      result = false;
    }
    return result;
  }

  /**
  * Add the sample as a measurement unless it is braked (AF and RVS braked samples are kept)
  * or the previous delta is undefined.
  */
  private void addMeasurementsIfNotBraked( Double deltaNMinusOne, Integer tStartNMinusOne, Calibrator currCal, Double var, double delta ) {
    // ATT:: AF braked samples are fake samples generated by attenuation, pass normally
    // RVS braked samples are fake samples generated by attenuation, but they need averaging
    // so they can be used normally by the fit
    if ( ( this.instrument == INSTRUMENT.AF || this.instrument == INSTRUMENT.RVS ) || !BiasNonUniformityUtils.isBrakeFlagSet( currCal.getFlags() ) ) {

      // NaN marks a rejected braked fake measurement; no measurement is kept until a later flushed
      // sample sets a new previous delta.
      if ( !Double.isNaN( deltaNMinusOne ) ) {
        this.deltas.add( delta );

        // All six accumulators get one value each here, so they stay the same length.
        if ( !BiasNonUniformityUtils.isBrakeFlagSet( currCal.getFlags() ) ) this.nFlushes.add( (double) currCal.getNFlush() );
        else this.nFlushes.add( 0.0 ); // braked samples count zero flushes

        this.deltasNMinusOne.add( deltaNMinusOne );
        this.tDeltas.add( (double) ( currCal.getTStart() - tStartNMinusOne ) );
        this.binAc.add( (double) currCal.getBinningAc() );
        this.variances.add( var );
      }

    }
  }

  /**
   * Compute the common baseline and the variance of a calibrator sample.
   * 
   * @param currCal the calibrator
   * @param commonBaselineConstant the common baseline used when no Model02 common baseline is available
   * @param variance the common baseline variance used when no Model02 common baseline is available
   * @return the common baseline (left) and the variance (right)
   */
  private Pair<Double, Double> getCommonBaselineAndVar( Calibrator currCal, double commonBaselineConstant, double variance ) {
    double commonBaseline = 0;
    double typicalNoiseTotalAdu = BiasNonUniformityUtils.getTypicalNoiseTotalAdu( this.instrument, this.modeFlag );
    // Start from the typical total noise over the number of samples; for example a noise of 4 ADU
    // over 8 samples gives 2.
    double var = ( typicalNoiseTotalAdu * typicalNoiseTotalAdu / (double) currCal.getNSamples() );

    /*
     * Use the common baselineParameters to calculate common baseline value when Model02 is used
     */

    C cbparam = commonBaselineParam.isEmpty() ? null : commonBaselineParam.get( 0 );

    if ( cbparam instanceof CommonBaselineParam02 ) {
      CommonBaselineParam02 castedCommonBaselineParam = (CommonBaselineParam02) cbparam;
      double[] commonBaselinePars = castedCommonBaselineParam.getCoeffs();

      double[] cb = BiasNonUniformityModel02Utils.calculateModel02CommonBaseline( commonBaselinePars, currCal.getBinningAc(), castedCommonBaselineParam.getFitParams().getCovar() );
      commonBaseline = cb[0];
      // With unit weights the fit RMS replaces the noise estimate instead of being added to it.
      if ( unitWeightErrors ) {
        // /////////////////////////////////////////////////////////////////////
        // Add in quadrature the uncertainty on common baseline and flush param?
        // /////////////////////////////////////////////////////////////////////
        double fitRms = castedCommonBaselineParam.getFitParams().getRmsResidual();
        var = fitRms * fitRms;
      } else {
        // The Model02 baseline uncertainty is added in quadrature.
        var += cb[1] * cb[1];
      }

    } else {
      commonBaseline = commonBaselineConstant;
      var += variance;
    }
    return new ImmutablePair<Double, Double>( commonBaseline, var );

  }

  private boolean isSequenceFlushRecoveryPart( Calibrator currCal ) {
    // Samples count only past AC column 15 and with at least one flush.
    return currCal.getAcColumn() > 15 && currCal.getNFlush() > 0;
  }

  /**
  * For braked AF samples, add a fake measurement rescaled to the first TDI sampling.
  * Returns the updated previous delta, NaN when the rescaled value is too large.
  */
  private double addFakeMeasurementsIfRequired( double deltaNMinusOne, Calibrator currCal, double var, double delta ) {
    if ( this.instrument == INSTRUMENT.AF ) {
      if ( BiasNonUniformityUtils.isBrakeFlagSet( currCal.getFlags() ) ) {
        /*
         * Braking case: issue fake measurements rescaled to the first TDI sampling as
         * initial estimate of the flush parameters. Those are observations simulating of
         * measuring at Tref
         */
        final double tauRec = this.parameters[3];
        // Undoes the recovery decay over one sample time, with the recovery time taken as
        // parameter index 3 (this must be set first); ff is above 1 for a positive recovery time.
        final double ff = 1.0 / Math.exp( -BiasNonUniformityUtils.sampleTime( this.instrument, this.modeFlag, (byte) 1 ) / tauRec );
        double deltaTemp = delta * ff;
        if ( Math.abs( deltaTemp ) < MAX_FAKE_MEASUREMENT ) {
          this.deltas.add( deltaTemp );
          this.nFlushes.add( (double) currCal.getNFlush() );
          this.deltasNMinusOne.add( 0.0 );
          // Fake points carry zero previous delta and zero time step, standing for a measurement
          // at the reference time.
          this.tDeltas.add( 0.0 );
          this.binAc.add( 1.0 ); // account correction internally
          // Scaling the value by ff scales its variance by ff squared.
          this.variances.add( var * ff * ff );
          deltaNMinusOne = deltaTemp;
        } else {
          deltaNMinusOne = Double.NaN;
        }
      }
    }
    return deltaNMinusOne;
  }

  protected abstract double getGlitchModelOffset( int glitchNumber, double timSinceGlitChFlushObserv, double binningAc, double sampleAfterGlitch );

  protected abstract void setDeltaGlitchLimForLastGlitch( int glitchNumber );

}
