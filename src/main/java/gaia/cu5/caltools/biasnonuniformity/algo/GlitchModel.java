package gaia.cu5.caltools.biasnonuniformity.algo;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;
import gaia.cu5.caltools.numeric.lma.algo.LevenbergMarquardt;
import gaia.cu5.caltools.util.Accumulator;

import java.util.List;

/**
 * This class models the short term recovery after a glitch. 
 * The fit is performed by applying an LMA fit to the delta signal.
 * 
 */
public abstract class GlitchModel<F extends FlushParam, T extends GlitchParam, C extends CommonBaselineParam> extends BiasNonUniformityAlgo {

  protected T                          glitchParam;

  protected List<C>                    commonBaseline;

  protected F                          flushParam;

  protected final int                  maxSamplesAfterGlitch;

  protected final String               algorithmName = "Glitch Model";

  protected String                     algorithmVersion;

  /* LMA */
  protected LevenbergMarquardt         lma;

  /** the glitch number currently processed */
  protected int                        glitchNumber;

  // Accumulators for the delta signal
  protected Accumulator                offsetVariations;

  protected Accumulator                sampleNos;

  protected Accumulator                offsetVariances;

  /* LMA parameters */
  protected double[]                   parameters;

  protected boolean[]                  isFixedParameter;

  protected double[]                   weights;

  protected int                        numDataPoints;

  protected int                        numRejected;

  /**
   * Outlier cut used by subclasses, as a multiple of the robust sigma.
   */
  protected static final double        K_SIGMA_REJECT = 400.0;

  /**
   * Minimum number of data points subclasses need for a fit.
   */
  protected static final int           MIN_NUM_DATA   = 6;

  protected double                     robustMedian;

  protected double                     sigmaRobustMedian;

  /**
   * @param samplesAfterGlitch maximum number of samples after a glitch 
   * tackled by this model
   */
  public GlitchModel( int samplesAfterGlitch, String algoVersion ) {
    this.maxSamplesAfterGlitch = samplesAfterGlitch;
    this.algorithmVersion = algoVersion;
  }

  
  /**
   * Construct a glitch model taking the maximum number of samples after a glitch from the properties.
   * 
   * @param algoVersion algorithm version
   */
  public GlitchModel( String algoVersion ) {
    // Read from the property named after this class plus ".maxSamplesAfterGlitch".
    this.maxSamplesAfterGlitch = PropertyLoader.getPropertyAsInt( GlitchModel.class.getCanonicalName() + ".maxSamplesAfterGlitch" );
    this.algorithmVersion = algoVersion;
  }
  

  /**
   * @return the glitchParam
   */
  public final T getGlitchParam() {
    return glitchParam;
  }

  
  /**
   * @param number the glitchNumber to set. If it is inside the 
   * range [0, length(Constants.T_GLITCH)), then update the status. Otherwise, 
   * do nothing.
   */
  public void setGlitchNumber( int number ) {
    // Only indexes valid for Constants.T_GLITCH are stored; an out-of-range number leaves the old
    // value and the status unchanged.
    if ( number >= 0 && number < Constants.T_GLITCH.length ){
      this.glitchNumber = number;
      this.updateStatus( 1 );
    }
    else 
      logger.warn( "Requested glitch number out of range and not set: "+number );
  }

    
  public abstract T getDeepCopyOfGlitchParam();

  
  /**
   * Set the common baseline parameters for the glitch model. The new fit status depends
   * on the statuses of the individual common baseline fits.  
   * @param commonBaselinePar the common baseline parameter object to be used during the fit. 
   */
  public final void setCommonBaselineParam( List<C> commonBaselinePar ) {
    boolean ok = true;
    // The list is stored even when rejected; an empty list counts as usable.
    this.commonBaseline = commonBaselinePar;
    for ( C cbp : commonBaselinePar ) {
      Status commonBaselineFitParamStatus = cbp.getFitParams().getStatus(); 
      if ( commonBaselineFitParamStatus == Status.SUCCEEDED ||
              commonBaselineFitParamStatus == Status.DEFAULT ) ok = ok && true;
      else ok = false;
    }
    if ( ok ) this.updateStatus( 1 );
    else logger.warn( "ATTENTION: attempt to set bad common baseline parameters for the model." );
  }


  /**
   * Set the FlushParam for the model. If we succeed, update the 
   * status to READY => the model go from INITIALISING to READY.
   * If we don't, we simply leave it to INITIALISING.
   *  
   * @param flushPar the initialised flush parameters.
   */
  public final void setFlushParam( F flushPar ) {
    this.flushParam = flushPar;
    // NULL FLUSH PARAMS ALLOWED: in such case, tau_recovery will be 
    // fitted to compute the corrections.
    if (flushPar != null) {
     if ( flushPar.getFitParams().getStatus() == Status.SUCCEEDED ||
                flushPar.getFitParams().getStatus() == Status.DEFAULT ) {
            this.updateStatus( 1 );
        }
        else {
            logger.warn("ATTENTION: attempt to set bad flush parameters for the model.");
        }
    }
    else {
      if (logger.isTraceEnabled())
        logger.trace("Glitch model initialised with NULL flush params ... tau_recover will be fitted."); 
      this.updateStatus( 1 );
    }      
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
   * Per row implementation of the algorithm's invoke method. 
   * Fits the data extracted from the calibrator objects 
   * provided during init.
   */
  @Override
  public void invoke() {
    if ( status != Status.READY ) {
      logger.warn( "Algo was asked to invoke even though it was not ready!!" );
    }
    else {
      int ccdStripNumber = calibs.getCcdStrip();
      // Strips before AF2 have no glitch fit and are marked DEFAULT. This gives the same split as
      // the flush model's test of up to AF1.
      if ( ccdStripNumber < CCD_STRIP.AF2.getCcdStripNumber() ) {
        this.status = Status.DEFAULT;
        this.setAlgorithmFields();
      }
      else {
        // On a failed preparation the algorithm fields are not set, unlike the flush model.
        if ( this.prepareCalibrationData() ) {
          this.determineGlitchParams();
          this.setAlgorithmFields();
        } else {
          logger.warn( "Failed to prepare calibration data! Setting status to FAILED" );
          status = Status.FAILED;
        }
      }
    }
  }


  /**
   * Extract the calibration data to fit from the 'calibs' collection.
   * @return a boolean which is true when all mandatory calibration data preparation steps run successfully 
   */
  protected abstract boolean prepareCalibrationData();

   
  /**
   * Fits the data.
   */
  protected abstract void determineGlitchParams();
  
}
