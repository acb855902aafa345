package gaia.cu5.caltools.elsf.val.util;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.OptCorUtil;
import gaia.cu5.caltools.elsf.val.dm.ELSFCalibratorValidationStatistics;
import gaia.cu5.caltools.elsf.val.dm.PartialSolutionValidationStatistics;
import gaia.cu5.caltools.elsf.val.dm.RunningSolutionValidationStatistics;
import gaia.cu5.caltools.elsf.val.dmimpl.RunningSolutionValidationStatisticsImpl;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.FloatPacker;
import gaia.cu5.caltools.util.ListConversionUtils;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math4.legacy.stat.StatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Tools for creation of validation statistics and validation objects to assist diagnosis
 * of unexpected behaviour.  These objects provide performance KPIs and indicate problems
 * with calibrator processing and the optcor solutions it generates.
 * 
 */
public class ElsfValidationUtil
{
    /** The logger. */
    protected static final Logger LOGGER = LoggerFactory.getLogger(ElsfValidationUtil.class);

    /** Wavenumber corresponding ot the test effective wavenumber. */
    public static final double WAVENUM_TEST = 0.0014;

    /** AC rate of the test observations. */
    public static final double ACRATE_TEST = 0.6;

    /** WindowAcPosition of the test observation. */
    public static final short WIN_AC_POS_TEST = 1000;

    /** Source AcLocation for test observations. */
    public static final float SRC_AC_LOC_TEST = (float) 0.0;

    /** DistToLastCi of the test observations. */
    public static final short DISTTOLASTCI_TEST = 1000;

    /** G mag for the test observations. */
    public static final double GMAG_TEST = 13.0;

    /** Bin length for calibrator location fields for ELSFCalibratorValidationStatistics */
    public static final double AL_AC_LOC_BIN_DT_REV = 0.05;

    /**
     * Create ELSFCalibratorValidationStatistics dm object from the arguments.
     * 
     * @param calUnit the calibration unit of the calibrators
     * @param elsfCals the calibrators of the interval
     * @param obmtStartNs start of the interval [ns]
     * @param obmtEndNs end of the interval [ns]
     * @return the calibrator validation statistics
     */
    public static ELSFCalibratorValidationStatistics getElsfCalValStats(CalibrationUnit calUnit, List<ELSFCalibrator> elsfCals, long obmtStartNs, long obmtEndNs)
    {
        // Interval start and end in FOV revolutions.
        double obmtStartRev = TimeUtil.getObmtRev(obmtStartNs);
        // The interval is converted to revolutions so that it lines up with the
        // AL_AC_LOC_BIN_DT_REV bin grid.
        double obmtEndRev = TimeUtil.getObmtRev(obmtEndNs);

        // Goes false if any single calibrator fails calibratorIsHealthy, but that calibrator is
        // still counted in all the statistics below.
        boolean healthOk = true;

        List<Double> norms = new LinkedList<Double>();
        List<Double> predAlLocs = new LinkedList<Double>();
        List<Double> predAcLocs = new LinkedList<Double>();
        List<Double> empAlLocs = new LinkedList<Double>();
        List<Double> empAcLocs = new LinkedList<Double>();
        List<Double> predEmpAlLocs = new LinkedList<Double>();
        List<Double> predEmpAcLocs = new LinkedList<Double>();
        List<Double> alErrs = new LinkedList<Double>();
        List<Double> acErrs = new LinkedList<Double>();
        
        // Time parameters for residual time series.
        double t0 = Math.floor(obmtStartRev / AL_AC_LOC_BIN_DT_REV) * AL_AC_LOC_BIN_DT_REV; // obmt (in FOV revs) of the first location bin.
        // The bin edges are snapped outward to multiples of the bin width. For example, start
        // 10.12 and end 10.31 revs give t0 10.10 and tN 10.35.
        double tN = Math.ceil(obmtEndRev / AL_AC_LOC_BIN_DT_REV) * AL_AC_LOC_BIN_DT_REV;    // obmt (in FOV revs) just after the last location bin.
        // rint removes floating point error in the division; the example above gives 5 bins. If
        // start and end fall on the same bin edge, n is 0 and the arrays are empty.
        int n = (int) Math.rint((tN - t0) / AL_AC_LOC_BIN_DT_REV); // number of location bins.

        // Time series of 'empirical' vs model location diffs.  These get put into two arrays (one for AL, one for
        // AC locations) for this ELSFCalibratorValidationStatistics, spanning the time of this interval.
        double[] dAlSumByTime = new double[n]; // sum of al differences per bin
        // Sums and counts are kept apart so that a reader can form the mean per bin and can tell
        // an empty bin (count 0) from a zero mean.
        int[] dAlNByTime = new int[n];         // count of al differences per bin
        double[] dAcSumByTime = new double[n]; // sum of ac differences per bin
        int[] dAcNByTime = new int[n];         // count of ac differences per bin
        
        // Populate statistic lists from the calibrators.
        for ( ELSFCalibrator elsfCal : elsfCals )
        {            
            // Check if it is suspicious.
            if ( ! ElsfValidationUtil.calibratorIsHealthy(elsfCal) )
            {
                // No early exit here: every calibrator still feeds the statistics even when health
                // has failed.
                healthOk = false;
            }
            // Norm of the samples
            double sum = ArrayUtil.sum(elsfCal.getSamples());
            // getSamples is summed even when calibratorIsHealthy failed, so a null sample array
            // may reach ArrayUtil.sum.
            norms.add(sum);

            // Model locations
            alErrs.add(elsfCal.getAlLocationErr());
            acErrs.add(elsfCal.getAcLocationErr());
            predAlLocs.add(elsfCal.getAlLocation());
            predAcLocs.add(elsfCal.getAcLocation());

            // Empirical locations.
            double empiricalAlLocation = elsfCal.getEmpiricalAlLocation();
            double empiricalAcLocation = elsfCal.getEmpiricalAcLocation();
            
            // This is the t0-relative time bin index of the current cal (for cal location histograms).
            double tRev = TimeUtil.getObmtRev(elsfCal.getStripObmt());
            // floor keeps calibrators just before t0 at a negative index, so the range check below
            // drops them instead of folding them into bin 0.
            int tIdx = (int) Math.floor((tRev - t0) / AL_AC_LOC_BIN_DT_REV);
            
            // A non-finite empirical location removes this calibrator only from the empirical and
            // difference statistics; the model statistics above still include it.
            if ( Double.isFinite(empiricalAlLocation) )
            {
                empAlLocs.add(empiricalAlLocation);
                // The difference is taken as model minus empirical, and the binned sums below use
                // the same sign.
                predEmpAlLocs.add(elsfCal.getAlLocation()-empiricalAlLocation);
                // Calibrators whose strip time falls outside the snapped interval still count in
                // the percentiles but are not binned.
                if ( tIdx>=0 && tIdx<n )
                {
                    dAlSumByTime[tIdx] += elsfCal.getAlLocation()-empiricalAlLocation;
                    dAlNByTime[tIdx]++;
                }
            }
            if ( Double.isFinite(empiricalAcLocation) )
            {
                empAcLocs.add(empiricalAcLocation);
                predEmpAcLocs.add(elsfCal.getAcLocation()-empiricalAcLocation);
                if ( tIdx>=0 && tIdx<n )
                {
                    dAcSumByTime[tIdx] += elsfCal.getAcLocation()-empiricalAcLocation;
                    dAcNByTime[tIdx]++;
                }
            }
        }

        // Compute the percentiles.
        double[] normalisationMoments = new double[] {0.0, 0.0, 0.0};
        // Each of these holds the 5th, 50th and 95th percentiles, and stays all zero when there is
        // no data to compute them from.
        double[] predAlLocMoments = new double[] {0.0, 0.0, 0.0};
        double[] predAcLocMoments = new double[] {0.0, 0.0, 0.0};
        double[] empAlLocMoments = new double[] {0.0, 0.0, 0.0};
        double[] empAcLocMoments = new double[] {0.0, 0.0, 0.0};
        double[] predEmpAlLocMoments = new double[] {0.0, 0.0, 0.0};
        double[] predEmpAcLocMoments = new double[] {0.0, 0.0, 0.0};
        double[] alErrMed = new double[] {0.0};
        double[] acErrMed = new double[] {0.0};
                            
        // Numbers of calibrators in this interval.
        int numCals = norms.size();
        
        // Without calibrators the validation stat object is still created, with the
        // statistics left at their default values.
        if ( numCals != 0 )
        {
            // Compute percentile-based moments for interesting fields.
            ElsfValidationUtil.getPercentiles(norms, normalisationMoments, new double[] {5.0,50.0,95.0});
            // norms has one entry per calibrator, so a non-zero numCals means every list filled
            // above is non-empty.
            ElsfValidationUtil.getPercentiles(predAlLocs, predAlLocMoments, new double[] {5.0,50.0,95.0});
            ElsfValidationUtil.getPercentiles(predAcLocs, predAcLocMoments, new double[] {5.0,50.0,95.0});
            ElsfValidationUtil.getPercentiles(alErrs, alErrMed, new double[] {50.0});
            ElsfValidationUtil.getPercentiles(acErrs, acErrMed, new double[] {50.0});
        }
        
        // Empirical location percentiles only where finite empirical locations exist.
        if ( ! empAlLocs.isEmpty() )
        {
            // The empirical lists can be shorter than numCals, or empty, so each one is checked on
            // its own.
            ElsfValidationUtil.getPercentiles(empAlLocs, empAlLocMoments, new double[] {5.0,50.0,95.0});
        }
        if ( ! empAcLocs.isEmpty() )
        {
            ElsfValidationUtil.getPercentiles(empAcLocs, empAcLocMoments, new double[] {5.0,50.0,95.0});
        }
        if ( ! predEmpAlLocs.isEmpty() )
        {
            ElsfValidationUtil.getPercentiles(predEmpAlLocs, predEmpAlLocMoments, new double[] {5.0,50.0,95.0});
        }
        if ( ! predEmpAcLocs.isEmpty() )
        {
            ElsfValidationUtil.getPercentiles(predEmpAcLocs, predEmpAcLocMoments, new double[] {5.0,50.0,95.0});
        }
        
        // Initialise the Cal validation stat with basic info, and ready to persist.
        
        return new ELSFCalibratorValidationStatistics( 
                obmtStartNs, obmtEndNs,
                calUnit,
                healthOk,
                numCals,
                normalisationMoments, 
                predAlLocMoments,
                predAcLocMoments,
                empAlLocMoments, 
                empAcLocMoments,
                predEmpAlLocMoments, 
                predEmpAcLocMoments, 
                alErrMed[0], 
                acErrMed[0],
                dAlSumByTime,
                dAlNByTime,
                dAcSumByTime,
                dAcNByTime);
    }


    /**
     * Compute the given list of percentiles. The percentiles are set in the array values.
     * 
     * @param dList a list of Doubles
     * @param values array to hold result
     * @param percentiles the percentiles, e.g. 5%, 25% etc.
     */
    private static void getPercentiles(List<Double> dList, double[] values, double[] percentiles)
    {
        // StatUtils.percentile uses the common percentile estimate and lets NaN values take part,
        // so one NaN location can shift the results.
        double[] array = ListConversionUtils.toDoubleArray(dList);
        for (int i = 0; i < percentiles.length; ++i)
        {
            // values must have at least as many entries as percentiles; extra entries are left as
            // they were.
            values[i] = StatUtils.percentile(array, percentiles[i]);
        }
    }


    /**
     * Compute the given list of percentiles.
     * 
     * @param dList a list of Doubles
     * @param percentiles the percentiles, e.g. 5%, 25% etc.
     * @return array of percentiles.
     */
    public static double[] getPercentiles(List<Double> dList, double[] percentiles)
    {
        // Wraps the private method with a result array sized to match the requested percentiles.
        double[] values = new double[percentiles.length];
        ElsfValidationUtil.getPercentiles(dList, values, percentiles);
        return values;
    }


    /**
     * Create and populate instance of type {@link PartialSolutionValidationStatistics}.
     * 
     * @param optCorHhPartial the {@link OpticalCorrectionsHHPartial} from which to extract fields for the
     * instantiated {@link PartialSolutionValidationStatistics}..
     * 
     * @return the populated {@link PartialSolutionValidationStatistics}.
     */
    public static PartialSolutionValidationStatistics getPartialSolutionValidationStatistics(OpticalCorrectionsHHPartial optCorHhPartial)
    {
        if (optCorHhPartial == null)
        {
            // A null input gives null, not an object filled with defaults, so callers must check
            // the result.
            return null;
        }
        
        // Set the flag telling if anything is wrong with the component solutions.
        boolean ok = ElsfValidationUtil.partialSolutionIsHealthy(optCorHhPartial);

        // Goodness of fit (before scaling) of the Householder solution.
        double gof = optCorHhPartial.getChisq();

        // Degrees of freedom of the Householder solution. 
        long dof = optCorHhPartial.getDof();

        // Check if there are any data points. If not, the solution is pulled out of
        // the air, and not in fact the result of a fit.
        boolean isIdentity = optCorHhPartial.getNumDataPoints() == 0;
        
        // Unlike the running version, a partial solution always gets its validation statistics,
        // whether or not ok is true.
        CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCorHhPartial);
        
        // Create the partial solution validation statistics object.
        return new PartialSolutionValidationStatistics(
                optCorHhPartial.getStartTime(),
                optCorHhPartial.getEndTime(),
                calUnit,
                ok,
                gof,
                dof,
                isIdentity,
                optCorHhPartial.getMeanLsfId(),
                optCorHhPartial.getBasisComponentSetId());
    }

    /**
     * Create and populate instance of type {@link RunningSolutionValidationStatistics}.
     * 
     * @param optCorHH the {@link OpticalCorrectionsHH} from which to extract fields for the
     * instantiated {@link RunningSolutionValidationStatistics}.
     * 
     * @return the populated {@link RunningSolutionValidationStatistics}.
     */
    public static RunningSolutionValidationStatistics getRunningSolutionValidationStatistics(OpticalCorrectionsHH optCorHH)
    {
        if (optCorHH == null)
        {
            // A null input gives null, not an object filled with defaults, so callers must check
            // the result.
            return null;
        }
        
        // Set the flag telling if anything is wrong with the component solutions.
        boolean ok = ElsfValidationUtil.runningSolutionIsHealthy(optCorHH);

        // Goodness of fit (before scaling) of the Householder solution.
        double gof = optCorHH.getChisq();

        // Degrees of freedom of the Householder solution. 
        long dof = optCorHH.getDof();
        
        // How the solution was computed (whether new complete or partial new).
        byte recStat = optCorHH.getAutoRecordStatus();
        
        // Solution vs data time ranges (to test whether a reset happened).
        long solutionStartTime = optCorHH.getStartTime();
        long solutionEndTime = optCorHH.getEndTime();
        long dataStartTime = optCorHH.getDataTimeRange().getStartTime();
        // Both data times come from getDataTimeRange, which is assumed here to be non-null.
        long dataEndTime = optCorHH.getDataTimeRange().getEndTime();
        // The solution counts as reset when its data lie entirely within the solution interval.
        boolean reset = dataStartTime>=solutionStartTime && dataEndTime<=solutionEndTime;
        // Check if there are any data points. If not, the solution is pulled out of
        // the air, and not in fact the result of a fit.
        boolean isIdentity = optCorHH.getNumDataPoints() == 0;
        
        CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCorHH);

        // Component amplitudes and ids are left null for unhealthy solutions.
        if ( ! ok )
        {
            // Amplitudes are not evaluated for an unhealthy solution, so that OptCorUtil never
            // gets invalid coefficients or covariance.
            return new RunningSolutionValidationStatisticsImpl(
                    optCorHH.getStartTime(),
                    optCorHH.getEndTime(),
                    calUnit,
                    ok,
                    reset,
                    isIdentity,
                    gof,
                    dof,
                    recStat,
                    null,
                    null,
                    optCorHH.getMeanLsfId(),
                    optCorHH.getBasisComponentSetId());
        }
        
        // Special observation with fiducial observing conditions.
        ElsfObservationKey obsKey = new ElsfObservationKeyImpl();
        // These fixed conditions make amplitudes from different solutions comparable. They do not
        // use the *_TEST constants (for example ACRATE_TEST is 0.6 but the AC rate here is 0.0),
        // although some values are the same.
        obsKey.setAcRate(0.0);
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
        obsKey.setBackground(0.0);
        obsKey.setDistToLastCi((short) 1000);
        obsKey.setSrcElectrons(1000); // the p.e.
        obsKey.setSrcAcLoc(0);        // position of the source
        obsKey.setWaveNumber(0.0014); // [1/pixel]
        obsKey.setWinAcPos((short) 1000);

        // The amplitudes of the basis components for the fiducial observation.
        double[] compAmps = OptCorUtil.getBasisComponentAmplitudes(optCorHH, obsKey);        
        
        // Create list of the basis components that contribute to the running solutions.
        ComponentAmplitudeSolution[] cas = optCorHH.getComponentAmplitudeSolutions();
        // Ids follow the order of the component amplitude solutions; this assumes the compAmps
        // entries follow the same order.
        short[] compIds = new short[cas.length];
        for (int i = 0; i < cas.length; i++)
        {
            compIds[i] = cas[i].getComponentId();
        }
        
        // Create the running solution validation statistics object.
        return new RunningSolutionValidationStatisticsImpl(
                optCorHH.getStartTime(),
                optCorHH.getEndTime(),
                calUnit,
                ok,
                reset,
                isIdentity,
                gof,
                dof,
                recStat,
                compAmps,
                compIds,
                optCorHH.getMeanLsfId(),
                optCorHH.getBasisComponentSetId());        
    }

    /**
     * Reports whether a calibrator's arrays exist, have matching lengths and are finite, and
     * whether its key scalars are finite. The && chain stops at the first failure, so the later
     * lookups never see a null array.
     */
    public static boolean calibratorIsHealthy(ELSFCalibrator elsfCal)
    {
        boolean isHealthy = ((elsfCal.getSamples() != null)
                && (elsfCal.getSampleErrors() != null) 
                && (elsfCal.getSampleMask() != null));
        
        // Verify that all the arrays have the same length.
        isHealthy = isHealthy && (elsfCal.getSamples().length == elsfCal.getSampleErrors().length);
        // The mask is only checked for length; its values are not checked.
        isHealthy = isHealthy && (elsfCal.getSamples().length == elsfCal.getSampleMask().length);

        // Checks that the relevant sample arrays and scalar fields are finite.
        
        isHealthy = isHealthy && arrayElementsAllFinite(elsfCal.getSamples());
        isHealthy = isHealthy && arrayElementsAllFinite(elsfCal.getSampleErrors());
        // Empirical locations are not checked here, because they may be non-finite when no
        // empirical fit exists.
        isHealthy = isHealthy && Float.isFinite(elsfCal.getWaveNumber());
        isHealthy = isHealthy && Double.isFinite(elsfCal.getAcRate());
        isHealthy = isHealthy && Double.isFinite(elsfCal.getAlRate());
        isHealthy = isHealthy && Double.isFinite(elsfCal.getAlLocation());
        isHealthy = isHealthy && Double.isFinite(elsfCal.getAcLocation());
        isHealthy = isHealthy && Float.isFinite(elsfCal.getGMagnitude());

        return isHealthy;
    }
    
    /**
     * Checks whether there are any problems with the given {@link OpticalCorrectionsHHPartial}.
     * 
     * @param optCorPartial the {@link OpticalCorrectionsHHPartial} to inspect.
     * 
     * @return true if there is nothing amiss with the given {@link OpticalCorrectionsHHPartial}.
     */
    public static boolean partialSolutionIsHealthy(final OpticalCorrectionsHHPartial optCorPartial)
    {
        boolean isHealthy = (optCorPartial != null);
        // The component checks below are skipped when there is no Householder info, because
        // isHealthy is already false.
        isHealthy = isHealthy && (optCorPartial.getHouseholderInfo() != null);

        // The component amplitude solutions are only checked when there are
        // degrees of freedom, i.e. enough cal data points for a real calibration.
        if ( isHealthy && optCorPartial.getDof() > 0 )
        {
            // With dof of 0 or less the amplitude solutions are not inspected at all, so a
            // solution with no data can still pass.
            isHealthy = isHealthy && componentAmplitudeSolutionsAreHealthy(
                    optCorPartial.getComponentAmplitudeSolutions());
        }
        isHealthy = isHealthy && houseHolderSolutionIsHealthy(optCorPartial.getHouseholderInfo());
        
        return isHealthy;
    }

    /**
     * Checks whether there are any problems with the given {@link OpticalCorrectionsHH}.
     * 
     * @param optCorHh the {@link OpticalCorrectionsHH} to inspect.
     * 
     * @return true if there is nothing amiss with the given {@link OpticalCorrectionsHH}.
     */
    public static boolean runningSolutionIsHealthy(final OpticalCorrectionsHH optCorHh)
    {
        boolean isHealthy = (optCorHh != null);
        // Same rules as partialSolutionIsHealthy, applied to the running solution.
        isHealthy = isHealthy && (optCorHh.getHouseholderInfo() != null);

        // The component amplitude solutions are only checked when there are
        // degrees of freedom, i.e. enough cal data points for a real calibration.
        if ( isHealthy && optCorHh.getDof() > 0 )
        {
            isHealthy = isHealthy && componentAmplitudeSolutionsAreHealthy(
                    optCorHh.getComponentAmplitudeSolutions());
        }
        isHealthy = isHealthy && houseHolderSolutionIsHealthy(optCorHh.getHouseholderInfo());
        
        return isHealthy;
    }


    /**
     * The null check must come first, because every later check dereferences hhSol.
     */
    public static boolean houseHolderSolutionIsHealthy(final HouseholderSolution hhSol)
    {
        boolean isHealthy = hhSol != null;
        // The LHS and RHS arrays are checked in full, including any rows or entries that may be
        // unused.
        isHealthy = isHealthy && arrayElementsAllFinite(hhSol.getLhsInfoArray());
        isHealthy = isHealthy && arrayElementsAllFinite(hhSol.getRhsInfoArray());
        isHealthy = isHealthy && Double.isFinite(hhSol.getSqResidual());
        return isHealthy;
    }


    public static boolean componentAmplitudeSolutionsAreHealthy(
            final ComponentAmplitudeSolution[] sols)
    {
        // Null input is never healthy.
        if ( sols == null )
        {
            return false;
        }

        // The covariance matrix is not optional.  If it does not exist, the solution
        // is not acceptable.  Thus we check if the matrix is present before continuing to
        // the remaining validation tests.
        if ( ! ELSFUtil.containsCovarianceInfo(sols) )
        {
            // There is no covariance information stored in the sols.
            return false;
        }

        // Assume that the set of arrays is ok until one fails a test.
        boolean isHealthy = true;

        for ( int k = 0; k < sols.length; ++k )
        {
            ComponentAmplitudeSolution sol = sols[k];
            // A null element makes every later condition short-circuit, so sol is never
            // dereferenced after that.
            isHealthy = isHealthy && sol != null;
            isHealthy = isHealthy && ElsfValidationUtil
                    .arrayElementsAllFinite(sol.getSplineNodes());
            isHealthy = isHealthy && ElsfValidationUtil
                    .arrayElementsAllFinite(sol.getSplineCoeffs());
            // Only the first two solutions have their coefficient errors checked; for k of 2 or
            // more only the spline nodes and coefficients are checked.
            if ( k == 0 )
            {
                // Only the first solution carries the packed covariance matrix.
                //
                // The array is a padded symmetric matrix stored as packed floats: pairs of
                // contiguous float values are encoded in each double.  A trailing double with
                // only one constituent float is present when the number of floats is odd.
                isHealthy = isHealthy && packedArrayElementsAllFinite(
                        sol.getSplineCoeffErrors());
            }
            else if ( k == 1 )
            {
                // The coefficient errors are, in this case, stored as standard deviation.
                isHealthy = isHealthy && Double.isFinite(sol.getSplineCoeffErrors()[0][0]);
            }
        }
        return isHealthy;
    }


    /**
     * An empty array counts as all finite, which means it passes the health checks.
     */
    private static boolean arrayElementsAllFinite(double[] array)
    {
        for ( double value : array )
        {
            if ( ! Double.isFinite(value) )
            {
                return false;
            }
        }
        return true;
    }
    
    
    private static boolean arrayElementsAllFinite(double[][] array)
    {
        for ( double[] row : array )
        {
            if ( ! arrayElementsAllFinite(row) )
            {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Checks whether all numerical values packed in the elements of a given array of
     * doubles represent a float value that is Float.isFinite(...)).
     * 
     * @param array the array to inspect.
     * 
     * @return true if all of the constituent floats of the packed doubles are finite.
     * 
     * @see FloatPacker
     */
    private static boolean packedArrayElementsAllFinite(double[] array)
    {
        // Infer whether the matrix is packed with an even or odd number of elements
        // by looking at the very last float in the last double.
        final double lastElement = array[array.length - 1];
        // Assumes a non-empty array: an empty row makes the index -1 and throws
        // ArrayIndexOutOfBoundsException. Padding is detected by a NaN in the second float, so a
        // genuine NaN value in that place reads as padding instead of being reported.
        final boolean padded = Float.isNaN(FloatPacker.unpack(lastElement)[1]);

        // The padding flag tells the unpacker to drop the trailing filler float, so that it is not
        // counted as a non-finite value.
        final float[] unpacked = FloatPacker.unpack(array, padded);
        for (float element : unpacked)
        {
            if ( ! Float.isFinite(element) )
            {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Each row decides on its own whether it is padded.
     */
    private static boolean packedArrayElementsAllFinite(double[][] array)
    {
        for ( double[] row : array )
        {
            if ( ! packedArrayElementsAllFinite(row) )
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Extract the calibration unit from the calibrator validation statistics. 
     * 
     * @param stats the calibrator validation statistics
     * @return the calibration unit
     */
    public static CalibrationUnit getCalUnit(final ELSFCalibratorValidationStatistics stats)
    {
        // Reads the public fields directly, whereas the running version uses getters; both rebuild
        // the same five selectors.
        return new CalibrationUnit(
                 stats.fov
               , stats.ccdRow
               , stats.ccdStrip
               , stats.ccdGate
               , stats.winClass
        );
    }


    /**
     * Extract the calibration unit from the running solution validation statistics. 
     * 
     * @param stats the running solution validation statistics
     * @return the calibration unit
     */
    public static CalibrationUnit getCalUnit(final RunningSolutionValidationStatistics stats)
    {
        return new CalibrationUnit(
                 stats.getFov(), 
                 stats.getCcdRow(), 
                 stats.getCcdStrip(), 
                 stats.getCcdGate(),
                 stats.getWinClass());
    }


    /**
     * Extract the calibration unit from the partial solution validation statistics. 
     * 
     * @param stats the partial solution validation statistics
     * @return the calibration unit
     */
    public static CalibrationUnit getCalUnit(final PartialSolutionValidationStatistics stats)
    {
        return new CalibrationUnit(
                 stats.fov
               , stats.ccdRow
               , stats.ccdStrip
               , stats.ccdGate
               , stats.winClass
        );
    }
}
