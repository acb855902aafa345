/*
 * Builds a background calibrator for one astrometric observation on one CCD strip.
 * getBkgCalibrator first applies transit-level checks, then records transit details, then applies
 * strip-level checks. It then gathers bias, samples, dark signal, background and an observation
 * window from the managers held by apm, adds gain and read noise, and marks the result useful. On
 * any rejection the partly filled calibrator is returned before setUseful(true) is called, so
 * callers must check it. The G thresholds and the CFS switch are read from properties when each
 * instance is created.
 */
package gaia.cu5.caltools.crb.processor.calibrator;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.dm.BkgCalibrator;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;

public class BkgCalibratorProcessorAstro extends BkgCalibratorProcessorBase
    implements
        BkgCalibratorProcessor {

    /** Use CFS */
    private final boolean USE_CFS = PropertyLoader
        .getPropertyAsBoolean("gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessorAstro.useCFS");
    /** G - sm */
    private final double G_THRES_SM = PropertyLoader
        .getPropertyAsDouble("gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessorAstro.gThresSM");
    /** G - af1 */
    private final double G_THRES_AF1 = PropertyLoader
        .getPropertyAsDouble("gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessorAstro.gThresAF1");
    /** G - af1 CFS */
    private final double G_THRES_AF1_CFS = PropertyLoader
        .getPropertyAsDouble("gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessorAstro.gThresAF1CFS");
    /** G - af29 */
    private final double G_THRES_AF29 = PropertyLoader
        .getPropertyAsDouble("gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessorAstro.gThresAF29");

    /**
     * The order of steps matters: isStripUseful reads the AC centre and SWS info set just before
     * it. Its call to goodWindowGeometry stores the sample info that the dark, background and
     * window lookups later read through cal.getSampleInfo().
     */
    @Override
    public BkgCalibrator getBkgCalibrator(BasicObservation bo, CCD_STRIP ccdStrip,
        ApBackgroundDeterminationMeasures apm) throws GaiaException {

        // cast it to astro
        AstroObservation obs = (AstroObservation) bo;

        // start constructing the calibrator
        BkgCalibrator cal = new BkgCalibrator();

        // The transit check runs before any field is set, so a rejected transit returns a
        // calibrator with none of the fields this method sets.
        if (!isTransitUseful(obs)) {
            return cal;
        }

        // transit info
        cal.setCcdRow(TransitIdParser.getCcdRowEnum(bo.getTransitId()));
        cal.setCcdStrip(ccdStrip);
        cal.setAf1Obmt(TransitIdParser.getAf1Obmt(obs));
        cal.setWinAcCentre(AstroObservationUtils.getAcWinCoordAstrium(obs, ccdStrip));
        // SM strips use the GATE12 integration time and every other strip uses the NOGATE time;
        // ungated AF windows are later required by isStripUseful.
        cal.setIntTimeSec(ccdStrip.isSm() ? CCD_GATE.GATE12.getIntegrationTimeAsSecs()
            : CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        cal.setSwsInfo(AstroObservationUtils.getSwsInfo(obs, ccdStrip));
        // The raw encoded G value is stored as given; isStripUseful decodes it only for its
        // threshold comparison.
        cal.setGmag(obs.getGMag());

        // check strip usefulness
        if (!isStripUseful(obs, ccdStrip, cal)) {
            // From here on, the sample info, pixels-per-sample and all the strip checks have been
            // settled.
            return cal;
        }

        // bias
        cal.setWindowSampleBiases(apm.getBiasManager().getWindowSampleBiases(obs, ccdStrip));

        // samples
        cal.setStripSamples(ObsUtil.getStripSamples(obs, ccdStrip));

        // ccd darks
        cal.setWindowDarkSignal(
            apm.getCcdHealthManager().getWindowDarkSignal(obs, ccdStrip, null, cal.getSampleInfo(), cal.getSwsInfo()));

        // background
        cal.setWindowCrBackground(
            apm.getCrOnlyBkgManager().getBackground(obs, ccdStrip, null, cal.getSampleInfo(), cal.getSwsInfo()));

        // observed win
        cal.setObsWin(
            apm.getSampleMaskManager().createObservationWindow(obs, ccdStrip, null, cal.getSampleInfo(), cal.getSwsInfo()));

        // set gain and RON
        BkgCalibratorProcessorBase.setGainAndRon(cal, apm);

        // set useful
        cal.setUseful(true);

        return cal;
    }


    /**
     * Is the transit useful
     * 
     * @param obs
     *            {@link AstroObservation}
     * @return is the observation useful
     */
    private boolean isTransitUseful(AstroObservation obs) {
        // check CFS
        if ((!USE_CFS) && AstroObservationUtils.isCalibrationFaintStar(obs)) {
            // Calibration faint stars are rejected only when the useCFS property is false.
            return false;
        }

        // check G-mag
        if (AstroObservationUtils.isVo(obs)) {

            // check very bright
            if (obs.getGClass() == 0 && obs.getGMag() != 0) {
                // For VO observations, G class 0 is accepted only when the encoded G is 0, and G
                // class 3 only when the encoded G is 240.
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
     * Is the strip useful
     * 
     * @param obs
     *            {@link AstroObservation}
     * @param ccdStrip
     *            {@link CCD_STRIP}
     * @param cal
     *            {@link BkgCalibrator}
     * @return is the strip useful
     * @throws GaiaException
     */
    private boolean isStripUseful(AstroObservation obs, CCD_STRIP ccdStrip, BkgCalibrator cal) throws GaiaException {

        // The magnitude threshold applies only to non-VO observations. SM strips use the SM
        // threshold, AF1 uses the CFS or normal AF1 threshold, and every other strip uses the
        // AF2-9 threshold. A decoded magnitude below the threshold, meaning a brighter source, is
        // rejected; for example, 12.5 against a threshold of 13 fails.
        if (!AstroObservationUtils.isVo(obs)) {
            // check G-mag
            final double vpuGThres;
            if (ccdStrip.isSm()) {
                vpuGThres = G_THRES_SM;
            } else if (ccdStrip.isAf1()) {
                vpuGThres = AstroObservationUtils.isCalibrationFaintStar(obs) ? G_THRES_AF1_CFS : G_THRES_AF1;
            } else {
                vpuGThres = G_THRES_AF29;
            }
            if (GMag.decodeGMagnitude(obs.getGMag()) < vpuGThres) {
                return false;
            }
        }

        // check for sm strips
        if (ccdStrip.isSm() && TransitIdParser.getFovEnum(obs.getTransitId()).getSmCcdStrip() != ccdStrip) {
            // An SM strip is kept only if it is the SM strip of the field of view encoded in the
            // transit id.
            return false;
        }

        // check window is there
        if (AstroObservationUtils.isMissingWindow(obs, ccdStrip)) {
            return false;
        }

        // check samples are there
        if (AstroObservationUtils.hasMissingSamples(obs, ccdStrip)) {
            return false;
        }

        // check for AOCS update
        if (AstroObservationUtils.hasAocsUpdate(obs, ccdStrip)) {
            return false;
        }

        // check for too close to edge
        if (ccdStrip.isSm() && (cal.getWinAcCentre() < 20 || cal.getWinAcCentre() > 1974)) {
            // SM windows must have an AC centre between 20 and 1974 inclusive; for example, 19 or
            // 1975 is rejected.
            return false;
        }

        // check for af gates and complex ci
        if (ccdStrip.isAf()) {

            // no gate
            int afIndex = ccdStrip.getCcdStripNumber() - CCD_STRIP.AF1.getCcdStripNumber();
            // afIndex is the offset of this strip's number from AF1's, so AF1 gives 0.
            if (AstroObservationUtils.getGTDmUtils().hasAfNonNominalGate(obs, afIndex)) {
                return false;
            }
            CCD_GATE[] gates = AstroObservationUtils.getGates(obs, ccdStrip, cal.getSwsInfo(), null);
            // A single gated sample anywhere in the window is enough to reject the strip.
            for (CCD_GATE gate : gates) {
                if (gate != CCD_GATE.NOGATE) {
                    return false;
                }
            }

            // check for complex ci
            if (AstroObservationUtils.hasAfComplexCi(obs, ccdStrip)) {
                return false;
            }

            // check ci not too close to win
            final short injPeriod = 2000;
            // The distance to the last charge injection can be negative; adding the 2000-line
            // period wraps it, so -50 becomes 1950.
            short distCi = AstroObservationUtils.getDistToLastCi(obs, ccdStrip);
            if (distCi < 0) {
                distCi += injPeriod;
            }
            // Accepted distances run from 20 to 1970 inclusive: 1950 passes and 1975 fails.
            if (distCi < 20 || distCi > injPeriod - 30) {
                return false;
            }
        }

        // This check runs last and also writes the sample info and pixels-per-sample into cal,
        // even when it rejects.
        if (!goodWindowGeometry(obs, cal)) {
            return false;
        }

        return true;
    }
}
