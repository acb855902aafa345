package gaia.cu5.caltools.response.util;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.dmutils.DmUtilsFactory;
import gaia.cu1.tools.dmutils.id.AstroElementaryDmUtils;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.phot.CoreFluxConversions;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.response.dm.ResponseLossSample;
import gaia.cu5.caltools.util.observation.AstroElementaryUtils;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * {@code ResponseLossUtil} provides auxiliary methods for Response loss calibration.
 *
 */
public class ResponseLossUtil {

    /** Access to data model for AstroElementary */
    private static AstroElementaryDmUtils DM_PARSER = DmUtilsFactory.getInstance().getAstroElementaryDmUtils();

    /** G Zeropoint */
    private final double gZeroPoint;
    /** Reference wave number */
    private final double refWaveNum;
    /** Margin for listing reference wave number */
    private final double refWaveNumMargin;

    /**
     * Constructor. All input configuration parameters should be related to the data model
     * provided at instantiation time of this class.
     * 
     * @param gZeroPoint
     *            G zeropoint
     * @param refWaveNum
     *            reference wave number
     * @param refWaveNumMargin
     *            list samples with wave number deviating from reference wave number by
     *            less that this margin
     */
    public ResponseLossUtil(double gZeroPoint, double refWaveNum, double refWaveNumMargin) {
        this.gZeroPoint = gZeroPoint;
        this.refWaveNum = refWaveNum;
        this.refWaveNumMargin = refWaveNumMargin;
    }

    /**
     * This method returns a list of {@link ResponseLossSample}s per CCD strips covered by
     * an {@link AstroElementary} object. <br>
     * All samples in the list are related to the same source.
     * 
     * @param ae
     *            source observation
     * @param srcG
     *            source G-band magnitude
     * @param waveNum
     *            wave number
     * @param ccdStrips
     *            CCD strips to be synthesized for the gate state GATE_xx about the
     *            activity in AF CCD
     * @param selectRefWaveNum
     *            if <code>true</code> select samples with wave number close to the
     *            reference wave number, within the reference wave number margin
     * 
     * @return returns list of samples. This means that the returned instance of
     *         {@link Map} contains samples mapped to CCD strips.
     */
    public Map<CCD_STRIP, ResponseLossSample> getResponseLossSamples(AstroElementary ae, float srcG, float waveNum,
            Set<CCD_STRIP> ccdStrips, boolean selectRefWaveNum) {
        // Line below assures that result is never null
        Map<CCD_STRIP, ResponseLossSample> samples = new EnumMap<CCD_STRIP, ResponseLossSample>(CCD_STRIP.class);

        // Filter non-trusted sources
        if (ae.getGClass() != 2)
            return samples;

        // Get obmt of first AF
        long af1Obmt = TransitIdParser.getAf1Obmt(ae.getTransitId(), 0L);

        // The wave number is a float, so it is compared to the default within a tolerance rather
        // than with exact equality.
        double tol = 1e-7;
        boolean hasDefaultWaveNum = Math.abs(waveNum - BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT) < tol;

        // A source is rejected as a whole, with an empty map, if its magnitude or wave number is
        // not finite, if it has colour problems, or if it still has the default wave number.
        if (!Float.isFinite(srcG) || !Float.isFinite(waveNum)
                || DM_PARSER.hasColourProblems(ae) || hasDefaultWaveNum)
            return samples;

        // The margin test is strict, so a wave number exactly at refWaveNum plus or minus the
        // margin is still kept.
        if (selectRefWaveNum && Math.abs(waveNum - this.refWaveNum) > this.refWaveNumMargin)
            return samples;

        // Determine FOV number
        FOV fov = TransitIdParser.getFovEnum(ae.getTransitId());

        // Iterate over active strips and compute a sample for each of them
        for (CCD_STRIP ccdStrip : ccdStrips) {

            // Skip SM strips not belonging to this FOV
            if (ccdStrip.isSm() && ccdStrip != fov.getSmCcdStrip())
                continue;

            // Use only gate 0 for AF
            CCD_GATE ccdGate = AstroElementaryUtils.getCcdGate(ae, ccdStrip);
            // In AF strips, a sample is taken only when no gate was active. SM strips pass this
            // check whatever the gate is.
            if (ccdStrip.isAf() && ccdGate != CCD_GATE.NOGATE)
                continue;

            // Get the strip index 0..8
            int stripIdx = ObsUtil.getStripIndex(ccdStrip);

            // Skip unsuccessful and failed measurements
            AstroElementaryDmUtils.IpdResult aeIpdResult = DM_PARSER.getIpdResult(ae, stripIdx);
            // Both SUCCESS and ODD_LSF count as usable IPD results. Any other result skips the
            // strip.
            boolean ipdSuccess = aeIpdResult == AstroElementaryDmUtils.IpdResult.SUCCESS
                    || aeIpdResult == AstroElementaryDmUtils.IpdResult.ODD_LSF;
            if (!ipdSuccess)
                continue;

            // Source IPD flux
            float ipdFlux = ae.getFlux()[stripIdx];

            // IPD G-band magnitude
            double ipdG = CoreFluxConversions.getMagnitude(ipdFlux, this.gZeroPoint);

            // Delta G
            double deltaG = ipdG - srcG;

            // AC Window coordinate
            short winAcCentre = AstroElementaryUtils.getAcWinCoordAstrium(ae, ccdStrip);

            ResponseLossSample sample = new ResponseLossSample();
            sample.setDeltaG(deltaG);
            // Every sample of the source uses the first-AF OBMT, even when the sample comes from
            // an SM strip.
            sample.setObmtNs(af1Obmt);
            sample.setWaveNum(waveNum);
            sample.setWinAcCentre(winAcCentre);

            // Stored the sample
            samples.put(ccdStrip, sample);
        }

        return samples;
    }
}
