package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.config.LsfPsfConfig;
import gaia.cu5.caltools.elsf.config.LsfPsfUtilConfig;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.numeric.interpolation.util.LightPolynomialFunctionUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of utility functions common to both LSF and PSF calibration.
 */
public final class LsfPsfUtil {

    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(LsfPsfUtil.class);

    /** Common format for logging number of ELSFCalibrators rejected. */
    private static final String REMOVED_X_CALS_DUE_TO = "Removed %d calibrator(s) due to: %s";

    /**
     * Private constructor to avoid instantiation.
     */
    private LsfPsfUtil() {

    }

    /**
     * Calculates the quality of an LSF solution based on the degree of freedom
     * and goodness of fit. This routine returns the status of a single
     * <code>OpticalCorrections</code> object (representing the
     * OpticalCorrections field of an <code>EmpiricalLsfSolution</code>).
     * 
     * The returned status is 1 (bad) if one of the following conditions is
     * true, otherwise it is 0 (good):
     * <ul>
     * <li>Degree of freedom below threshold</li>
     * <li>Goodness of fit outside allowed range (inclusive)</li>
     * </ul>
     * 
     * @param optCor
     *            the <code>OpticalCorrections</code> object that holds the
     *            solution statistics.
     * @param config
     *            Contains configuration parameters.
     * 
     * @return the autoQualificationStatus
     */
    public static byte computeLsfAutoQualificationStatusBasic(OpticalCorrections optCor, LsfPsfConfig config) {

        // The calibration unit is looked up only so the log messages below can name it.
        CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);

        int dof = optCor.getDof();
        double chiSq = optCor.getChisq();
        // With dof 0 the ratio is infinite when chiSq is positive, so the range check fails it;
        // with chiSq also 0 it is NaN, every comparison is false and only the dof check can mark
        // it bad.
        double gof = chiSq / dof;
        LOGGER.debug("\tDof: " + dof + " GoF: " + gof);
        byte autoQualificationStatus = 0;

        // The dof check runs first, so when both tests would fail only the dof reason is logged.
        if (dof < config.getMinDegreesOfFreedom()) {
            LOGGER.info("Degrees of freedom (" + dof + ") is below threshold (" + config.getMinDegreesOfFreedom() + ") for " + calUnit);
            autoQualificationStatus = 1;
        }
        else if ((gof < config.getMinGoodnessOfFit()) || (gof > config.getMaxGoodnessOfFit())) {
            LOGGER.info("Goodness-of-fit (" + gof + ") is outside allowed range (" + config.getMinGoodnessOfFit() + ":" + config.getMaxGoodnessOfFit()
                    + ") for " + calUnit);
            autoQualificationStatus = 1;
        }

        return autoQualificationStatus;
    }

    /**
     * Calculates the quality of a PSF solution based on the degree of freedom
     * and goodness of fit. This routine returns the status of a single
     * <code>OpticalCorrections</code> object (representing the
     * OpticalCorrections field of an <code>EmpiricalLsfSolution</code>).
     * 
     * The returned status is 1 (bad) if one of the following conditions is
     * true, otherwise it is 0 (good):
     * <ul>
     * <li>Degree of freedom below threshold</li>
     * <li>Goodness of fit outside allowed range (inclusive)</li>
     * </ul>
     * 
     * @param optCor
     *            the <code>OpticalCorrections</code> object that holds the
     *            solution statistics.
     * @param config
     *            Contains configuration parameters.
     * 
     * @return the autoQualificationStatus
     */
    public static byte computePsfAutoQualificationStatusBasic(OpticalCorrections optCor, LsfPsfConfig config) {

        // The calibration unit is looked up only so the log messages below can name it.
        CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);

        int dof = optCor.getDof();
        double chiSq = optCor.getChisq();
        // With dof 0 the ratio is infinite when chiSq is positive, so the range check fails it;
        // with chiSq also 0 it is NaN and passes the range check.
        double gof = chiSq / dof;
        LOGGER.debug("\tDof: " + dof + " GoF: " + gof);
        byte autoQualificationStatus = 0;

        // The dof check runs first, so when both tests would fail only the dof reason is logged.
        if (dof < config.getMinDegreesOfFreedom()) {
            LOGGER.info("Degrees of freedom (" + dof + ") is below threshold (" + config.getMinDegreesOfFreedom() + ") for " + calUnit);
            autoQualificationStatus = 1;
        }
        else if ((gof < config.getMinGoodnessOfFit()) || (gof > config.getMaxGoodnessOfFit())) {
            LOGGER.info("Goodness-of-fit (" + gof + ") is outside allowed range (" + config.getMinGoodnessOfFit() + ":" + config.getMaxGoodnessOfFit()
                    + ") for " + calUnit);
            autoQualificationStatus = 1;
        }

        return autoQualificationStatus;
    }

    /**
     * Computes the autoRecordStatus for an EmpiricalLsfLibrary object. The
     * method verifies that all required CalibrationUnits are present and that
     * each has an associated EmpiricalLsfSolution object.
     * 
     * The autoRecordStatus is set to 1 (bad) if one or more of the following
     * conditions is encountered:
     * <ul>
     * <li>Not all CalibrationUnits are represented, or unexpected ones are present</li>
     * <li>One or more MeanLsf objects are missing</li>
     * <li>One or more BasisComponentSet(s) are missing</li>
     * <li>One or more OpticalCorrections are missing (or have
     * autoRecordStatus bad)</li>
     * </ul>
     * 
     * Otherwise the autoRecordStatus is set to 0 (good).
     * 
     * @param elsfLib
     *            the EmpiricalLsfLibrary object to compute the
     *            autoRecordStatus.
     * @param requiredCalUnits
     *            the required {@link CalibrationUnit}s.
     * @param taskLogger
     *            a task logger
     * 
     * @return the autoRecordStatus byte.
     */
    public static byte computeAutoRecordStatus(EmpiricalLsfLibrary elsfLib, Collection<CalibrationUnit> requiredCalUnits, Logger taskLogger) {

        // Map the EmpiricalLsfSolutions with their CalibrationUnits
        Map<CalibrationUnit, EmpiricalLsfSolution> elsfSolsMap = new HashMap<>();
        // Solutions that map to the same calibration unit overwrite each other, so only the last
        // one for each unit is checked below.
        for (EmpiricalLsfSolution elsfSol : elsfLib.getLsfSolutions()) {
            elsfSolsMap.put(CalibrationUnitUtil.getCalibrationUnit(elsfSol), elsfSol);
        }

        byte autoRecordStatus = 0;

        // Log any missing EmpiricalLsfSolutions and set bad record status in case.
        Set<CalibrationUnit> missingCalUnits = new HashSet<>(requiredCalUnits);
        // This finds required units that have no solution; the next block finds the reverse case,
        // so both lists are logged independently.
        missingCalUnits.removeAll(elsfSolsMap.keySet());
        if (!missingCalUnits.isEmpty()) {
            taskLogger.warn(String.format("EmpiricalLsfLibrary is missing EmpiricalLsfSolutions for %d CalibrationUnits:", missingCalUnits.size()));
            for (CalibrationUnit missingCalUnit : missingCalUnits) {
                taskLogger.warn(missingCalUnit.toString());
            }
            autoRecordStatus = 1;
        }

        // Log any unexpected EmpiricalLsfSolutions and set bad record status in case.
        Set<CalibrationUnit> excessCalUnits = new HashSet<>(elsfSolsMap.keySet());
        excessCalUnits.removeAll(requiredCalUnits);
        if (!excessCalUnits.isEmpty()) {
            taskLogger.warn(String.format("EmpiricalLsfLibrary has unexpected EmpiricalLsfSolutions for %d CalibrationUnits:", excessCalUnits.size()));
            for (CalibrationUnit excessCalUnit : excessCalUnits) {
                taskLogger.warn(excessCalUnit.toString());
            }
            autoRecordStatus = 1;
        }

        taskLogger.info("Number of CalibrationUnits to check: " + elsfSolsMap.keySet().size());

        // Check the existence of the MeanLsf, BasisComponentSet and
        // OpticalCorrections for each CalibrationUnit.
        String message = "Null %s in EmpiricalLsfSolution for %s";
        // Every check runs and logs even after the status is already 1, so one call reports all
        // problems at once.
        for (CalibrationUnit calUnit : elsfSolsMap.keySet()) {
            EmpiricalLsfSolution sol = elsfSolsMap.get(calUnit);
            if (sol.getMeanLsf() == null) {
                taskLogger.error(String.format(message, "MeanLsf", calUnit.toString()));
                autoRecordStatus = 1;
            }
            if (sol.getBasisComponentSet() == null) {
                taskLogger.error(String.format(message, "BasisComponentSet", calUnit.toString()));
                autoRecordStatus = 1;
            }
            if (sol.getOptCor() == null) {
                taskLogger.error(String.format(message, "OpticalCorrections", calUnit.toString()));
                autoRecordStatus = 1;
            }
            else {
                // Check for individual OpticalCorrections objects with bad
                // record status
                OpticalCorrections optCor = sol.getOptCor();
                // Any non-zero record status on the optical corrections makes the whole library
                // bad.
                if (optCor.getAutoRecordStatus() != 0) {
                    taskLogger.warn("Bad autoRecordStatus for OpticalCorrections in EmpiricalLsfSolution for " + calUnit);
                    autoRecordStatus = 1;
                }
            }
        }

        return autoRecordStatus;
    }

    /**
     * Gets a descriptor string to identify the Calibration unit.
     * 
     * @param calUnit
     *            calibration unit
     * @return The descriptor string.
     */
    public static String getCalUnitDescriptorString(CalibrationUnit calUnit) {
        // Example output shape: FOV, then row, then strip left name, then "_WinClass" with the
        // class, then gate, all joined by underscores.
        String desc = calUnit.getSelFov() + //
                "_" + calUnit.getSelCcdRow() + //
                "_" + calUnit.getSelCcdStrip().getLeftName() + //
                "_WinClass" + calUnit.getSelWinClass() + //
                "_" + calUnit.getSelGate();

        return desc;
    }

    /**
     * Reject CFS stars from list of calibrators.
     * 
     * @param calibrators the list (will be modified).
     */
    public static void rejectCfs(List<ELSFCalibrator> calibrators) {
        // Matches are collected first and removed afterwards, because removing while iterating the
        // list would throw.
        List<ELSFCalibrator> cfs = new ArrayList<>();
        for (ELSFCalibrator calibrator : calibrators) {
            if (calibrator.getIsCfs()) {
                cfs.add(calibrator);
            }
        }
        // removeAll uses equals, so any other entry equal to a CFS calibrator is removed too.
        calibrators.removeAll(cfs);
        LOGGER.info(String.format(REMOVED_X_CALS_DUE_TO, cfs.size(), "is a Calibration Faint Star"));
    }

    /**
     * Rejects calibrators with an outlying renormalisation factor. Calibrators are marked as outliers by a
     * sigma-clipped polynomial fit of the renormalisation factor against the wavenumber; CFS are never rejected.
     * 
     * @param calibrators The list (will be modified).
     * @return A list of outliers.
     */
    public static List<ELSFCalibrator> rejectOutlyingRenormalisationFactors(List<ELSFCalibrator> calibrators) {

        // The three thresholds are read from properties on every call, not from the config
        // objects.
        String propBase = "gaia.cu5.caltools.elsf.util.LsfPsfUtil";
        double sigma = PropertyLoader.getPropertyAsDouble(propBase + ".renormFactorOutlierRejectionSigmas");
        int degree = PropertyLoader.getPropertyAsInt(propBase + ".renormFactorOutlierRejectionDegree");
        int minData = PropertyLoader.getPropertyAsInt(propBase + ".renormFactorOutlierRejectionMinData");

        List<ELSFCalibrator> outliers = new LinkedList<>();

        // Do nothing if there are too few calibrators.
        if (calibrators.size() < minData) {
            LOGGER.info("Too few ELSFCalibrators (" + calibrators.size() + ") to apply outlier rejection");
            return outliers;
        }

        // Populate data arrays
        ELSFCalibrator[] calsArray = calibrators.toArray(new ELSFCalibrator[calibrators.size()]);
        double[] x = new double[calibrators.size()];
        double[] y = new double[calibrators.size()];
        double[] yerrs = new double[calibrators.size()];
        boolean[] outliersArr = new boolean[calibrators.size()];

        double sf = 1000;

        for (int i = 0; i < calibrators.size(); i++) {
            // The wavenumber is multiplied by 1000 before the fit; the outlier flags do not depend
            // on the x scale, only the fitted coefficients do.
            x[i] = calsArray[i].getWaveNumber() * 1000;
            y[i] = calsArray[i].getRenormalisationFactor();
        }
        // Unit errors give every point equal weight in the fit.
        Arrays.fill(yerrs, 1.0);
        Arrays.fill(outliersArr, false);

        // Measure outliers
        LightPolynomialFunctionUtil.fitPolyClipped(degree, x, y, yerrs, sigma, outliersArr);

        // Filter out CFS
        for (int i = 0; i < calibrators.size(); i++) {
            // CFS calibrators are kept even when the fit flags them, but they still take part in
            // the fit.
            if (outliersArr[i] && !calsArray[i].getIsCfs()) {
                outliers.add(calsArray[i]);
            }
        }

        // Remove outliers from main list.
        calibrators.removeAll(outliers);

        LOGGER.info(String.format(REMOVED_X_CALS_DUE_TO, outliers.size(), "outlying renormalisation factor"));

        return outliers;
    }

    /**
     * Rejects calibrators predicted to fall outside the window.
     * 
     * @param calibrators
     *            the list of calibrators (will be modified).
     * @param swsInfo
     *            contains the SWS information for the window
     */
    public static void rejectCalibratorsOutsideWindow(List<ELSFCalibrator> calibrators, SwsInfo swsInfo) {

        // Pixel coordinate bounds: half the window size (integer division)
        int alLocBound = swsInfo.getAlPixels() / 2;
        int acLocBound = SwsUtil.getActualAcPixels(swsInfo) / 2;

        // Search for out of window calibrators (AL and AC are checked separately)
        List<ELSFCalibrator> badCalibrators = new ArrayList<>();

        // 2D windows check both AL and AC; 1D windows check only AL. A window that is neither is
        // never rejected.
        for (ELSFCalibrator calibrator : calibrators) {
            if (swsInfo.is2D() && //
                    (Math.abs(calibrator.getAlLocation()) > alLocBound || //
                    Math.abs(calibrator.getAcLocation()) > acLocBound)) {

                badCalibrators.add(calibrator);
            }
            else if (swsInfo.is1D() && //
                    Math.abs(calibrator.getAlLocation()) > alLocBound) {
                badCalibrators.add(calibrator);
            }
        }

        // Reject out of window calibrators
        calibrators.removeAll(badCalibrators);
        LOGGER.info(String.format(REMOVED_X_CALS_DUE_TO, badCalibrators.size(), "predicted location outside the window"));
    }

    /**
     * Rejects calibrators with masked (saturated) samples in the core of the window.
     * 
     * @param calibrators list of calibrators (will be modified)
     * @param calUnit the calibration unit.
     * @param swsInfo contains the SWS information for the window
     */
    public static void rejectSaturated(List<ELSFCalibrator> calibrators, CalibrationUnit calUnit, SwsInfo swsInfo) {

        // Core region and the allowed number of saturated samples (from prop file for SM).
        int alSubWindowOffset = 0;
        int alSubWindowLength = swsInfo.getAlSamples();
        int numAllowedSaturatedSamples = 0;

        if (calUnit.getSelCcdStrip().isSm()) {
            if (calUnit.getSelWinClass() == 0) {
                // SM wc0
                alSubWindowOffset = 16;
                alSubWindowLength = 8;
                // SM window class 0 core covers AL samples 16 to 23; class 1 below covers 8 to 11.
                numAllowedSaturatedSamples = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.elsf.smWc0AllowedSaturatedSamples");
            }
            else {
                // SM wc1
                alSubWindowOffset = 8;
                alSubWindowLength = 4;
                numAllowedSaturatedSamples = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.elsf.smWc1AllowedSaturatedSamples");
            }
        }

        // Calibrators with saturated samples in the core will be rejected
        List<ELSFCalibrator> maskedCalibrators = new ArrayList<>();

        for (ELSFCalibrator calibrator : calibrators) {
            if (calUnit.is2D()) {
                // 2D

                // Search for core samples that have been masked.
                int nSat = 0;

                int numAcSamples = swsInfo.getAcSamples();
                for (int al = alSubWindowOffset; al < alSubWindowOffset + alSubWindowLength; al++) {
                    for (int ac = 0; ac < numAcSamples; ac++) {
                        // The mask is laid out AL-major: with 12 AC samples, al 16 and ac 3 give
                        // index 195.
                        int sampleIndex = al * numAcSamples + ac;

                        // A false mask entry marks a masked (saturated) sample.
                        if (!calibrator.getSampleMask()[sampleIndex])
                            nSat++;
                    }
                }

                // The count must exceed the allowed number, so exactly the allowed number still
                // passes.
                if (nSat > numAllowedSaturatedSamples) {
                    // reject
                    maskedCalibrators.add(calibrator);
                }
            }
            else {
                // 1D

                for (int al = alSubWindowOffset; al < alSubWindowOffset + alSubWindowLength; al++) {
                    if (!calibrator.getSampleMask()[al]) {
                        // reject
                        maskedCalibrators.add(calibrator);
                        break;
                    }
                }
            }
        }

        // Reject saturated calibrators
        calibrators.removeAll(maskedCalibrators);
        LOGGER.info(String.format(REMOVED_X_CALS_DUE_TO, maskedCalibrators.size(), "masked sample(s) in core"));
    }

    /**
     * Rejects calibrators whose empirical location is not finite or differs from the predicted location by more
     * than a threshold.
     * 
     * @param calibrators list of calibrators (will be modified)
     * @param is2d true if we have 2D data
     * @param config configuration parameters
     */
    public static void rejectInconsisentPredictedEstimatedLocations(List<ELSFCalibrator> calibrators, boolean is2d, LsfPsfUtilConfig config) {

        double alLocationThreshold = config.getAlLocationVsCentreOfFluxThreshold();
        double acLocationThreshold = config.getAcLocationVsCentreOfFluxThreshold();

        List<ELSFCalibrator> outliers = new LinkedList<>();

        for (ELSFCalibrator elsfCal : calibrators) {
            double empiricalAlLocation = elsfCal.getEmpiricalAlLocation();
            double empiricalAcLocation = elsfCal.getEmpiricalAcLocation();

            // A non-finite AC location rejects the calibrator even for 1D data, where AC is
            // otherwise ignored.
            if (!Double.isFinite(empiricalAlLocation) || !Double.isFinite(empiricalAcLocation)) {
                // Not a number (or infinite)
                outliers.add(elsfCal);
                continue;
            }

            double alAbsDiff = Math.abs(empiricalAlLocation - elsfCal.getAlLocation());
            double acAbsDiff = Math.abs(empiricalAcLocation - elsfCal.getAcLocation());

            // Differences equal to a threshold are kept; only strictly larger ones are rejected.
            if (is2d) {
                if (alAbsDiff > alLocationThreshold || acAbsDiff > acLocationThreshold) {
                    outliers.add(elsfCal);
                }
            }
            else {
                if (alAbsDiff > alLocationThreshold) {
                    outliers.add(elsfCal);
                }
            }
        }

        calibrators.removeAll(outliers);

        LOGGER.info(String.format(REMOVED_X_CALS_DUE_TO, outliers.size(), "predicted location inconsistent with empirical location"));
    }

    /**
     * Remove calibrators where the effective wavenumber error exceeds a threshold set by a polynomial function of the magnitude, ie.:
     * 
     * log(nuEffErrLimit) = c0 + c1*G + c2*G^2 + ...
     * 
     * @param calibrators list of calibrators (will be modified)
     * @param config configuration parameters
     */
    public static void rejectLargeWavenumberError(List<ELSFCalibrator> calibrators, LsfPsfUtilConfig config) {

        double[] coeffs = config.getWavenumberErrorThresholdPolynomialCoefficients();

        List<ELSFCalibrator> outliers = new ArrayList<>();

        for (ELSFCalibrator calibrator : calibrators) {
            double nuEffErr = calibrator.getWaveNumberErr();
            double gMag = calibrator.getGMagnitude();

            double logNuEffErrLimit = 0;
            // tmp holds G to the power i, so coefficients are in ascending order: with coeffs {c0,
            // c1} and G 15 the log limit is c0 + 15*c1.
            double tmp = 1;
            for (double coeff : coeffs) {
                logNuEffErrLimit += coeff * tmp;
                tmp *= gMag;
            }

            // With no coefficients the log limit is 0, giving a limit of 1.
            double nuEffErrLimit = Math.pow(10, logNuEffErrLimit);

            // An error exactly at the limit is kept.
            if (nuEffErr > nuEffErrLimit)
                outliers.add(calibrator);
        }

        calibrators.removeAll(outliers);

        LOGGER.info(String.format(REMOVED_X_CALS_DUE_TO, outliers.size(), "effective wavenumber error above threshold"));
    }

    /**
     * Rejects calibrators where the predicted location error exceeds a threshold.
     * 
     * @param calibrators list of calibrators (will be modified)
     * @param config configuration parameters
     */
    public static void rejectLargeLocationErrors(List<ELSFCalibrator> calibrators, LsfPsfUtilConfig config) {

        double alLocErrLimit = config.getPredictedAlLocationErrorThreshold();
        double acLocErrLimit = config.getPredictedAcLocationErrorThreshold();

        List<ELSFCalibrator> outliers = new ArrayList<>();

        for (ELSFCalibrator calibrator : calibrators) {

            // Both AL and AC errors are tested regardless of whether the data is 1D or 2D.
            if ((calibrator.getAlLocationErr() > alLocErrLimit) || //
                    (calibrator.getAcLocationErr() > acLocErrLimit)) {

                outliers.add(calibrator);
            }
        }

        calibrators.removeAll(outliers);

        LOGGER.info(String.format(REMOVED_X_CALS_DUE_TO, outliers.size(), "predicted AL/AC location error above threshold"));
    }
}
