package gaia.cu5.caltools.scene.manager;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.WrsEvent;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.scene.SceneWrsEventPredictor;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.manager.CcdSaturationLibManager;
import gaia.cu5.caltools.ccd.util.InjectionDistanceServer;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.manager.ApBackgroundManager;
import gaia.cu5.caltools.crb.manager.CiProfileManager;
import gaia.cu5.caltools.crb.manager.CrBackgroundManager;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.scene.dm.Scene;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.cdb.RangedAlPhasingManager;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for the scene parameters module.
 */
public class SceneManager {
    /** The configured logger instance */
    protected static Logger logger = LoggerFactory
        .getLogger(SceneManager.class.getSimpleName());

    /** The 1-D margins (in TDI-1 and AC pixels, respectively) around a window
     * within which sources are included when calculating the 1-D TDI line scene */
    private static final int alPsfMargin = 9, acPsfMargin = 6;

    /** The AL (TDI-1) coordinates (relative to windowed pixel centres) at which
     * PSF samples are required for each 1-D TDI source */
    private static final double[] alSamplesWrtWinCentre = new double[2*alPsfMargin];

    /** The AC coordinates (relative to windowed pixel centres) at which PSF
     * samples are required for each 1-D TDI source */
    private static final double[] acSamplesWrtWinCentre = new double[2*acPsfMargin];
    static {
        // Samples sit at pixel centres from -8.5 to +8.5 TDI-1 lines about the window centre, e.g.
        // i=0 gives 0-9+0.5 = -8.5 and i=17 gives 8.5, 18 values in all.
        for (int i = 0; i < 2*alPsfMargin; i++)
            alSamplesWrtWinCentre[i] = i-alPsfMargin+0.5;
        // Same scheme in AC: 12 samples from -5.5 to +5.5 pixels about the window centre.
        for (int i = 0; i < 2*acPsfMargin; i++)
            acSamplesWrtWinCentre[i] = i-acPsfMargin+0.5;
    }

    /** The empirical PSF manager */
    private final ElsfManager elsfManager;

    /** The manager for AP window background estimates */
    private final ApBackgroundManager apBkgManager;
    
    /** The manager for charge release backgrounds */
    private final CrBackgroundManager crBkgManager;

    /** The manager for charge injection profiles */
    final private CiProfileManager injectionManager;

    /** The CCD health manager */
    private final CcdHealthLibManager ccdHealthLibManager;

    /** The CCD (AC) saturation manager */
    private final CcdSaturationLibManager ccdSatLibManager;

    /** The AL phasing manager */
    private final RangedAlPhasingManager alPhasingManager;

    /** List of sources */
    private final List<Scene> scene = new LinkedList<Scene>();

    /**
     * Constructor.
     *
     * @param startObmtNs
     *            - start of the period of validity for the calibration data in
     *            the given libraries.
     * @param endObmtNs
     *            - end of the period of validity for the calibration data in
     *            the given libraries.
     * @param scene
     *            - a list of sources over the specified interval
     * @param elsfLibs
     *            - empirical PSF libraries which will be used by this module
     *            (note: the PSF coefficients are indexed by a
     *            ElsfSolutionKey).
     * @param apRecDts
     *            - astro-image region/PDB background estimate records
     * @param crLibs
     *            - charge release libraries which will be used by this module
     * @param ciLibs
     *            - charge injection profile libraries which will be used by the
     *            module
     * @param ccdHealthLibs
     *            - ccdHealthLibraries (holding electronic noise, dark current,
     *            bad pixels, and PRNU) as "CcdHealthLibrary" type.
     * @param ccdSatLibs
     *            - ccdSaturationLibraries (queued column charge/ CIU ) as
     *            "CcdSaturationLibrary" type.
     */
    public SceneManager(
        long startObmtNs,
        long endObmtNs,
        List<Scene> scene,
        List<EmpiricalLsfLibrary> elsfLibs,
        List<ApBackgroundRecordDt> apRecDts,
        List<CrBackgroundLibrary> crLibs,
        List<CiAcProfileLibrary> ciLibs,
        List<CcdHealthLibrary> ccdHealthLibs,
        List<CcdSaturationLibrary> ccdSatLibs) 
    {
        // Add all sources
        this.scene.addAll(scene);

        // Create the AP background manager
        apBkgManager = CrbFactory
            .getNewApBackgroundManager((ApBackgroundRecordDt[])apRecDts
                .toArray(new ApBackgroundRecordDt[apRecDts.size()]));
        // These two managers are built directly; unlike the others, any failure they raise is not
        // wrapped.
        crBkgManager = new CrBackgroundManager(crLibs);
        injectionManager = new CiProfileManager(ciLibs);
        
        // Create the ELSF manager with the libraries containing the ELSFs
        try {
            this.elsfManager = new ElsfManager(elsfLibs);
        }
        catch (GaiaException e) {
            // Checked construction failures are rethrown unchecked, so a SceneManager either holds
            // every manager or is not created; only the message is kept, not the cause.
            throw new GaiaRuntimeException("Could not create the ElsfManager: " +
                e.getMessage());
        }

        // Create the CCD Health manager with the CcdHealthLibraries
        try {
            this.ccdHealthLibManager =
                new CcdHealthLibManager(ccdHealthLibs, ccdHealthLibs.size());
            if (ccdHealthLibManager != null)
                logger.info("Created CcdHealthLibManager");
        }
        catch (GaiaInvalidDataException e) {
            throw new GaiaRuntimeException(
                "Could not create the CcdHealthLibManager: " + e.getMessage());
        }

        // Create the CCD saturation manager with the
        // CcdSaturationLibraries
        try {
            this.ccdSatLibManager =
                new CcdSaturationLibManager(ccdSatLibs, ccdSatLibs.size());
            if (ccdSatLibManager != null)
                logger.info("Created CcdSatLibManager");
        }
        catch (GaiaInvalidDataException e) {
            throw new GaiaRuntimeException(
                "Could not create the CcdSaturationLibManager: " +
                    e.getMessage());
        }

        // Create the AL phasing manager
        try {
            this.alPhasingManager =
                new RangedAlPhasingManager(startObmtNs, endObmtNs);
        }
        catch (GaiaException e) {
            throw new GaiaRuntimeException(
                "Could not create the RangedAlPhasingManager: " +
                    e.getMessage());
        }
    }

    /**
     * Calculate the TDI scene for a CCD for a continuous range of lines within
     * the specified time range.
     * <p>
     * Note that the time interval of validity of the underlying calibration
     * library data must fully contain the requested interval!
     *
     * @param row
     *            - CCD row being processed
     * @param strip
     *            - CCD strip being processed
     * @param obmtFirstLineTdi1
     *            - the OBMT [TDI ticks] of the first line to be processed
     * @param numLines
     *            - the number of lines (in TDI-1 rows) that should be
     *            considered
     * @param gates
     *            - array of each line's CCD gates
     * @return The per-pixel scene model TDI scene containing the expected
     *         number of electrons in each (unwindowed) pixel during the course
     *         of each observation.
     * @throws GaiaException
     */
    public double[][][] getTdiLineScene(CCD_ROW row, CCD_STRIP strip,
        long obmtFirstLineTdi1, int numLines, CCD_GATE[] gates)
        throws GaiaException
    {
        // A source ID of -1 is passed so that, for normal IDs, no source is excluded.
        return getTdiLineSceneExcludingSource(row, strip, obmtFirstLineTdi1,
            numLines, gates, -1);
    }

    /**
     * Calculate the TDI scene for a CCD for a continuous range of lines within
     * the specified time range.
     * <p>
     * Note that the time interval of validity of the underlying calibration
     * library data must fully contain the requested interval!
     *
     * @param row
     *            - CCD row being processed
     * @param strip
     *            - CCD strip being processed
     * @param obmtFirstLineTdi1
     *            - the OBMT [TDI ticks] of the first line to be processed
     * @param numLines
     *            - the number of lines (in TDI-1 rows) that should be
     *            considered
     * @param gates
     *            - array of each line's CCD gates
     * @param sourceId - the ID of a source that should not be included in the scene
     * @return The per-pixel scene model TDI scene containing the expected number
     *         of electrons in each (unwindowed) pixel during the course of each observation.
     * @throws GaiaException
     */
    public double[][][] getTdiLineSceneExcludingSource(CCD_ROW row,
        CCD_STRIP strip, long obmtFirstLineTdi1, int numLines,
        CCD_GATE[] gates, long sourceId) throws GaiaException
    {
        // Allocate arrays for the scene (1966 AC pixels)
        double[][][] sceneModel = new double[2][numLines][1966];

        // Start time of the first line in nanoseconds
        long obmtFirstLineNs = obmtFirstLineTdi1 * TimeUtil.TDI_TO_NANOSEC;

        // Instantiate the device at hand
        Device device = Device.of(row, strip);

        // Calculate the astrophysical background for all pixels (AC 14..1979),
        // refreshed every 1000 lines
        double[] bkgRateByAc = new double[1966];
        // The background rate is sampled every 1000 lines, e.g. at offsets 0, 1000, 2000, and
        // reused in between to limit the per-pixel calls; scaling by each line's gate integration
        // time is still done every line.
        for (int tdi1Offset = 0; tdi1Offset < numLines; tdi1Offset++) {
            if (tdi1Offset % 1000 == 0) {
                long obmtNs = (obmtFirstLineTdi1+tdi1Offset) * TimeUtil.TDI_TO_NANOSEC;
                // AC positions run 14..1979 and map to array index acPos-14, so index 0 is AC 14
                // and index 1965 is AC 1979.
                for (int acPos = 14; acPos < 1980; acPos++) {
                    bkgRateByAc[acPos - 14] = 
                            apBkgManager.calcPixelAstroBkgRate(device, obmtNs, acPos);
                }
            }
            
            // Scale the astrophysical background for each sample by the integration time of that sample
            double integrationTime = gates[tdi1Offset].getIntegrationTimeAsSecs();
            for (int acPos = 14; acPos < 1980; acPos++) {
                sceneModel[0][tdi1Offset][acPos - 14] += 
                    bkgRateByAc[acPos - 14] * integrationTime;
                sceneModel[1][tdi1Offset][acPos - 14] += 
                    bkgRateByAc[acPos - 14] * integrationTime;
            }
        }
        
        // Calculate the injected charge for all pixels in the scene
        double[] inj = new double [1966];
        // The injection level is taken once at the first line and applied to all injection lines
        // in the range.
        for (int acPos = 14; acPos < 1980; acPos++) {
            inj[acPos - 14] = 
                    injectionManager.getInstantaneousInjection(device, acPos, obmtFirstLineNs);
        }
        
        // Get the AL phasing at the first line
        long alPhasingTdi1 =
            alPhasingManager.getAlPhasing(row, strip, obmtFirstLineNs);

        long alPhasingNs = alPhasingTdi1 * TimeUtil.TDI_TO_NANOSEC;

        for (int tdi1Offset = 0; tdi1Offset < numLines; tdi1Offset++) {
            long obmtNs =
                (obmtFirstLineTdi1 + tdi1Offset) * TimeUtil.TDI_TO_NANOSEC;
            // The charge injection schedule is queried at the time shifted back by the AL phasing,
            // so the CI duration and period used follow that shifted time.
            long af1ObmtNs = obmtNs - alPhasingNs;

            // Find out whether this line lies between charge injections, using
            // the distance from the last injection
            short distToLastCiTdi1 = InjectionDistanceServer.getSimpleDistCI(
                row, strip, (obmtFirstLineTdi1 + tdi1Offset), 1);
            long ciDurationTdi1 =
                InjectionDistanceServer.getCIDuration(af1ObmtNs, row, strip);
            long ciPeriodTdi1 =
                InjectionDistanceServer.getCIPeriod(af1ObmtNs, row, strip);

            // A line counts as inside the injection when the distance is zero or falls within the
            // last ciDurationTdi1 lines of the period; e.g. with period 1000 and duration 30,
            // distances 971..999 count as injection.
            if (distToLastCiTdi1 == 0 ||
                distToLastCiTdi1 > (ciPeriodTdi1 - ciDurationTdi1))
            {
                // Ungated lines within the injection get the injected charge
                if (gates[tdi1Offset] == CCD_GATE.NOGATE) {
                    for (int acPos = 14; acPos < 1980; acPos++) {
                        sceneModel[0][tdi1Offset][acPos - 14] += 
                            inj[acPos - 14]; 
                        sceneModel[1][tdi1Offset][acPos - 14] += 
                            inj[acPos - 14]; 
                    }
                }
            }
            else {
                // Get the integration time of this line
                double integrationTime = gates[tdi1Offset].getIntegrationTimeAsSecs();

                // Distance [TDI-1] since the end of the last charge injection
                int distAfterLastCiTdi1 = distToLastCiTdi1;

                // Add the charge released after the last injection in the current line
                for (int acPos = 14; acPos < 1980; acPos++) {
                    double scalingFactor = 1;
                    double release = 
                        crBkgManager.getHandlerForTimeAndDevice(af1ObmtNs, device).getPixelChargeReleaseRate(device, af1ObmtNs, 1.0, distAfterLastCiTdi1, acPos);     
                    sceneModel[0][tdi1Offset][acPos - 14] += 
                        release * integrationTime;
                    sceneModel[1][tdi1Offset][acPos - 14] += 
                        release * integrationTime;
                }
            }
        }
        
        // Now move the sources into the scene.
        GaiaCoordinateCentral gcc = GaiaCoordinateCentral.get();
        SceneWrsEventPredictor scnPred = new SceneWrsEventPredictor();
        // The event predictor iterates at most 25 times to reach the required AL precision.
        scnPred.setMaxIterations(25);

        // Calculate the desired etaPrecision: 
        final double ARCSEC_TO_RADIANS = Math.toRadians(1d/3600d);
        final double MILLIARCSEC_TO_RADIANS =
            ARCSEC_TO_RADIANS / 1000;
        final double NOM_PIXEL_SCALE_AL_RADIANS =
            BasicParam.Satellite.CCD_PIXELANGULARAREA_AL_MILLIARCSECOND * MILLIARCSEC_TO_RADIANS;
        // Set the etaPrecision to one-tenth of a nominal AL AP pixel:
        double etaPrecision = NOM_PIXEL_SCALE_AL_RADIANS * 0.1;
        scnPred.setMaxEtaResidual(etaPrecision);

        for (Scene source : scene) {
            // The default sourceId of -1 excludes nothing, assuming no source carries that ID.
            if (source.getSourceId() == sourceId)
                continue;

            FOV fov = FOV.getFov(source.getFov());

            // Get the precise TDI-1 line and AC position
            WrsEvent wrsEvent = null;
            try {
                wrsEvent =
                    scnPred.getWrsEvent(source, strip, CCD_GATE.NOGATE, gcc);
            }
            catch (GaiaException e) {
                // Sources whose crossing cannot be predicted are skipped with a warning rather
                // than aborting the scene.
                logger.warn("Couldn't get WrsEvent for source " +
                    source.getSourceId() + "!", e);
                continue;
            }

            // If this source is not to be observed by this row, skip it
            CCD_ROW eventCcdRow = CCD_ROW.getCcdRow(wrsEvent.getCcdRowNumber());
            // The predictor is given the strip only, so a source crossing a different row is
            // dropped here.
            if (eventCcdRow != row) {
                continue;
            }

            long predictedObmtNs = wrsEvent.getObmt();
            double predictedMu = wrsEvent.getMu();
            double predictedObmtTdi1 =
                (double)predictedObmtNs / TimeUtil.TDI_TO_NANOSEC;
            // The coordinates of the predicted source position relative to
            // the start of the scene
            double tdi1OffsetFromRegionStart = predictedObmtTdi1 -
                obmtFirstLineTdi1;

            // If this source isn't suitably close to the requested time range,
            // ignore it
            if (tdi1OffsetFromRegionStart < -alPsfMargin ||
                tdi1OffsetFromRegionStart > numLines + alPsfMargin)
            {
                continue;
            }

            // Flooring and adding 0.5 puts the window centre on a pixel edge within half a pixel of
            // the prediction, so the sub-pixel source offset below always lies in [-0.5, 0.5).
            double winCentreAlTdi1 =
                Math.floor(predictedObmtTdi1) + 0.5;
            double winCentreAcPix = Math.floor(predictedMu) + 0.5;
            // These offsets are what the PSF sampler is told, so the sampled profile is shifted
            // within the window by the source's sub-pixel position.
            double srcAlCoordWrtWinCen = predictedObmtTdi1 - winCentreAlTdi1;
            double srcAcCoordWrtWinCen = predictedMu - winCentreAcPix;

            // Source window start position [unwindowed AC pixel]
            short winStartAcPix =
                (short)Math.rint(winCentreAcPix + 0.5 - acPsfMargin);
            // Source window start position [TDI pixel]
            long winStartAlTdi1 =
                (long)Math.rint(winCentreAlTdi1 + 0.5 - alPsfMargin);

            Map<CCD_GATE, double[]> psfSamples =
                new EnumMap<CCD_GATE, double[]>(CCD_GATE.class);

            // PSF samples depend on the gate, so they are computed once per distinct gate seen in
            // the lines and reused; the time of the first line using a gate sets obmtNs for that
            // lookup.
            for (int tdi1Offset = 0; tdi1Offset < gates.length; tdi1Offset++) {
                CCD_GATE gate = gates[tdi1Offset];
                long obmtNs = (obmtFirstLineTdi1 + tdi1Offset) *
                    TimeUtil.TDI_TO_NANOSEC;

                if (!psfSamples.containsKey(gate)) {
                    // First fetch the PSF samples for this source for each gate
                    ElsfSolutionKey solKey =
                        new ElsfSolutionKeyImpl();
                    solKey.setSolutionKeyFoV(fov);
                    solKey.setCcdRow(row);
                    solKey.setCcdStrip(strip);
                    solKey.setCcdGate(gate);
                    solKey.setWinClass((byte) 0);

                    // Don't know the current AC position or distance to last CI, 
                    // use 1000 for now
                    ElsfObservationKey obsKey = new ElsfObservationKeyImpl();
                    // The fixed observation key values (AC position, CI distance, magnitude 15, AC
                    // and AL rates, background) make one PSF shape serve every source; only the
                    // colour and the AC centring offset vary per source.
                    obsKey.setWinAcPos((short) 1000);
                    obsKey.setDistToLastCi((short)(1000));
                    obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(
                        15.0) *
                        gate.getIntegrationTimeAsSecs());
                    obsKey.setWaveNumber(source.getSourceColourParams()[0]);
                    obsKey.setAcRate(0.8);
                    obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
                    obsKey.setBackground(10);
                    obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil
                        .getAcCenteringOffset(fov, row, strip, obmtNs));

                    try {
                        EPSFSampler psfSampler =
                            elsfManager.getPSF(solKey, obsKey, obmtNs);
                        // Set the AL and AC location of the source within the
                        // window
                        psfSampler.setALLocation(srcAlCoordWrtWinCen);
                        psfSampler.setACLocation(srcAcCoordWrtWinCen);

                        // Calculate the PSF samples (only the values are
                        // used here, not the derivatives)
                        double[] psf = psfSampler
                            .computeValueAndFirstDerivatives(
                                alSamplesWrtWinCentre, acSamplesWrtWinCentre,
                                1, 1)[0];
                        psfSamples.put(gate, psf);
                    }
                    catch (GaiaException e) {
                        logger.error("No EPSFSampler for " + fov + " " + row +
                            " " + strip + " " + gate);
                    }
                }
            }

            // Now add this source to the scene
            addSource(sceneModel[0], psfSamples, obmtFirstLineTdi1, gates,
                winStartAcPix, winStartAlTdi1, source.getGFlux());
        }
        return sceneModel;
    }

    /**
     * Utility method to add a source into the scene
     * 
     * @param sceneModel
     *            - the TDI-1 line scene
     * @param psfSamplesByGate
     *            - the PSF samples for this source for each gate
     * @param obmtFirstLineTdi1
     *            - the OBMT of the first line of the scene (in TDI ticks)
     * @param gates
     *            - the CCD gates
     * @param winStartAcPix
     *            - the AC coordinate of the lower edge of the source "window"
     *            (i.e., 6 pixels to the left of the window centre)
     * @param winStartAlTdi1
     *            - the TDI coordinate of the lower edge of the source "window"
     *            (i.e., 9 TDI-1 lines below the window centre)
     * @param flux
     *            - the Gaia flux of the source [e-/second]
     */
    public void addSource(double[][] sceneModel,
        Map<CCD_GATE, double[]> psfSamplesByGate, long obmtFirstLineTdi1,
        CCD_GATE[] gates, short winStartAcPix, long winStartAlTdi1, float flux)
    {
        // The scene here is a single [line][ac] plane, so its first dimension is the number of
        // lines.
        int numLines = sceneModel.length;
        for (int winSampleAlOffsetTdi1 = 0; winSampleAlOffsetTdi1 < 2*alPsfMargin; winSampleAlOffsetTdi1++) {

            long winSampleAlTdi1 = winStartAlTdi1 + winSampleAlOffsetTdi1;
            // Converts the absolute TDI-1 line of this window sample into a row of the scene;
            // lines before the first scene line or at or after numLines are skipped, so a source
            // straddling the scene edge contributes only its overlapping part.
            int alOffset = (int)(winSampleAlTdi1 - obmtFirstLineTdi1);
            if (alOffset < 0 || alOffset >= numLines)
                continue;

            // The gate of the scene line, not of the window, selects the PSF; if no sample set was
            // stored for that gate (sampler lookup failed), the source is left out of this line.
            CCD_GATE gate = gates[alOffset];
            double[] psfSample = psfSamplesByGate.get(gate);
            if (psfSample == null)
                continue;
            for (short winSampleAcOffsetPix = 0; winSampleAcOffsetPix < 2*acPsfMargin; winSampleAcOffsetPix++) {
                short winSampleAcPix =
                    (short)(winStartAcPix + winSampleAcOffsetPix);

                // Only AC pixels 14..1979 exist in the scene array (1966 columns), so window
                // samples outside that range are dropped rather than wrapped; the short cast above
                // is fine because AC positions stay far below 32767.
                if (winSampleAcPix < 14 || 
                    winSampleAcPix >= 1980)
                    continue;

                // Determine the position in the PSF samples
                int sIdx =
                    winSampleAlOffsetTdi1 * 2*acPsfMargin + winSampleAcOffsetPix;
                // The PSF samples are laid out row-major, AL outer and AC inner, so index =
                // alOffset * 12 + acOffset; e.g. the AL sample 3 and AC sample 5 give index 3*12+5
                // = 41. This must match the order of alSamplesWrtWinCentre and
                // acSamplesWrtWinCentre passed to the sampler.
                double psf = psfSample[sIdx];
                // Scale the PSF sample to the number of electrons for this source
                double sample = psf * flux * gate.getIntegrationTimeAsSecs();
                // Add the flux of this sample to the pixel in the scene model
                sceneModel[alOffset][winSampleAcPix -
                    14] += sample;
            }
        }
    }
}
