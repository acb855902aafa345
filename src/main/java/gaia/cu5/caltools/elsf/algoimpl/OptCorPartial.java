/*
 * Fits optical-correction spline coefficients for one calibration unit over a time window by
 * Householder least squares and packages the result as a partial solution that can later be merged
 * with others. The setters load the mean LSF, basis component set, calibrators, enabled component
 * IDs, dimension ranges, spline knots and spline orders; all must be set before invoke(), because
 * the knots and orders are read by getTrisplines and dimensionIsFitted. invoke() checks
 * consistency, sizes the fitter, then feeds residuals (observed minus model samples) through
 * either the 1D or the 2D path. It solves and records coefficients, covariance, chi-square,
 * degrees of freedom and a status, which are then read back with getPartialSolution.
 */
package gaia.cu5.caltools.elsf.algoimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algo.OptCorAlgo;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrationSet;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.CalibratorUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;
import gaia.cu5.caltools.numeric.interpolation.Trispline;
import gaia.cu5.caltools.util.ArrayCloneUtils;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;
import gaia.cu5.du10.empiricallsfv2.householder.dmimpl.OpticalCorrectionsHHPartialImpl;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optical corrections partial solution algorithm
 * 
 */
public class OptCorPartial extends OptCorAlgo {

    protected Logger logger = LoggerFactory.getLogger(OptCorPartial.class);
    private static final String SETTING_UP_D_SPLINES = "Setting up %d-dimensional splines...";
    /**
     * Logged when the calibrators hold no unmasked samples; the data-adding methods then return
     * without feeding the fitter, so the fit runs on zero observations.
     */
    private static final String NO_UNMASKED_SAMPLES = "No unmasked samples available; unable to perform fit.";
    /**
     * Mandatory input data member
     */
    protected MeanLsf meanLsf;
    /**
     * Mandatory input data member
     */
    protected BasisComponentSet basisComponentSet;
    /**
     * Mandatory INPUT
     */
    protected List<ELSFCalibrator> calibrators;
    // Output partial solution, created by invoke():
    protected OpticalCorrectionsHHPartial partialSolution;

    /**
     * Mandatory INPUT
     * 
     * @param meanLsf
     */
    public void setMeanLsf(MeanLsf meanLsf) {
        this.meanLsf = meanLsf;
    }

    /**
     * Mandatory INPUT
     * 
     * @param basisComponentSet
     */
    public void setBasisComponentSet(BasisComponentSet basisComponentSet) {
        this.basisComponentSet = basisComponentSet;
    }

    /**
     * Mandatory Input
     * 
     * @param calibrators
     */
    public void setCalibrators(List<ELSFCalibrator> calibrators) {
        this.calibrators = calibrators;
    }

    /**
     * Set the enabledComponentIds field.
     * 
     * @param enabledComponentIdsToSet
     *            the enabledComponentIds field to set.
     */
    public void setEnabledComponents(short[] enabledComponentIdsToSet) {
        // Each data-adding method replaces numComponents with the length of this array, after the
        // splines have already been built from the knot set.
        this.enabledComponentIds = enabledComponentIdsToSet;
    }

    /**
     * Set the dimensionRanges field.
     * 
     * @param dimensionRanges
     *            the dimensionRanges field to set.
     */
    public void setDimensionRanges(double[][] dimensionRanges) {
        // Indexed like calibrationName.dimensionNames; each entry is a [min, max] pair used to map
        // a calibrator's dimension value onto 0..1.
        this.dimensionRanges = dimensionRanges;
    }

    /**
     * Sets the multiDimSplineKnotsSet.
     * 
     * @param multiDimSplineKnotsSet
     *            the multiDimSplineKnotsSet to set.
     */
    public void setMultiDimSplineKnotsSet(double[][][] multiDimSplineKnotsSet) {
        this.multiDimSplineKnotsSet = ArrayCloneUtils.cloneMultiDimPrimitiveArray(multiDimSplineKnotsSet);
        // numComponents follows the outer length of the caller's array, one entry per component,
        // each holding knot arrays per dimension.
        this.numComponents = multiDimSplineKnotsSet.length;
    }

    /**
     * Sets the multiDimSplineOrderSet.
     * 
     * @param multiDimSplineOrderSet
     *            the multiDimSplineOrderSet to set.
     */
    public void setMultiDimSplineOrderSet(byte[][] multiDimSplineOrderSet) {
        // Indexed [component][dimension]; dimensionIsFitted counts an order above zero as meaning
        // that dimension is fitted.
        this.multiDimSplineOrderSet = ArrayCloneUtils.cloneMultiDimPrimitiveArray(multiDimSplineOrderSet);
    }

    /**
     * Gets the partialSolution. get the partial solution.
     * 
     * @return Returns the partialSolution.
     */
    public OpticalCorrectionsHHPartial getPartialSolution() {
        return this.partialSolution;
    }

    @Override
    public void invoke() throws GaiaException {

        // Runs first, so mean LSF, basis set and calibration unit are checked against the
        // calibration name before any fitting work starts.
        ELSFUtil.checkCalibrationConsistency(calibrationName, meanLsf, basisComponentSet, calUnit);

        // Extract number of observations:
        int numObs = (int) CalibratorUtil.getDataInfo(calibrators)[0];
        // nPar must be known before the fitter is constructed, because it fixes the width of every
        // design-matrix row.
        setNPar();

        // Init Householder least squares algorithm:
        HouseholderLeastSquares hls = new HouseholderLeastSquares(numObs, nPar);

        // Set up input data for Householder least squares algorithm:
        if (!calibrators.isEmpty()) {
            // An empty calibrator list skips both paths, giving a solution with zero data points,
            // which the status check below marks DEFAULT.
            if (calibrationName.is2D()) {
                addData2D(hls);
            } else {
                addData1D(hls);
            }
        }

        // Solving
        this.logger.debug("Solving...");
        hls.solve();

        // Retrieve solution
        double[] fittedSplineCoeffs = new double[this.nPar];
        double[] fittedSplineCoeffErrs = new double[this.nPar];
        // Both arrays are sized nPar and filled in place by the fitter: coefficients in the first,
        // their errors in the second.
        hls.getSolution(fittedSplineCoeffs, fittedSplineCoeffErrs);

        // The flat coefficient vector is split into per-component amplitude solutions, together
        // with the square-root covariance and the fit's standard deviation.
        ComponentAmplitudeSolution[] componentAmplitudeSolutions = extractSolutions(fittedSplineCoeffs, hls
                .getSqrtCov(),
                hls.getStd());

        // Used only for the trace log below and not stored; the solution keeps chi-square and
        // degrees of freedom separately.
        double redChisq = hls.getChi2() / hls.getNumOfDegOfFreedom();

        this.logger.trace("Dof: " + hls.getNumOfDegOfFreedom());
        this.logger.trace("Reduced chisq: " + redChisq);

        // Finally, record the output:
        long[] datainfo = CalibratorUtil.getDataInfo(calibrators);

        // Entry 0 of the data info is the observation count; entries 1 and 2 are the earliest and
        // latest times of the data actually used.
        long minAf1Obmt = datainfo[1];
        long maxAf1Obmt = datainfo[2];

        this.partialSolution = new OpticalCorrectionsHHPartialImpl();
        this.partialSolution.setFov(this.calUnit.getSelFov().getIndex());
        this.partialSolution.setCcdRow(this.calUnit.getSelCcdRow().getCcdRowNumber());
        this.partialSolution.setCcdStrip(this.calUnit.getSelCcdStrip().getCcdStripNumber());
        this.partialSolution.setGate(this.calUnit.getSelGate().getGateNumber());
        this.partialSolution.setWinClass(this.calUnit.getSelWinClass());
        this.partialSolution.setMeanLsfId(this.meanLsf.getSolutionId());
        this.partialSolution.setBasisComponentSetId(this.basisComponentSet.getSolutionId());
        // Set to Long.MIN_VALUE here; nothing in this class assigns another ID.
        this.partialSolution.setSolutionId(Long.MIN_VALUE);
        // Start and end are the requested window, whereas the data time range set below spans only
        // the calibrators' own times.
        this.partialSolution.setStartTime(this.startObmtNs);
        this.partialSolution.setEndTime(this.endObmtNs);
        this.partialSolution.setDataTimeRange(new BasicObmtIntervalImpl(minAf1Obmt, maxAf1Obmt));

        this.partialSolution.setComponentAmplitudeSolutions(componentAmplitudeSolutions);
        this.partialSolution.setHouseholderInfo(hls.exportSolution());
        this.partialSolution.setChisq(hls.getChi2());
        this.partialSolution.setDof(hls.getNumOfDegOfFreedom());
        // The count comes from the fitter, so it includes only samples passed to inputObs, i.e.
        // unmasked ones.
        this.partialSolution.setNumDataPoints(hls.getNumObs());

        this.partialSolution.setAutoRecordStatus((byte) -128);

        // Order matters: zero data points gives DEFAULT even though degrees of freedom would also
        // be negative then; otherwise, for example, 40 observations against 60 parameters gives a
        // negative count and PARTIAL_FIT.
        if (this.partialSolution.getNumDataPoints() == 0) {

            this.partialSolution.setStatus(SolutionStatus.DEFAULT);

        } else if (this.partialSolution.getDof() < 0) {
            // Fewer observations than parameters.
            this.partialSolution.setStatus(SolutionStatus.PARTIAL_FIT);
        } else {
            // Successful fitting.
            this.partialSolution.setStatus(SolutionStatus.FITTED);
        }

    }

    /**
     * Builds an LL088 line-spread sampler from the mean LSF and basis set, then for every
     * calibrator adds one weighted residual row per unmasked sample to the fitter; window geometry
     * and calibration unit come from the first calibrator and are applied to all of them.
     */
    private void addData1D(HouseholderLeastSquares hls) throws GaiaException {

        // Record the information about the parameters:

        //
        // Algorithm idea:
        // - For each calibrator:
        // (take only un-masked samples):
        // - Compute normalised dimension values.
        // - Compute design matrix rows for observation sample.
        // - Compute optical correction DIFFERENCE between observation samples and
        // using all current coefficients and MeanLSF.
        // - Add data to fitter.
        //
        // We filter out masked out/bad data points.
        //

        // We need a model based in LL088 for optical corrections:
        ELSFCalibrationSet calSet = new ELSFCalibrationSet(meanLsf, basisComponentSet, null, null);
        // Taken from the first calibrator only; this local shadows the inherited calUnit field for
        // the rest of the method.
        CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(calibrators.get(0));
        ELSFLl088Sampler elsfSampler = new ELSFLl088Sampler(calSet, null, calUnit);

        // Set up splines
        int nDim = this.calibrationName.dimensionNames.length;
        this.logger.debug(String.format(SETTING_UP_D_SPLINES, nDim));
        // Built while numComponents still equals the knot-set length, before it is reassigned from
        // the enabled components below.
        Trispline[] trisplines = getTrisplines();

        int numObs = (int) CalibratorUtil.getDataInfo(calibrators)[0];
        // Returns before touching calibrators.get(0) for window geometry, leaving the fitter with
        // no observations.
        if (numObs == 0) {
            this.logger.info(NO_UNMASKED_SAMPLES);
            return;
        }

        // Window geometry from the first calibrator serves every calibrator; the wide-window flag
        // is looked up here, unlike the 2D path, which passes true.
        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(calibrators.get(0).getTransitId(), calibrators.get(0)
                .getCcdStrip(), calibrators.get(0).getWinClass(),
                CalibratorUtil.getIsWideWindow(calibrators.get(0)));

        this.numComponents = this.enabledComponentIds.length;

        // Along-scan sample locations; false selects the AL axis, while the 2D path passes true to
        // get AC locations.
        double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, 0, swsInfo
                .getAlSamples());

        // Find ranges for parameters via run-time normalisation:
        double[] nuEffRange = null;
        double[] acPosRange = null;
        double[] srcAcPosRange = null;

        // Each of the three dimensions must appear in dimensionNames, otherwise its range stays
        // null and the normalisation below cannot run.
        for (int dimIdx = 0; dimIdx < this.calibrationName.dimensionNames.length; dimIdx++) {
            if (this.calibrationName.dimensionNames[dimIdx].equals(DimensionName.WIN_AC_POS)) {
                acPosRange = this.dimensionRanges[dimIdx];
            } else if (this.calibrationName.dimensionNames[dimIdx].equals(DimensionName.WAVENUMBER)) {
                nuEffRange = this.dimensionRanges[dimIdx];
            } else if (this.calibrationName.dimensionNames[dimIdx].equals(DimensionName.SRC_AC_LOC)) {
                srcAcPosRange = this.dimensionRanges[dimIdx];
            }
        }

        for (ELSFCalibrator cal : this.calibrators) {

            // Normalise the parameter locations for observation
            double nuEff = cal.getWaveNumber();
            double acPos = cal.getWinAcPosition();
            double srcAcPos = cal.getAcLocation();

            // Maps each value linearly onto the range: with a range of [1.2, 1.8], a wavenumber of
            // 1.5 gives (1.5 - 1.2) / 0.6 = 0.5; values outside the range fall below 0 or above 1.
            double nuEffNorm = (nuEff - nuEffRange[0]) / (nuEffRange[1] - nuEffRange[0]);
            double acPosNorm = (acPos - acPosRange[0]) / (acPosRange[1] - acPosRange[0]);
            double srcAcPosNorm = (srcAcPos - srcAcPosRange[0]) / (srcAcPosRange[1] - srcAcPosRange[0]);

            double[] samples = cal.getSamples();

            // Generate model samples for this observation/dataset
            elsfSampler.setObsKey(CalibratorUtil.getElsfObservationKey(cal));
            elsfSampler.setLocation(cal.getAlLocation());

            // Model samples come from the mean LSF and current basis coefficients, so the fit
            // solves only for the correction to that model.
            double[] modelSamples = elsfSampler.getModelSamples(swsInfo);

            // One design row per sample, in sample order, so rows[sIdx] pairs with samples[sIdx];
            // the mask is passed along so the sampler also knows which samples count.
            double[][] rows = elsfSampler.computeDesignMatrixRows(als, swsInfo.getAlSampleSize(), trisplines,
                    this.enabledComponentIds, nuEffNorm, acPosNorm, srcAcPosNorm,
                    cal.getSampleMask(), this.calibrationName.dimensionNames);

            for (int sIdx = 0; sIdx < samples.length; sIdx++) {

                // A false mask entry drops the sample entirely; it never reaches the fitter or the
                // data-point count.
                if (cal.getSampleMask()[sIdx]) {
                    // The target is observed minus model, weighted by that sample's error.
                    hls.inputObs(rows[sIdx], samples[sIdx] - modelSamples[sIdx], cal.getSampleErrors()[sIdx]);
                }
            }

        }
    }

    /**
     * Same residual fit as the 1D path but with a two-dimensional PSF sampler over AL and AC
     * sample locations; no source AC-location dimension is normalised here, and the sampler
     * variant depends on whether the TDI-line dimension is fitted.
     */
    private void addData2D(HouseholderLeastSquares hls) throws GaiaException {

        // Record the information about the parameters:

        // Algorithm idea:
        // - For each calibrator:
        // (take only un-masked samples):
        // - Compute normalised dimension values.
        // - Compute design matrix rows for observation sample.
        // - Compute optical correction DIFFERENCE between observation samples and
        // using all current coefficients and MeanLSF.
        // - Add data to fitter.
        //
        // We filter out masked out/bad data points.
        //

        // We need a model based in LL088 for optical corrections:
        ELSFCalibrationSet calSet = new ELSFCalibrationSet(meanLsf, basisComponentSet, null, null);
        CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(calibrators.get(0));

        // Determine which PSF sampler we need based on whether we are fitting for TDI line dependence or not:
        boolean incTdi = dimensionIsFitted(DimensionName.TDILINE);

        // Exactly one of these is created; the same incTdi flag picks the matching branch inside
        // the calibrator loop.
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence psfSamplerIncTdi = null;
        EPSFGeneralisedShapeletsSamplerExcTdiLineDependence psfSamplerExcTdi = null;

        if (incTdi) {
            psfSamplerIncTdi = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(calSet, null, calUnit);
        } else {
            psfSamplerExcTdi = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(calSet, null, calUnit);
        }

        // Set up splines
        int nDim = this.calibrationName.dimensionNames.length;

        this.logger.debug(String.format(SETTING_UP_D_SPLINES, nDim));
        // As in the 1D path, built from the knot-set length before numComponents is reassigned
        // below.
        Trispline[] trisplines = getTrisplines();

        int numObs = (int) CalibratorUtil.getDataInfo(calibrators)[0];
        if (numObs == 0) {
            this.logger.info(NO_UNMASKED_SAMPLES);
            return;
        }

        this.numComponents = this.enabledComponentIds.length;

        // The wide-window flag is always true here, whatever the first calibrator's window is.
        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(calibrators.get(0).getTransitId(), calibrators.get(0)
                .getCcdStrip(), calibrators.get(0).getWinClass(), true);

        double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, 0, swsInfo
                .getAlSamples());
        // Across-scan sample locations, which together with the AL locations define the 2D sample
        // grid passed to the sampler.
        double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo
                .getAcSamples());

        // Find ranges for parameters via run-time normalisation:
        double[] nuEffRange = null;
        double[] acPosRange = null;

        // Only the window AC position and wavenumber ranges are needed; both must be present or
        // their ranges stay null.
        for (int dimIdx = 0; dimIdx < this.calibrationName.dimensionNames.length; dimIdx++) {
            if (this.calibrationName.dimensionNames[dimIdx].equals(DimensionName.WIN_AC_POS)) {
                acPosRange = this.dimensionRanges[dimIdx];
            } else if (this.calibrationName.dimensionNames[dimIdx].equals(DimensionName.WAVENUMBER)) {
                nuEffRange = this.dimensionRanges[dimIdx];
            }
        }

        for (ELSFCalibrator cal : this.calibrators) {

            // Normalise the parameter locations for observation
            double nuEff = cal.getWaveNumber();
            double acPos = cal.getWinAcPosition();

            double nuEffNorm = (nuEff - nuEffRange[0]) / (nuEffRange[1] - nuEffRange[0]);
            double acPosNorm = (acPos - acPosRange[0]) / (acPosRange[1] - acPosRange[0]);

            double[] samples = cal.getSamples();

            // Generate model samples for this observation/dataset
            double[] modelSamples = null;
            double[][] rows = null;

            // Both variants take the calibrator's AC and AL locations before producing model
            // samples and design rows for this observation.
            if (incTdi) {
                psfSamplerIncTdi.setObsKey(CalibratorUtil.getElsfObservationKey(cal));
                psfSamplerIncTdi.setACLocation(cal.getAcLocation());
                psfSamplerIncTdi.setALLocation(cal.getAlLocation());

                modelSamples = psfSamplerIncTdi.getModelSamples(swsInfo);

                rows = psfSamplerIncTdi.computeDesignMatrixRows(als, acs, swsInfo.getAlSampleSize(), swsInfo
                        .getAcSampleSize(), trisplines, this.enabledComponentIds, nuEffNorm, acPosNorm, cal
                        .getSampleMask(),
                        this.calibrationName.dimensionNames);
            } else {
                psfSamplerExcTdi.setObsKey(CalibratorUtil.getElsfObservationKey(cal));
                psfSamplerExcTdi.setACLocation(cal.getAcLocation());
                psfSamplerExcTdi.setALLocation(cal.getAlLocation());

                modelSamples = psfSamplerExcTdi.getModelSamples(swsInfo);
                rows = psfSamplerExcTdi.computeDesignMatrixRows(als, acs, swsInfo.getAlSampleSize(), swsInfo
                        .getAcSampleSize(), trisplines, this.enabledComponentIds, nuEffNorm, acPosNorm, cal
                        .getSampleMask(),
                        this.calibrationName.dimensionNames);
            }

            // Row index matches sample index, so masked samples are skipped just as in the 1D
            // path.
            for (int sIdx = 0; sIdx < samples.length; sIdx++) {

                if (cal.getSampleMask()[sIdx]) {
                    hls.inputObs(rows[sIdx], samples[sIdx] - modelSamples[sIdx], cal.getSampleErrors()[sIdx]);
                }
            }
        }
    }

    /**
     * Builds one three-dimensional spline per component from dimension indices 0, 1 and 2 of the
     * knot and order sets, so every component entry needs at least three dimensions; the array
     * length follows numComponents at the time of the call.
     */
    private Trispline[] getTrisplines() {
        Trispline[] trisplines = new Trispline[this.numComponents];

        for (int componentIndex = 0; componentIndex < this.numComponents; componentIndex++) {
            double[] xKnots = this.multiDimSplineKnotsSet[componentIndex][0];
            double[] yKnots = this.multiDimSplineKnotsSet[componentIndex][1];
            double[] zKnots = this.multiDimSplineKnotsSet[componentIndex][2];

            int xSplineOrder = this.multiDimSplineOrderSet[componentIndex][0];
            int ySplineOrder = this.multiDimSplineOrderSet[componentIndex][1];
            int zSplineOrder = this.multiDimSplineOrderSet[componentIndex][2];

            trisplines[componentIndex] = new Trispline(xKnots, yKnots, zKnots, xSplineOrder, ySplineOrder,
                    zSplineOrder);
        }
        return trisplines;
    }

    /**
     * A dimension counts as fitted if any component has a positive spline order or a non-empty
     * knot array at that dimension's index; a name absent from dimensionNames returns false
     * straight away.
     */
    private boolean dimensionIsFitted(DimensionName dimName) {
        int dimIdx = ArrayUtils.indexOf(this.calibrationName.dimensionNames, dimName);

        if (dimIdx < 0) {
            return false;
        }

        boolean dimIsFitted = false;

        // Loop over components in the current set:
        for (int compIdx = 0; compIdx < this.multiDimSplineKnotsSet.length; compIdx++) {
            // For example, orders of 0 for every component with empty knot arrays leave the result
            // false; one component with order 2 there is enough to return true.
            if (this.multiDimSplineOrderSet[compIdx][dimIdx] > 0) {
                dimIsFitted = true;
                break;
            }

            if (this.multiDimSplineKnotsSet[compIdx][dimIdx].length > 0) {
                dimIsFitted = true;
                break;
            }
        }

        return dimIsFitted;
    }
}
