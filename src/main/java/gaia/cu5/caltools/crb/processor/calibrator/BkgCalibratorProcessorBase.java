/*
 * Static helpers shared by the astrometric and photometric calibrator processors.
 * goodWindowGeometry records a window's sample layout on the calibrator and checks that a 1D
 * window has uniform samples. setGainAndRon fills gain and read noise from calibration data at the
 * calibrator's AF1 time.
 */
package gaia.cu5.caltools.crb.processor.calibrator;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.dm.BkgCalibrator;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import org.apache.commons.lang3.tuple.Pair;

public abstract class BkgCalibratorProcessorBase {

    /**
     * Good window geometry
     * 
     * @param obs
     *            {@link BasicObservation}
     * @param cal
     *            {@link BkgCalibrator}
     * @return is the geometry good
     */
    public static boolean goodWindowGeometry(BasicObservation obs, BkgCalibrator cal) {
        // check window is 1d and can be de-gated
        SwsInfo swsInfo = cal.getSwsInfo();
        // Requires cal's CCD strip and SWS info to be set already, since the sample layout is
        // looked up from them.
        Pair<short[], byte[]> sampleInformation = BasicObservationUtils.getSampleInformation(obs, cal.getCcdStrip(),
            swsInfo);
        int alSampleSize = swsInfo.getAlSampleSize();
        short[] sampleAcStarts = sampleInformation.getLeft();
        byte[] sampleAcLength = sampleInformation.getRight();

        // sample information
        cal.setSampleInfo(sampleInformation);
        // Pixels per sample is the AL sample size times the AC length of the first sample; for
        // example, 2 × 12 gives 24. This needs at least one sample and is stored before the
        // geometry check, so rejected windows still carry it.
        cal.setNumPixPerSample(alSampleSize * sampleAcLength[0]);

        // check for fix sample geometry
        if (swsInfo.is1D()) {
            // For 1D windows every sample must share the first sample's AC start and length; 2D
            // windows skip this comparison and are always accepted.
            short acStart = sampleAcStarts[0];
            byte acLength = sampleAcLength[0];
            for (int i = 1; i < sampleAcLength.length; ++i) {
                if (sampleAcStarts[i] != acStart || sampleAcLength[i] != acLength) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set gain and ron
     * 
     * @param cal
     * @param apm
     * @throws GaiaException
     */
    public static void setGainAndRon(BkgCalibrator cal, ApBackgroundDeterminationMeasures apm) throws GaiaException {
        // gain
        double gain = GaiaFactory.getCdbDataManager().getFpaGain(cal.getCcdRow(), cal.getCcdStrip(), cal.getAf1Obmt());
        // Gain is looked up per CCD row and strip at the AF1 OBMT, so row, strip and AF1 time must
        // already be set on cal.
        cal.setGain(gain);

        // ron
        Device dev = Device.of(cal.getCcdRow(), cal.getCcdStrip());
        // The read noise is the prescan-measured total detection noise for this device at the same
        // AF1 time.
        double tdnElectron = apm.getBiasManager().getEncapsulatedBiasPrescanManager()
            .getBiasPrescanMeasuredTotalDetectionNoise(dev, cal.getAf1Obmt());
        cal.setRon(tdnElectron);
    }

}
