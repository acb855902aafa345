package gaia.cu5.caltools.elsf.algoimpl;

import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;
import gaia.cu5.caltools.numeric.stats.GaussianUtil;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ELSF samplers are used to provide LSF samples for a set of positions and LSF parameters to different
 * applications.
 * This sampler samples the LSF using a simple Gaussian.
 * 
 * No Signal Level Corrections are supported for this class.
 */
public class ELSFGaussianSampler implements ELSFSampler
{
    protected Logger logger = LoggerFactory.getLogger(ELSFGaussianSampler.class);
    private static final String METHOD_NOT_SUPPORTED = "Method is not supported by the " +
                                                       ELSFGaussianSampler.class.getSimpleName();
    
    /**
     * Passed as the width argument of GaussianUtil; the name suggests a variance, but its meaning
     * is decided by GaussianUtil.
     */
    private static final double SIGMA2_AL = 0.935;    // Hard coded Gaussian width parameter
    
    /** The AL location of the LSF */
    protected double location;
    
    /** The observation parameters to use */
    protected ElsfObservationKey clampedObsKey;    
    
    /**
     * calUnit is not used, and a null obsKey leaves clampedObsKey null.
     */
    public ELSFGaussianSampler(final ElsfObservationKey obsKey, CalibrationUnit calUnit) {
        setObsKey(obsKey);
    }
    
    public ELSFGaussianSampler(final ElsfObservationKey obsKey, ElsfSolutionKey solKey) {
        this(obsKey, CalibrationUnitUtil.getCalibrationUnit(solKey));
    }
    
    /**
     * @param loc the AL location
     */
    @Override
    public void setLocation(double loc) {
        this.location = loc;
    }
    /**
     * @return the AL location
     */
    @Override
    public double getLocation() {
        return this.location;
    }
    
    /** Sets the observation parameters to use, this clones the parameters */
    @Override
    public void setObsKey(ElsfObservationKey obsKey) {
        // A null key is ignored, so the previous key is kept and nothing is cleared.
        if ( obsKey != null ) {
            this.clampedObsKey = new ElsfObservationKeyImpl(obsKey);
        }
    }
    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelName()
     */
    @Override
    public String getModelName() {
        return "Gaussian AL LSF Sampler";
    }
    

    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getObsParamsAreClamped()
     */
    @Override
    public boolean getObsParamsAreClamped() {
        // This sampler never clamps, so getClampedObsKey returns an unchanged copy of the key that
        // was set.
        return false;
    }

    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getClampedObsKey()
     */
    @Override
    public ElsfObservationKey getClampedObsKey() {
        return this.clampedObsKey;
    }

    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#computeValueAndFirstDerivative(double, int)
     */
    @Override
    public double[] computeValueAndFirstDerivative(double al,
            int pixPerSampleAl) {
        
        double[][] tmp = computeValueAndFirstDerivative(new double[]{al}, pixPerSampleAl);
        
        // The batch method returns rows [value, derivative], each with one entry, so this picks
        // column 0 from both rows.
        return new double[]{tmp[0][0], tmp[1][0]};
    }

    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#computeValueAndFirstDerivative(double[], int)
     */
    @Override
    public double[][] computeValueAndFirstDerivative(double[] als,
            int pixPerSampleAl) {
        
        double[][] lsf = new double[2][als.length];
        // The array is freshly zeroed, which matters because computeLsfPerSample adds into it
        // rather than assigning.
        computeLsfPerSample(als, pixPerSampleAl, lsf, 0,  true);
        
        return lsf;
    }
    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#computeValue(double[], int)
     */
    @Override
    public double[] computeValue(double[] als, int pixPerSampleAl) {
        
        double[][] lsf = new double[1][als.length];
        computeLsfPerSample(als, pixPerSampleAl, lsf, 0,  false);
        
        return lsf[0];
    }
    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#computeCovariance(double[], int)
     */
    @Override
    public double[][] computeCovariance(double[] als, int pixPerSampleAl) {
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }

    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#computeVariance(double[], int)
     */
    @Override
    public double[] computeVariance(double[] als, int pixPerSampleAl) {
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }

    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelSamplesAndDerivatives(gaia.cu1.tools.satellite.sws.SwsInfo)
     */
    @Override
    public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo) {        
        return getModelSamplesAndDerivatives(swsInfo, 0, swsInfo.getAlSamples());
    }        
    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelSamples(gaia.cu1.tools.satellite.sws.SwsInfo)
     */
    @Override
    public double[] getModelSamples(SwsInfo swsInfo) {        
        return getModelSamples(swsInfo, 0, swsInfo.getAlSamples());
    }           
    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelSamplesAndDerivatives(gaia.cu1.tools.satellite.sws.SwsInfo, int, int)
     */
    @Override
    public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo, int alOffset,
            int numAlSamplesSubWindow) {
        
        // The false flag is passed to ElsfSwsUtil.getSampleLocs.
        double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
        
        // The AL sample size is passed as the pixels-per-sample count, so each sample sums that
        // many pixels.
        return computeValueAndFirstDerivative(als, swsInfo.getAlSampleSize());
    }

    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelSamples(gaia.cu1.tools.satellite.sws.SwsInfo, int, int)
     */
    @Override
    public double[] getModelSamples(SwsInfo swsInfo, int alOffset,
            int numAlSamplesSubWindow) {
        
        double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
        
        return computeValue(als, swsInfo.getAlSampleSize());
    }
    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelVariance(gaia.cu1.tools.satellite.sws.SwsInfo)
     */
    @Override
    public double[] getModelVariance(SwsInfo swsInfo) {
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }

    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelVariance(gaia.cu1.tools.satellite.sws.SwsInfo, int, int)
     */
    @Override
    public double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }

    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelCovariance(gaia.cu1.tools.satellite.sws.SwsInfo)
     */
    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo) {
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }

    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelCovariance(gaia.cu1.tools.satellite.sws.SwsInfo, int, int)
     */
    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }
    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelMask(gaia.cu1.tools.satellite.sws.SwsInfo)
     */
    @Override
    public boolean[] getModelMask(SwsInfo swsInfo) {
        return getModelMask(swsInfo, 0, swsInfo.getAlSamples());
    }
    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getModelMask(gaia.cu1.tools.satellite.sws.SwsInfo, int, int)
     */
    @Override
    public boolean[] getModelMask(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        // The mask covers the whole window in AL-major order, with AC varying fastest, whatever
        // the subwindow is.
        final boolean[] mask = new boolean[swsInfo.getTotalSamples()];
        Arrays.fill(mask, true); // start with everything masked (true)
        
        // There is no bounds check, so an offset plus count beyond getAlSamples goes past the end
        // of the mask array.
        for (int alSampleIdx=alOffset; alSampleIdx < alOffset+numAlSamplesSubWindow; alSampleIdx++) {
            for (int acSampleIdx=0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {
                final int sampleIdx = alSampleIdx*swsInfo.getAcSamples() + acSampleIdx; 
                mask[sampleIdx] = false;
            }
        }
                
        return mask;
    }
    
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getAlShift()
     */
    @Override
    public double getAlShift() {
        return 0.0;
    }

    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#setSlcEnabled(boolean)
     */
    @Override
    public void setSlcEnabled(final boolean slcEnabled) {
        // Passing false is accepted and does nothing, so callers can disable corrections without
        // checking hasSlc.
        if (slcEnabled) {
            throw new GaiaRuntimeException("Signal Level Corrections are not supported by the "
                + this.getClass().getSimpleName());
        }
    }
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#getSlcEnabled()
     */
    @Override
    public boolean getSlcEnabled() {
        return false;
    }
    /* (non-Javadoc)
     * @see gaia.cu5.caltools.elsf.algo.ELSFSampler#hasSlc()
     */
    @Override
    public boolean hasSlc() {
        return false;
    }
    
    /**
     * The results are added into lsfPerSample starting at column alOffset, so the caller must
     * supply a zeroed array.
     */
    private void computeLsfPerSample(double[] alSampleLocs, 
                                        int alPixPerSample, 
                                        double[][] lsfPerSample, 
                                        int alOffset,  
                                        boolean incDeriv) {
        
        // each al LSF sample is sampled at discrete locations by summing over the
        // AL pixels of the sample.
        for ( int sampleIdx = 0; sampleIdx < alSampleLocs.length; sampleIdx++ ) {
            // the pixel is considered as centered on the exact integer value
            // (i.e. on exact multiples of 1)
            final double firstPixelPosition = alSampleLocs[sampleIdx] - 0.5 * alPixPerSample + 0.5;
            
            // The pixel loop uses a double counter so each offset adds directly to the position;
            // for example, 3 pixels give offsets 0, 1 and 2.
            for (double pixelOffset = 0.0; pixelOffset < alPixPerSample; pixelOffset++) {
                final double pixelPosition = firstPixelPosition + pixelOffset;
                final double[] lsfPerPixel;
                
                // The derivative comes from GaussianUtil's derivative of the Gaussian rather than
                // from a finite difference.
                lsfPerPixel = GaussianUtil.getGaussianValueAndFirstDerivative(pixelPosition, location, SIGMA2_AL);
                
                lsfPerSample[0][sampleIdx + alOffset] += lsfPerPixel[0];
                
                if ( incDeriv )
                    lsfPerSample[1][sampleIdx + alOffset] += lsfPerPixel[1];
            } // for every pixel of the AL sample
        } // for every AL LSF sample
    }
}
