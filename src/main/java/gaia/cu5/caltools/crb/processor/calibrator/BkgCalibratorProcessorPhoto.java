package gaia.cu5.caltools.crb.processor.calibrator;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.dm.BkgCalibrator;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;

/**
 * Photometric (XP) implementation; same flow as the astrometric one with XP-specific thresholds
 * and checks.
 */
public class BkgCalibratorProcessorPhoto extends BkgCalibratorProcessorBase
    implements
        BkgCalibratorProcessor {

    /** Use CFS */
    private final boolean USE_CFS = PropertyLoader
        .getPropertyAsBoolean("gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessorPhoto.useCFS");

    /** G mag xp */
    private final double G_THRES_XP = PropertyLoader
        .getPropertyAsDouble("gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessorPhoto.gThresXP");

    /**
     * Throws ClassCastException if the observation is not a PhotoObservation.
     */
    @Override
    public BkgCalibrator getBkgCalibrator(BasicObservation bo, CCD_STRIP ccdStrip,
        ApBackgroundDeterminationMeasures apm) throws GaiaException {

        // cast it to photo
        PhotoObservation obs = (PhotoObservation) bo;

        // start constructing the calibrator
        BkgCalibrator cal = new BkgCalibrator();

        // check if transit is useful
        if (!isTransitUseful(obs)) {
            // Rejected transits return an empty calibrator with its useful flag unset.
            return cal;
        }

        // transit info
        cal.setCcdRow(TransitIdParser.getCcdRowEnum(bo.getTransitId()));
        // Strip and SWS info must be set before isStripUseful, which reads them via
        // goodWindowGeometry.
        cal.setCcdStrip(ccdStrip);
        cal.setAf1Obmt(TransitIdParser.getAf1Obmt(obs));
        cal.setWinAcCentre(PhotoObservationUtils.getAcWinCoordAstrium(obs, ccdStrip));
        // Always the ungated integration time, since gated XP strips are rejected.
        cal.setIntTimeSec(CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        cal.setSwsInfo(PhotoObservationUtils.getSwsInfo(obs, ccdStrip));
        cal.setGmag(obs.getGMag());

        // check strip usefulness
        if (!isStripUseful(obs, ccdStrip, cal)) {
            // After this point sample info is set on the calibrator and used by the managers
            // below.
            return cal;
        }

        // set the bias
        cal.setWindowSampleBiases(apm.getBiasManager().getWindowSampleBiases(obs, ccdStrip));

        // set samples
        cal.setStripSamples(PhotoObservationUtils.getSamples(obs, ccdStrip));

        // set ccd darks
        cal.setWindowDarkSignal(
            apm.getCcdHealthManager().getWindowDarkSignal(obs, ccdStrip, null, cal.getSampleInfo(), cal.getSwsInfo()));

        // set background
        cal.setWindowCrBackground(
            apm.getCrOnlyBkgManager().getBackground(obs, ccdStrip, null, cal.getSampleInfo(), cal.getSwsInfo()));

        // set observation mask
        cal.setObsWin(
            apm.getSampleMaskManager().createObservationWindow(obs, ccdStrip, null, cal.getSampleInfo(), cal.getSwsInfo()));

        // set gain and RON
        BkgCalibratorProcessorBase.setGainAndRon(cal, apm);

        // set useful
        cal.setUseful(true);

        // The useful flag is set only after all checks and lookups succeed.
        return cal;
    }

    /**
     * Is the transit useful
     * 
     * @param obs
     *            {@link PhotoObservation}
     * @return is the observation useful
     */
    private boolean isTransitUseful(PhotoObservation obs) {
        // check G
        if (!PhotoObservationUtils.isVo(obs) && GMag.decodeGMagnitude(obs.getGMag()) < G_THRES_XP) {
            // Unlike the astrometric path, the G threshold is applied per transit, and only to
            // non-VO transits.
            return false;
        }
        // check CFS
        if ((!USE_CFS) && PhotoObservationUtils.getGTDmUtils().getObjectType(obs) == SpObjectType.CFS) {
            // Calibration faint stars are used only when the useCFS property is true.
            return false;
        }
        // check G-mag
        if (PhotoObservationUtils.isVo(obs)) {
            // check very bright
            if (obs.getGClass() == 0 && obs.getGMag() != 0) {
                // VO transits of G class 0 are kept only with an encoded G of 0, and class 3 only
                // with 240.
                return false;
            }
            // check too faint
            if (obs.getGClass() == 3 && obs.getGMag() != 240) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is the observation usable
     * 
     * @param obs
     *            observation
     * @param ccdStrip
     *            strip
     * @param cal
     *            calibrator
     * @return is the observation useful
     */
    private boolean isStripUseful(PhotoObservation obs, CCD_STRIP ccdStrip, BkgCalibrator cal) {

        // check window is there
        if (PhotoObservationUtils.isMissingWindow(obs, ccdStrip)) {
            return false;
        }

        // check samples are there
        if (PhotoObservationUtils.hasMissingSamples(obs, ccdStrip)) {
            return false;
        }

        // check for AOCS update
        if (PhotoObservationUtils.hasAocsUpdate(obs, ccdStrip)) {
            return false;
        }

        // check there is no complex gate
        if (PhotoObservationUtils.gateIsComplex(obs, ccdStrip)) {
            // Complex gating is rejected first; then any gate other than NOGATE is rejected as
            // well.
            return false;
        }

        // check for no gate
        CCD_GATE[] gates = PhotoObservationUtils.getGates(obs, ccdStrip, null);
        for (CCD_GATE gate : gates) {
            if (gate != CCD_GATE.NOGATE) {
                return false;
            }
        }

        // check for no complex ci
        if (PhotoObservationUtils.hasComplexCi(obs, ccdStrip)) {
            return false;
        }

        // check ci not too close to win
        final short injPeriod = 5000;
        // A negative distance wraps around the 5000-line injection period, e.g. -100 becomes 4900.
        short distCi = PhotoObservationUtils.getDistToLastCi(obs, ccdStrip);
        if (distCi < 0) {
            distCi += injPeriod;
        }

        // Accepted distances run from 20 to 4930 inclusive.
        if (distCi < 20 || distCi > injPeriod - 70) {
            return false;
        }

        // check good window geometry
        if (!goodWindowGeometry(obs, cal)) {
            // Also stores sample info and pixels per sample on the calibrator.
            return false;
        }

        return true;
    }
}
