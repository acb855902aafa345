/*
 * Builds a filler bias record covering the gap between two neighbouring bias records on the same
 * device. getInterpolatedRecord evaluates the left record at its last AL time and the right record
 * at its first AL time. When the two levels are equal, it stores that level as a constant spline
 * of order 0. Otherwise it passes both levels and their errors to the private helper, which runs a
 * first-order robust fit on the gap bounds and returns coefficients, errors, square-root
 * covariance and knots. The remaining descriptive fields are copied from the left record, and the
 * result is marked INTERPOLATED.
 */
package gaia.cu5.caltools.bias.util;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordStatus;
import gaia.cu1.mdb.cu3.id.dmimpl.BiasRecordDtImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.handler.BiasRecordHandler;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.numeric.robustls.algo.RobustFit;
import gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl;
import gaia.cu5.caltools.util.ArrayCloneUtils;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Range;

/**
 * Util methods to interpolate BiasRecords.
 */
public class BiasInterpolationUtils {

    /**
     * This method obtains an intermediate spline record from two spline
     * records, the left and right neighbors of the missing records.
     * 
     * Amongst all the returned values, only the time window of the record, the
     * spline coeffs, the sqrt covar and the knots should be considered reliable;
     * the remaining attributes are copied from the left record.
     * 
     * @param leftBiasRecord
     *            left BiasRecordDt neighbor
     * @param rightBiasRecord
     *            right BiasRecordDt neighbor
     * @return BiasRecordDt containing the spline coeffs,the sqrt covar and the
     *         knots as if the interpolation would have been made
     */
    public static BiasRecordDt getInterpolatedRecord(final BiasRecordDt leftBiasRecord, final BiasRecordDt rightBiasRecord) {
        // The device, binning, sample fields, gain and noise all come from the left record; the
        // right record contributes only its AL start and its bias level there.
        final Device device = Device.of(
                                        CCD_ROW.getCcdRow(leftBiasRecord.getCcdRow()),
                                        CCD_STRIP.getCcdStrip(leftBiasRecord.getCcdStrip()));
        final BiasRecordHandler left = new BiasRecordHandler(leftBiasRecord);
        final BiasRecordHandler right = new BiasRecordHandler(rightBiasRecord);
        // The gap runs from one past the left record's AL end to one before the right record's AL
        // start; for example, left alMax 10 and right alMin 50 give the gap 11..49.
        final long holeStart = leftBiasRecord.getAlMax() + 1;
        final long holeEnd = rightBiasRecord.getAlMin() - 1;
        // Range.between orders its two bounds, so when the records touch or overlap (for example
        // holeStart 11 and holeEnd 10) the minimum and maximum are swapped rather than an error
        // being raised.
        final Range<Long> timeRange = Range.between(holeStart, holeEnd);
        // Each neighbour is evaluated at its own edge (holeStart - 1 is the left alMax and holeEnd
        // + 1 is the right alMin); element 0 is used below as the level and element 1 as its
        // error.
        final double[] biasStart = left.getInstantaneousBiasWithError(holeStart - 1, device);
        final double[] biasEnd = right.getInstantaneousBiasWithError(holeEnd + 1, device);
        final CCD_ROW ccdRow = device.getCcdRow();
        final CCD_STRIP ccdStrip = device.getCcdStrip();
        final byte binAl = leftBiasRecord.getBinningAl();
        final byte binAc = leftBiasRecord.getBinningAc();
        final long startTime = timeRange.getMinimum();
        final long endTime = timeRange.getMaximum();

        BiasRecordDt newRecordDt = new BiasRecordDtImpl();
        // Exactly equal edge levels need no slope, so a single coefficient is stored with order 0,
        // and the coefficient errors, covariance and std are taken from the left record.
        if (biasStart[0] == biasEnd[0]) {
            newRecordDt.setSplineCoeffs(new double[]
            {
                biasStart[0]
            });
            newRecordDt.setCoeffErrors(leftBiasRecord.getCoeffErrors().clone());
            newRecordDt.setSqrtCovar(ArrayCloneUtils.cloneMultiDimPrimitiveArray(leftBiasRecord.getSqrtCovar()));
            newRecordDt.setStd(leftBiasRecord.getStd());
            newRecordDt.setSplineOrder((byte) 0);
        } else {
            try {
                // The edge levels are placed at the gap bounds rather than at the neighbours' own
                // edges; with levels 1100 and 2200 at times 11 and 49, the line gives 1650 at time
                // 30.
                final RobustFit rbf = BiasInterpolationUtils.getSplineOrderOneCoefsAndKnots(
                                                                                            new double[]
                                                                                            {
                                                                                                biasStart[0],
                                                                                                biasEnd[0]
                                                                                            },
                                                                                            new double[]
                                                                                            {
                                                                                                startTime,
                                                                                                endTime
                                                                                            },
                        new double[]
                        {
                            biasStart[1],
                            biasEnd[1]
                        });
                newRecordDt.setSplineCoeffs(rbf.getFitPars().clone());
                newRecordDt.setCoeffErrors(rbf.getFitParErrs().clone());
                // Each row is newly allocated and filled element by element, so the record holds
                // its own arrays rather than the fit's rows.
                double[][] sqrtCovar = new double[rbf.getSqrtCov().length][];
                for (int i = 0; i < rbf.getSqrtCov().length; i++) {
                    sqrtCovar[i] = new double[rbf.getSqrtCov()[i].length];
                    for (int j = 0; j < sqrtCovar[i].length; j++) {
                        sqrtCovar[i][j] = rbf.getSqrtCov()[i][j];
                    }
                }
                newRecordDt.setSqrtCovar(sqrtCovar);
                // The std is the mean of the two edge errors as returned by the neighbours, taken
                // before the helper replaces any NaN or non-positive error.
                newRecordDt.setStd((biasStart[1] + biasEnd[1]) / 2);
                // The knots are the fit's x knots, which are the two gap bounds, converted from
                // double to long.
                newRecordDt.setTKnots(ArrayUtil.doubleToLongArray(rbf.getXKnots()));
                newRecordDt.setSplineOrder((byte) 1);
            } catch (final GaiaException e) {
                // A fit failure surfaces as an unchecked data exception that carries the
                // GaiaException as its cause.
                throw new CalibrationToolsInvalidDataException("Could not generate intermediate spline record", e);
            }
        }
        newRecordDt.setCcdRow(ccdRow.getCcdRowNumber());
        newRecordDt.setCcdStrip(ccdStrip.getCcdStripNumber());
        newRecordDt.setBinningAc(binAc);
        newRecordDt.setBinningAl(binAl);
        newRecordDt.setSampleNumber(leftBiasRecord.getSampleNumber());
        newRecordDt.setSampleAddress(leftBiasRecord.getSampleAddress());
        // The AL window, start time and end time are all set to the ordered gap bounds.
        newRecordDt.setAlMin(startTime);
        newRecordDt.setAlMax(endTime);
        newRecordDt.setAcMin(Float.MIN_VALUE);
        newRecordDt.setAcMax(Float.MAX_VALUE);
        newRecordDt.setIsNormalised(false);
        newRecordDt.setStartTime(startTime);
        newRecordDt.setEndTime(endTime);
        newRecordDt.setGain(leftBiasRecord.getGain());
        newRecordDt.setMeasuredTotalDetectionNoise(leftBiasRecord.getMeasuredTotalDetectionNoise());
        newRecordDt.setStatus(BiasRecordStatus.INTERPOLATED);
        return newRecordDt;
    }

    /**
     * This method is used in the generation of the filler bias records.
     */
    private static RobustFit getSplineOrderOneCoefsAndKnots(final double[] values, final double[] times, final double[] errors) throws GaiaException {
        final RobustFit rbf = new RobustFitImpl();

        // Errors that are NaN, zero or negative are replaced by 0.1, so every point passed to the
        // fit carries a positive error.
        final double[] myErrors = new double[errors.length];
        for (int i = 0; i < errors.length; i++) {
            if (Double.isNaN(errors[i]) || errors[i] <= 0.0) {
                myErrors[i] = 0.1;
            } else {
                myErrors[i] = errors[i];
            }
        }

        // Each series gets one extra point 1.0 before the first time and one 1.0 after the last,
        // repeating the end value and error; two inputs at 11 and 49 become four points at 10, 11,
        // 49 and 50.
        final List<Double> allXData = new ArrayList<Double>(times.length + 2);
        final List<Double> allYData = new ArrayList<Double>(values.length + 2);
        final List<Double> allYRmses = new ArrayList<Double>(myErrors.length + 2);

        // Extend time series on left
        allXData.add(times[0] - 1.0);
        allYData.add(values[0]);
        allYRmses.add(myErrors[0]);
        // actual data points
        for (int i = 0; i < values.length; ++i) {
            allXData.add(times[i]);
            allYData.add(values[i]);
            allYRmses.add(myErrors[i]);
        }
        // extend time series on right
        allXData.add(times[times.length - 1] + 1.0);
        allYData.add(values[(values.length - 1)]);
        allYRmses.add(myErrors[(errors.length - 1)]);

        rbf.setAllXdata(allXData);
        rbf.setAllYdata(allYData);
        rbf.setAllYrmses(allYRmses);

        // Knots sit at the input times and there is one interval more than there are times, so a
        // two-point input gives three intervals for an order-1 fit.
        rbf.setIntervals(times.length + 1);
        rbf.setOrder(1);
        rbf.setXKnots(times);
        rbf.setRmsMinimum(0.0001);
        // Runs the fit in place; the caller reads the parameters, errors, covariance and knots
        // back from the returned object.
        rbf.invoke();

        return rbf;
    }
}
