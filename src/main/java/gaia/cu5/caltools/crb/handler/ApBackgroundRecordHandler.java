/*
 * Wraps one AP background record and turns a per-pixel astrophysical background rate into
 * sample-level and window-level models. Subclasses supply that rate through the abstract
 * calcPixelAstroBkgRate(time, acPos, withError). The window methods scale the pixel rate by the
 * pixels in each sample and fill every AL×AC sample. calcModelAstroBkg then multiplies each sample
 * by the integration time of that sample's gate. The record's start and end times decide whether a
 * query time is reported as FITTED or EXTRAPOLATION. Results hold the value at index 0 and the
 * error at index 1.
 */
package gaia.cu5.caltools.crb.handler;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.crb.handling.ApBackgroundHandling;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.SwsUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A handler to access a DT containing AP background information.
 */
public abstract class ApBackgroundRecordHandler implements ApBackgroundHandling {

    protected final ApBackgroundRecordDt record;
    /**
     * The start and end times are read once in the constructor; later changes to the record do not
     * move the fitted interval.
     */
    protected final long startTime;
    protected final long endTime;

    /**
     * Creates a new handler wrapping a record.
     * @param recToHandle
     */
    public ApBackgroundRecordHandler(ApBackgroundRecordDt recToHandle) {
        this.record = recToHandle;
        startTime = recToHandle.getStartTime();
        endTime = recToHandle.getEndTime();
    }

    @Override
    public double[] calcModelAstroBkg(Device device, long af1Obmt, double acPos, SwsInfo swsInfo, CCD_GATE[] ccdGates) {
        double[] modelBkg = this.calcModelAstroBkgRate(device, af1Obmt, acPos, swsInfo);
        // Exactly one gate is required for each AL sample. This check runs after the rate model
        // has already been computed.
        if(ccdGates.length!=swsInfo.getAlSamples()){
            throw new CalibrationToolsInvalidDataException("Expected ccdGates of length "+swsInfo.getAlSamples()+" (transmitted al window samples size) was "+ccdGates.length);
        }
        for(int i=0; i<modelBkg.length; i++){
            // Samples are laid out row by row along AL, so index i belongs to AL row i /
            // acSamples. For example, with 2 AC samples, indices 0 and 1 fall in row 0 and indices
            // 2 and 3 in row 1.
            int tdiIndex = i/swsInfo.getAcSamples();
            // Multiplying the rate in e-/s by the gate's integration time in seconds gives the
            // charge accumulated in that sample.
            modelBkg[i] = modelBkg[i]*ccdGates[tdiIndex].getIntegrationTimeAsSecs();
        }
        return modelBkg;
    }
    
    @Override
    public double[] calcModelAstroBkgRate(Device device, long af1Obmt, double acPos, SwsInfo swsInfo) {
        // When no error is requested, row 1 is left at zero and only row 0 is returned.
        double[][] modelBkg = calcModelBkgRate(af1Obmt, acPos, swsInfo, false);
        return modelBkg[0];
    }
    
    @Override
    public double[][] calcModelAstroBkgRateAndError(Device device, long af1Obmt, double acPos, SwsInfo swsInfo) {
        return calcModelBkgRate(af1Obmt, acPos, swsInfo, true);
    }
    
    @Override
    public double calcPixelAstroBkgRate(Device device, long af1Obmt, double acPos){
        double[] modelBkg = calcPixelAstroBkgRate(af1Obmt, acPos, false);
        return modelBkg[0];
    }
    
    @Override
    public double[] calcPixelAstroBkgRateAndError(Device device, long af1Obmt, double acPos) {
        return calcPixelAstroBkgRate(af1Obmt, acPos, true);
    }

    @Override
    public double getInstantaneousAstroBackgroundRate(Device device, long af1Obmt, double acPos) {
        double[] astroBkgValue = getInstantaneousBackground(af1Obmt, acPos, false);
        return astroBkgValue[0];
    }

    @Override
    public double[] getInstantaneousAstroBackgroundRateAndError(Device device, long af1Obmt, double acPos) {
        return getInstantaneousBackground(af1Obmt, acPos, true);
    }

    /**
     * Every sample gets the same value: the pixel rate × the AL sample size × the actual AC sample
     * size. For example, a rate of 2 e-/s with AL binning 1 and AC binning 12 gives 24 e-/s per
     * sample.
     */
    private double[][] calcModelBkgRate(long windowTime, double windowAcPos, SwsInfo swsInfo, boolean withError) {
        int alSize = swsInfo.getAlSamples();
        int acSize = swsInfo.getAcSamples();
        int alBinning = swsInfo.getAlSampleSize();
        int acBinning = SwsUtil.getActualAcSampleSize(swsInfo);
        double[][] modelBkg = new double[2][alSize * acSize];

        double[] sampleAstroBkgRate = calcSampleAstroBkgRate(windowTime, windowAcPos, alBinning, acBinning, withError);
        for (int i = 0; i < alSize * acSize; i++) {
            modelBkg[0][i] = sampleAstroBkgRate[0];
            if (withError) {
                // The square root of the square is the absolute value of the scaled error.
                modelBkg[1][i] = Math.sqrt(sampleAstroBkgRate[1] * sampleAstroBkgRate[1]);
            }
        }
        return modelBkg;
    }

    /**
     * Calculates the astrophysical background for a pixel at an instant in time.
     * 
     * @param time the time in OBMT
     * @param acPos the across-scan position
     * @param withError should the error be additionally returned?
     * @return the astrophysical background e-/s
     */
    public abstract double[] calcPixelAstroBkgRate(long time, double acPos, boolean withError);
   
    
    /**
     * The loop reads two entries even when withError is false, so a subclass must always return an
     * array of at least two entries.
     */
    private double[] calcSampleAstroBkgRate(long time, double acPos, int alBinning, int acBinning, boolean withError) {

        double[] astroBkgValue = calcPixelAstroBkgRate(time, acPos, withError);
        double[] sampleAstroBkg = new double[2];
        for (int i = 0; i < 2; i++) {
            sampleAstroBkg[i] = astroBkgValue[i] * alBinning * acBinning;
        }
        return sampleAstroBkg;
    }
    
    /**
     * Retrieves the astrophysical background rate for a pixel at a specified time and across-scan position.
     * 
     * @param time the time in OBMT
     * @param acPos the across-scan position
     * @param withError true if the error should be returned
     * @return the background rate for a pixel at a specified time
     */
    public double[] getInstantaneousBackground(long time, double acPos, boolean withError) {
        double[] astroBkgValue;
        // Both branches pass the same flag that withError holds, so the result equals calling
        // calcPixelAstroBkgRate(time, acPos, withError) directly.
        if (withError) {
            astroBkgValue = calcPixelAstroBkgRate(time, acPos, true);
        } else {
            astroBkgValue = calcPixelAstroBkgRate(time, acPos, false);
        }
        return astroBkgValue;
    }
    
    
    @Override
    public BackgroundStatus getApStatus(Device device, long af1Obmt) {
        // Both bounds are inclusive, so times equal to the record's start or end count as FITTED.
        if(af1Obmt >= startTime && af1Obmt <= endTime){
            return BackgroundStatus.FITTED;
        }
        else{
            return BackgroundStatus.EXTRAPOLATION;
        }
    }
    
    /**
     * Get the quality of the record
     * @return
     */
    public ApBackgroundRecordStatus getRecordQuality(){
        return this.record.getStatus();
    }

    @Override
    public double[] calcModelAstroBkgRate(Device device, long af1Obmt, short windowAcPos, SwsInfo swsInfo,
            Pair<short[], byte[]> sampleInfo) {
        double[][] modelBkg = calcModelBkgRate(af1Obmt, windowAcPos, swsInfo, false, sampleInfo);
        return modelBkg[0];
    }
    
    /**
     * Unlike the other overload, the pixel count here comes from sampleInfo, so samples can differ
     * from one another. sampleInfo.getRight() must have at least alSize*acSize entries.
     */
    private double[][] calcModelBkgRate(long windowTime, short windowAcPos, SwsInfo swsInfo, boolean withError,
            Pair<short[], byte[]> sampleInfo) {
        int alSize = swsInfo.getAlSamples();
        int acSize = swsInfo.getAcSamples();

        int alBinning = swsInfo.getAlSampleSize();

        double[][] modelBkg = new double[2][alSize * acSize];
        
        double[] pixelAstroBkgRate = calcPixelAstroBkgRate(windowTime, windowAcPos, withError);
        for (int i = 0; i < alSize * acSize; i++) {
            // For example, a right-hand entry of 12 with AL sample size 1 gives 12 pixels, and
            // with a pixel rate of 2 e-/s the sample gets 24 e-/s.
            double pixelsPerSample = (double) sampleInfo.getRight()[i]*alBinning;
            modelBkg[0][i] = pixelAstroBkgRate[0] * pixelsPerSample;
            if (withError) {
                // The error is scaled linearly by the same pixel count as the value.
                modelBkg[1][i] = pixelAstroBkgRate[1] * pixelsPerSample;
            }
        }
        return modelBkg;
    }

    @Override
    public double[][] calcModelAstroBkgRateAndError(Device device, long af1Obmt, short acPos, SwsInfo swsInfo, Pair<short[], byte[]> sampleInfo) {
        return calcModelBkgRate(af1Obmt, acPos, swsInfo, true, sampleInfo);
    }
    
    /**
     * Get the record
     * @return
     */
    public ApBackgroundRecordDt getRecord(){
        return this.record;
    }

}
