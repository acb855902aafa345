package gaia.cu5.caltools.ccd.fitter;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.dm.ChargeReleaseTemplate;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.util.ChargeReleaseTemplateServer;
import gaia.cu5.caltools.ccd.util.RICHUtil;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.hist.DoubleHistogram;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OneDCRFitter derives a 1D CR correction factor "m" from a set of
 * sequential one-device observations.
 */
public class OneDCRFitter {

  /**
   * Logger for this class.
   */
  protected final Logger logger = LoggerFactory.getLogger(OneDCRFitter.class.getCanonicalName());

  private final int ciPeriod;
  private final int ciDuration;
  private final List<RICHCalibrator> cals;
  private final double[] zeroCurveByLineNum;
  private final double[] refCurveByLineNum;
  private final Set<Short> injAnomalyColumns;

  private double m = Double.NaN;
  private double mErr = Double.NaN;

  private final float[] wByAc;
  private final float[] kByAc;

  private final int hwAcBin;


  /**
   * Public constructor. NOTE, {@code libStartObmtNs} is currently ignored, i.e. {@code ChargeReleaseTemplateServer.getChargeReleaseTemplate(Device.of(ccdRow, ccdStrip))} is used instead of
   * {@code ChargeReleaseTemplateServer.getChargeReleaseTemplate(libStartObmtNs,Device.of(ccdRow, ccdStrip))}.
   *
   * @param ciPeriod
   * @param ciDuration
   * @param ccdRow
   * @param ccdStrip
   * @param libStartObmtNs
   * @throws GaiaException
   */
  public OneDCRFitter(int ciPeriod, int ciDuration, CCD_ROW ccdRow, CCD_STRIP ccdStrip, long libStartObmtNs /* TODO ignored!!! */) throws GaiaException {
    this.ciPeriod = ciPeriod;
    this.ciDuration = ciDuration;
    cals = new ArrayList<>();
    ChargeReleaseTemplate chargeReleaseTemplate = ChargeReleaseTemplateServer.getChargeReleaseTemplate(Device.of(ccdRow, ccdStrip));
    zeroCurveByLineNum = ArrayUtil.floatToDoubleArray(chargeReleaseTemplate.getZeroCurveByLineNum());
    refCurveByLineNum = ArrayUtil.floatToDoubleArray(chargeReleaseTemplate.getRefCurveByLineNum());
    wByAc = chargeReleaseTemplate.getWByAc();
    kByAc = chargeReleaseTemplate.getKByAc();
    injAnomalyColumns = chargeReleaseTemplate.getInjAnomalyColumns();
    // AF1 windows are sampled every second AC column, so the column loops below step by 2 there
    // and by 1 on other strips.
    hwAcBin = ccdStrip.isAf1() ? 2 : 1;
  }

  /**
   * Add the given one-device, sequential observation to the set of observations to fit for CR.
   *
   * @param obs A calibrator with a set of one-device sequential observations. Note: it is the responsibility of the caller to ensure that this method is only called with one-device sequential
   *        observations.
   */
  public void addOneDObservation(RICHCalibrator obs) {
    short firstLineNum = obs.getFirstLineNum();
    // Line numbers are 1-based within the CI period, so anything outside 1..ciPeriod cannot be
    // looked up in the per-line curves and is dropped with a warning.
    if (firstLineNum < 1 || firstLineNum > ciPeriod) {
      logger.warn("Skipping unexpected firstLineNum = " + obs.getFirstLineNum() + " for transitId " + obs.getTransitId());
      return;
    }
    // Observations that fail the on-CI check are dropped without logging.
    if (!RICHUtil.checkObsOnCi(obs, ciPeriod, ciDuration)) {
      return;
    }
    cals.add(obs);
  }

  /**
   * Fit for m.
   *
   * TODO This is currently a quick, minimal implementation!!!
   *
   */
  public void fit() {

    // only pairs whose right-hand sample lies on this line number are used
    // FIXME move this to config file!!!
    final int lns_hi = 5;

    // x = difference of the reference-curve line term
    // y = observed difference minus the zero-curve line term
    // y is modelled as m*x

    ApBackgroundDeterminationMeasures.DataPointList dps = new ApBackgroundDeterminationMeasures.DataPointList();

    // With fewer than 10 calibrators the fit returns early, so m and mErr keep their previous
    // values (NaN if fit never succeeded).
    if (cals.size() < 10) {
      // not enough calibrators to fit
      logger.warn("Insufficient number of calibrators for CR fit");
      return;
    }

    for (RICHCalibrator cal : cals) {

      // A whole calibrator is skipped if any sampled column in its window is an injection-anomaly
      // column.
      if (containsInjAnomalyCol(cal)) {
        continue;
      }

      float[] debiasedSamplesAdu = cal.getDebiasedSamplesAdu();

      short firstLineNum = cal.getFirstLineNum();
      byte alSize = cal.getAlSize();
      // Index of the last AL sample; pairs are formed only between indices 0..finalLineIdx.
      int finalLineIdx = alSize - 1;

      // compute correction factors
      double[] corSums = computeCorrectionFactors(cal);
      double sumW = corSums[0];
      double sumK = corSums[1];

      for (int leftIdx = 0; leftIdx < finalLineIdx; leftIdx++) {
        int leftLineNum = RICHUtil.getWrappedLineNumber(firstLineNum, leftIdx, ciPeriod);
        // A left sample on the last line of the period is never used as the start of a pair.
        if (leftLineNum == ciPeriod) {
          continue;
        }
        for (int rightIdx = leftIdx + 1; rightIdx <= finalLineIdx; rightIdx++) {
          int rightLineNum = RICHUtil.getWrappedLineNumber(firstLineNum, rightIdx, ciPeriod);
          // Only pairs whose right sample is on line lns_hi and whose left line number is not
          // smaller are kept. Because the right index is later, a left line number at or above
          // lns_hi means the pair crosses the wrap back to line 1, e.g. with ciPeriod 20, left
          // line 18 and right line 5.
          if (rightLineNum != lns_hi || rightLineNum > leftLineNum) {
            continue;
          }

          // compute c0_expected
          double c0 = sumW * (zeroCurveByLineNum[rightLineNum] - zeroCurveByLineNum[leftLineNum]);

          // compute c_expected
          double c1 = sumK * (refCurveByLineNum[rightLineNum] - refCurveByLineNum[leftLineNum]);

          // compute c_observed
          double obs = debiasedSamplesAdu[rightIdx] - debiasedSamplesAdu[leftIdx] - c0;

          // Each data point is {x, y} with y modelled as m*x, so y/x below gives one estimate of
          // m.
          dps.add(new double[] { c1, obs });
        }
      }
    }

    // 10000 bins over [-0.5, 2.5] gives a bin width of 0.0003 in m.
    DoubleHistogram mHist = new DoubleHistogram(-0.5, +2.5, 10000);

    for (double[] dp : dps) {
      double mMeasure = dp[1] / dp[0];
      mHist.add(mMeasure);
    }

    final double robM = mHist.getMedian();
    final double robSemM = mHist.getStandardErrorOnMedian(robM, 0.02); // FIXME configure with better default? from config file???
    logger.info("robM = " + robM + " robSemM = " + robSemM);

    m = robM;
    mErr = robSemM;
    // A negative median is clamped to 0 for m, while mErr keeps the unclamped error estimate.
    m = Math.max(m, 0.0);
  }

  private boolean containsInjAnomalyCol(RICHCalibrator cal) {
    short winAcStart = cal.getWinAcStart();
    // The window spans 12 AC columns, winAcStart..winAcStart+11; with hwAcBin 2 only 6 of them are
    // checked.
    short winAcEnd = (short) (winAcStart + 11);
    for (short ac = winAcStart; ac <= winAcEnd; ac += hwAcBin) {
      if (injAnomalyColumns.contains(ac)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the fitted 1D CR correction factor m.
   */
  public double getM() {
    return m;
  }

  /**
   * @return the estimated uncertainty (the standard error) on the CR correction factor m.
   */
  public double getMErr() {
    return mErr;
  }

  private double[] computeCorrectionFactors(RICHCalibrator cal) {

    double sumW = 0.0;
    double sumK = 0.0;

    short winAcStart = cal.getWinAcStart();
    short winAcEnd = (short) (winAcStart + 11);

    // Same 12-column window and step as containsInjAnomalyCol, so both see the same columns.
    for (int ac = winAcStart; ac <= winAcEnd; ac += hwAcBin) {
      // Only columns 14..1979 contribute, so a window partly outside this range gets smaller sums
      // and one wholly outside gives sums of 0.
      if (ac >= 14 && ac <= 1979) {
        sumW += wByAc[ac];
        sumK += kByAc[ac];
      }
    }

    // Index 0 holds the summed W weights and index 1 the summed K weights.
    return new double[] {sumW, sumK};
  }
}
