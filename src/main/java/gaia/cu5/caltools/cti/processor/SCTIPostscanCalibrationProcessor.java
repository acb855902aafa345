package gaia.cu5.caltools.cti.processor;

import gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dm.SifPemObservation;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.SerialCdmParameterLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.biasnonuniformity.dm.DeviceReadConstants;
import gaia.cu5.caltools.biasnonuniformity.util.ReadoutSequenceUtils;
import gaia.cu5.caltools.ccd.util.GainTDNUtil;
import gaia.cu5.caltools.cti.cdm.util.DeviceSerialCdmParametersUtils;
import gaia.cu5.caltools.cti.fitter.SCTIPostscanFitter;
import gaia.cu5.caltools.cti.util.SerialCdmParameterLibraryValidator;
import gaia.cu5.caltools.cti.util.SifPemObservationComparatorByObmt;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.DoubleList;
import gaia.cu5.caltools.util.ListConversionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.math4.legacy.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math4.legacy.analysis.polynomials.PolynomialSplineFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to estimate the serial CDM parameters from the Post-scan Calibration
 * operating mode data.
 */
public class SCTIPostscanCalibrationProcessor {

    /** Logger */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /** Result map (inputs to calibration pipeline) */
    private final Map<Device, DeviceSerialCdmParameters> paramsByDev;

    /** Start time */
    private final long libObmtStartNs;

    private static boolean includeLowSignalConstraint = false;

    /** Threshold for which the first trailing sample correction would become applicable,
     * expressed in units of the error on the mean of the first trailing sample. */
    private static double ps2kSigmaThreshFor1stTrailSampleCorr = Double.MAX_VALUE;

    /**
     * Constructor
     *
     * @param libObmtStartNs	Start time
     */
    public SCTIPostscanCalibrationProcessor(final long libObmtStartNs) {
        this.libObmtStartNs = libObmtStartNs;
        this.paramsByDev = new HashMap<Device, DeviceSerialCdmParameters>();    

        // These static fields are overwritten by every construction, so all instances share the
        // settings from the most recently built processor.
        includeLowSignalConstraint = PropertyLoader.
                getPropertyAsBoolean(this.getClass().getName() + ".includeLowSignalConstraint");
        ps2kSigmaThreshFor1stTrailSampleCorr = PropertyLoader.
                getPropertyAsDouble(this.getClass().getName() + ".ps2kSigmaThreshFor1stTrailSampleCorr");
    }

    /**
     * Process a single device
     *
     * @param ccdRow	CCD row
     * @param ccdStrip	CCD Strip
     * @param spos	All six associated SifPemObservations
     * @throws GaiaException 	if expected data is missing
     */
    public void processDevice(final CCD_ROW ccdRow, final CCD_STRIP ccdStrip,
                              final List<SifPemObservation> spos) throws GaiaException {
        // Six observations are required: one GATE1 for bias and five for trail data sets. The mean
        // and weight arrays are sized on that assumption.
        if(spos.size() != 6) {
            throw new GaiaException("Expected 6 SifPemObservations for " +
                ccdRow + " " + ccdStrip.getLeftName() + " but found " + spos.size());
        }

        // sort
        Collections.sort(spos, new SifPemObservationComparatorByObmt());

        // read binning
        byte binAc = spos.get(0).getAcBinning()[0][2];

        // get device
        Device device = Device.of(ccdRow, ccdStrip);

        // Count the number of image section samples from the AC coordinates.
        short[] acCoords = spos.get(0).getAcCoordinates()[0];
        int numSamples = acCoords.length;
        int imageSectionSamples = 0;
        // The first two samples are excluded from the count. Samples starting at AC coordinate
        // 1979 or lower count as image section, matching the threshold used in getReadoutSequence.
        for (int i = 2; i < acCoords.length; i++) { // skip first 2 samples
            if (acCoords[i] <= 1979)
                imageSectionSamples++;
        }

        final double gain = GaiaFactory.getCdbDataManager()
                .getFpaGain(ccdRow, ccdStrip, libObmtStartNs);
        final double tdnElectron = GainTDNUtil.getCalToolsTDN(ccdRow, ccdStrip, libObmtStartNs);
        
        // Five gated observations remain after GATE1 is skipped. Two more rows are reserved for
        // the shifted-line constraints filled below.
        int numberOfTrailDataSets = 5;
        if (includeLowSignalConstraint) {
            numberOfTrailDataSets += 2;
        }

        // create arrays
        double mean[][] = new double[numberOfTrailDataSets][numSamples];
        double weight[][] = new double[numberOfTrailDataSets][numSamples];

        // estimate bias for each sample
        final double biasAduBySample[] = estimateAcBiasNuVector(spos);

        // loop over trail data sets
        SifPemObservation spoWithHighestCi = null;
        int idx = 0;
        for (SifPemObservation spo : spos) {
           	CCD_GATE gate = CCD_GATE.get(spo.getGateCommand()[0]);
        	if ( gate == CCD_GATE.GATE1 ) {
        		// skip this
        		continue;
        	}

        	final double data[][] =
                     estimateSignalAndWeight(
                  		   spo, gain, biasAduBySample, tdnElectron, device, 0);

            // idx only counts non-GATE1 observations. Six inputs with one GATE1 fill exactly the
            // five base rows. More than one GATE1 leaves rows zero-filled, and none would overflow
            // the array.
            mean[idx] = data[0];
            weight[idx] = data[1];

            // keep the observation whose signal increases over the previous one
            if (idx > 0) {
                // Compares sample index 2 with the previous gated set. The last observation whose
                // value rose over its predecessor is kept, so with monotonic injection levels this
                // is the final one.
                if (mean[idx][2] > mean[idx - 1][2]) {
                    spoWithHighestCi = spo;
                }
            } else {
                // The first non-GATE1 observation is the initial candidate, so spoWithHighestCi is
                // never null here if any gated observation exists.
                spoWithHighestCi = spo;
            }

            idx++;
        }
        
        if (includeLowSignalConstraint) {
            // Runs exactly twice, with offsets 1 and 101, adding the two extra trail data sets
            // counted when the constraint is enabled.
            for (int tdiOffset = 1; tdiOffset <= 101; tdiOffset+=100) {
                final double data[][] =
                              estimateSignalAndWeight(
                          		   spoWithHighestCi, gain, biasAduBySample, tdnElectron, 
                          		   device, tdiOffset);

                mean[idx] = data[0];
                weight[idx] = data[1];
                idx++;
            }
        }

        // logging
        for (double[] v : mean) {
            logger.info("MeanLineElectron = " + Arrays.toString(v));
        }
        for (double[] v : weight) {
            logger.info("Weights = " + Arrays.toString(v));
        }
        logger.info("AC positions = " + Arrays.toString(spos.get(0).getAcCoordinates()[0]));
        logger.info("AC binnings = " + Arrays.toString(spos.get(0).getAcBinning()[0]));
        
        // Find readout sequence for AC samples
        List<Integer> readoutSequence = getReadoutSequence(spos.get(0));

        // run fit
        SCTIPostscanFitter fitter = new SCTIPostscanFitter();
        fitter.setData(mean, weight, readoutSequence, imageSectionSamples, device, binAc);
        fitter.fit();

        // keep results
        DeviceSerialCdmParameters params = fitter.getDeviceSerialCdmParameters();
        this.paramsByDev.put(device, params);

        // logging
        List<String> strings = DeviceSerialCdmParametersUtils.toString(params);
        for (String string : strings) {
            logger.info(string);
        }
    }

    /**
     * Estimate signal and weight from SifPemObservation
     *
     * @param spo	SifPemObservation
     * @param gain        FPA gain [e- / ADU]
     * @param biasAduBySample  clocked offset [ADU]
     * @param tdnElectron TDN in electrons
     * @param device      CCD row and CCD strip
     * @param parallelCrTrailOffset  (0=use the TDI line at phase 10; >0 means that line
     *                               shifted by 244 + this offset TDI lines)
     *
     * @return array of first filled with signal means and second filled with weights
     *
     * @throws GaiaException if SifPemObservation contains no charge injection data
     */
    private double[][] estimateSignalAndWeight(final SifPemObservation spo,
                                               final double gain,
                                               final double biasAduBySample[],
                                               final double tdnElectron, final Device device, 
                                               final int parallelCrTrailOffset) throws GaiaException {

        // collect, for each AC sample, the signals of the selected TDI line
        // of each injection period
        int firstCiDataIndex = getFirstCiDataIndex(spo);
        int data[][] = spo.getRawPemData();
        DoubleList dataByAc[] = new DoubleList[spo.getNAcSamples()];
        for (int i = 0; i < dataByAc.length; i++) {
            dataByAc[i] = new DoubleList();
        }

        // create output array
        double out[][] = new double[2][spo.getNAcSamples()];

        // interpolate serial bias as function of TDI line
        PolynomialSplineFunction biasFunction = getAlInterpolatingBiasFunction(spo);

        for (int i = 0; i < data.length; i++) {
            final int phase = getPhase(firstCiDataIndex, i);

            if (!getSpoLineContainsChargeInjection(phase)) {
                continue;
            }

            // phases of TDI lines can vary depending on first charge injection
            //   -- always use phase 10
            int fprTdiMargin = 2; // allow for small clocking errors
            // The margin check is redundant with the phase 10 test below, but it still skips lines
            // at phases 0 and 1.
            if (phase < fprTdiMargin)
                continue;
            if (phase != 10)
                continue;

            // get interpolated bias
            double[] knots = biasFunction.getKnots();
            // The line index is clamped to the spline knot range, because the interpolating
            // function cannot be evaluated outside its knots.
            double tdiLineIndex = Math.max(i, knots[0]);
            tdiLineIndex = Math.min(tdiLineIndex, knots[knots.length - 1]);
            double interpolatedBiasAdu = biasFunction.value(tdiLineIndex);

            // shift to a later TDI line if requested, wrapping back one period at the end
            int tdiOffset = 0;
            if (parallelCrTrailOffset > 0) {
            	// Selects a line 244 + offset TDI lines after phase 10. With offsets 1 and 101
            	// from processDevice, that is 245 or 345 lines later.
            	tdiOffset = 244 + parallelCrTrailOffset;
            	if (i + tdiOffset > (data.length-1)) {
            		// Past the end of the data the offset wraps back one full 455-line period, so
            		// the same phase in the previous period is read. If i is too small this index
            		// can go negative.
            		tdiOffset -= 455;
            	}
            }
            int tdiLine[] = data[i + tdiOffset];

            // correct each sample for clocked offset
            for (int j = 0; j < tdiLine.length; j++) {
                final double obsElectron
                        = (tdiLine[j] - interpolatedBiasAdu - biasAduBySample[j])
                        / gain;
                dataByAc[j].add( obsElectron );
            }

        }


        // get clipped statistics and compute weight
        final double nSigma = 3;
        for (int j = 0; j < dataByAc.length; j++) {

            // convert to array
            double arr[] = ListConversionUtils.toDoubleArray(dataByAc[j]);

            // measure statistics
            GMaskImpl mask = new GMaskImpl(arr.length);
            double meanAndRms[] = CtSimpleStatistics.getIterativeClippedMeanAndRms(arr, nSigma, mask);

            // calculate error on mean
            final double var = Math.max(tdnElectron * tdnElectron,
                    meanAndRms[1] * meanAndRms[1]);
            // The variance floor is the TDN squared, so the error never drops below TDN / sqrt(n).
            // mask.valid() is the number of unclipped values. Zero valid values gives an infinite
            // error and a zero weight.
            final double errorOnMean = Math.sqrt( var / mask.valid() );

            // calculate weight
            double weight = 1 / errorOnMean;

            // save to output
            out[0][j] = meanAndRms[0];
            out[1][j] = weight;
        }

        // apply first trailing sample correction, if applicable
        double tol = ps2kSigmaThreshFor1stTrailSampleCorr / out[1][1];
        // Correction applies only when the first trailing sample mean exceeds the property
        // threshold times its error on the mean (tol = threshold / weight = threshold *
        // errorOnMean), and only when sample 14 is larger. With the default Double.MAX_VALUE the
        // condition is never met unless the property sets a finite value.
        if ( (out[0][1] > tol) && (out[0][14] > out[0][1]) ) {
            out[0][14] -= out[0][1]; // correct signal at first trail
            double s1 = 1.0 / out[1][1]; // 1st trail rms
            double s2 = 1.0 / out[1][14]; // corrected central CR rms
            // Errors add in quadrature after the subtraction. For example, errors 0.5 and 1.2 give
            // 1/sqrt(0.25 + 1.44), a weight of about 0.77.
            out[1][14] = 1.0 / Math.sqrt(s1*s1 + s2*s2);
        }

        return out;
    }

    /**
     * Estimate bias for each sample from the GATE1 observation.
     *
     * @param spos   SifPemObservations
     * @return bias in ADU for each AC sample, subtracting the offset from last AC
     * sample
     * @throws GaiaException if no bias samples found
     */
    private double[] estimateAcBiasNuVector(final List<SifPemObservation> spos)
            throws GaiaException {

        final double nSigma = 3;

        for (SifPemObservation spo : spos) {
        	CCD_GATE gate = CCD_GATE.get(spo.getGateCommand()[0]);
        	if (gate != CCD_GATE.GATE1) {
        		continue;
        	}

        	// save to 2D array
        	int data[][] = spo.getRawPemData();
        	// Transposed to [AC][AL] so that each AC sample's column can be clipped independently.
        	double dataByAc[][] = new double[spo.getNAcSamples()][spo.getNAlSamples()];
        	for (int j = 0; j < spo.getNAlSamples(); j++) {
        		for (int i = 0; i < spo.getNAcSamples(); i++) {
        			dataByAc[i][j] = data[j][i];
        		}
        	}

        	// Get clocked offset in each AC sample
        	double biasByAc[] = new double[spo.getNAcSamples()];
        	for (int i = 0; i < spo.getNAcSamples(); i++) {
        		// use clipped mean to reduce effect of outliers
        		GMask mask = new GMaskImpl(dataByAc[i].length);
        		biasByAc[i] =
        				CtSimpleStatistics.getIterativeClippedMean(dataByAc[i],
        						nSigma, mask);
        	}

        	// subtract offset for last sample
        	for (int i = 0; i < spo.getNAcSamples(); i++) {
        		// Each sample is made relative to the last AC sample. The last sample's own value
        		// is subtracted last, so it becomes zero only after all the others use the
        		// original value.
        		biasByAc[i] -= biasByAc[spo.getNAcSamples() - 1];
        	}

        	return biasByAc;
        }

        // Reached only when no GATE1 observation is present. Only the first GATE1 observation is
        // used.
        throw new GaiaException("No GATE1 SifPemObservation found for bias determination");
    }

    /**
     * Interpolate bias values measured in the last AC sample of each block of
     * non-injection lines of the SifPemObservation.
     * Uses a cubic spline function.
     *
     * @param spo         SifPemObservation
     * @return bias as a function of TDI line number
     * @throws GaiaException if no injection found
     */
    private PolynomialSplineFunction getAlInterpolatingBiasFunction(final SifPemObservation spo)
            throws GaiaException {

        // create Bias interpolator, with knots corresponding to mid points where samples were taken
        SplineInterpolator splineInterpolator = new SplineInterpolator();
        DoubleList xList = new DoubleList();
        DoubleList yList = new DoubleList();

        // loop over all prescans
        int firstCiDataIndex = getFirstCiDataIndex(spo);
        int data[][] = spo.getRawPemData();
        boolean newBlock = true;
        double startIndex = 0;
        double endIndex = 0;
        DoubleList prescanSamples = new DoubleList();

        for (int i = 0; i < data.length; i++) {
            final int phase = getPhase(firstCiDataIndex, i);

            if (!getSpoLineContainsChargeInjection(phase)) {

                // 'serial overscan' samples -- start a new block
                if (newBlock) {
                    // A block is a run of consecutive non-injection lines. The bias is taken from
                    // the last AC sample of each line.
                    startIndex = i;
                    newBlock = false;
                    prescanSamples = new DoubleList();
                }

                // accumulate 'serial overscan' samples in list
                prescanSamples.add(Double.valueOf(data[i][data[i].length - 1]));

            } else {

                // charge injection samples --  end the current block
                if (!newBlock) {

                    // get midpoint of block
                    endIndex = i - 1;
                    // The knot sits at the block midpoint. For example, lines 255 to 454 give x =
                    // 354.5.
                    xList.add((startIndex + endIndex) / 2.0);

                    // get clipped mean of bias
                    double values[] = ListConversionUtils.toDoubleArray(prescanSamples);
                    final double nSigma = 3;
                    GMaskImpl mask = new GMaskImpl(values.length);
                    final double meanBias
                            = CtSimpleStatistics.getIterativeClippedMean(values, nSigma, mask);
                    yList.add(meanBias);

                    // A trailing block that is not followed by injection is never closed, so its
                    // samples add no knot. The spline needs enough knots or interpolate throws.
                    newBlock = true;
                }
            }
        }

        // create and return interpolating function
        return splineInterpolator.interpolate(ListConversionUtils.toDoubleArray(xList),
                ListConversionUtils.toDoubleArray(yList));
    }

    /**
     * Create serial CDM library from results of fitting
     *
     * @return library
     * @throws GaiaException if the library cannot be created or validated
     */
    public SerialCdmParameterLibrary getLibrary() throws GaiaException {

        // overwrite: copy AF1 parameters to SM1, SM2
        this.patchSM();

        // put all device parameters in an array
        DeviceSerialCdmParameters[] arr = new DeviceSerialCdmParameters[this.paramsByDev.size()];
        this.paramsByDev.values().toArray(arr);

        // create a library object
        SerialCdmParameterLibrary lib = new SerialCdmParameterLibraryImpl();
        // A placeholder so the validator sees a fully populated library. It is replaced two calls
        // later.
        lib.setAutoQualificationStatus(ODCQualificationStatus.UNDEFINED); // it will be set later, below
        lib.setDeviceParameters(arr);
        lib.setLibraryStatus(ODCLibraryStatus.FITTED);
        lib.setObmtStartTime(this.libObmtStartNs);

        // Auto qual
        final SerialCdmParameterLibraryValidator validator
                = new SerialCdmParameterLibraryValidator( lib );
        lib.setAutoQualificationStatus( validator.getAutoStatus() );

        // return the library
        return lib;
    }

    /**
     * Set the SM1 and SM2 results from the AF1 results
     */
    private void patchSM() {

        // Generate SM1 & SM2 from the already fitted AF1 values, by copying
        // the fields apart from the CCD strip which changes.
        Map<Device, DeviceSerialCdmParameters> smParams = new EnumMap<>(Device.class);

        Iterator<DeviceSerialCdmParameters> it = this.paramsByDev.values().iterator();
        while (it.hasNext()) {
            final DeviceSerialCdmParameters param = it.next();

            // Only AF1 results are cloned. Any fitted SM entries for the same rows are replaced,
            // since the map is keyed by Device.
            if (param.getCcdStrip() == CCD_STRIP.AF1.getCcdStripNumber()) {

                // create SM1 parameter
                final DeviceSerialCdmParameters sm1Param = new DeviceSerialCdmParametersImpl();
                sm1Param.setCcdRow(param.getCcdRow());
                sm1Param.setCcdStrip(CCD_STRIP.SM1.getCcdStripNumber());
                // The same CDM parameter object is shared by reference with the AF1 entry, not
                // copied here.
                sm1Param.setCdmParameters(param.getCdmParameters());
                sm1Param.setChargeVolumeCoeff(param.getChargeVolumeCoeff());
                sm1Param.setChargeVolumeCoeffError(param.getChargeVolumeCoeffError());
                sm1Param.setRetrapping(param.getRetrapping());
                smParams.put(Device.of(CCD_ROW.getCcdRow(param.getCcdRow()),CCD_STRIP.SM1), sm1Param);

                // create SM2 parameter
                final DeviceSerialCdmParameters sm2Param = new DeviceSerialCdmParametersImpl();
                sm2Param.setCcdRow(param.getCcdRow());
                sm2Param.setCcdStrip(CCD_STRIP.SM2.getCcdStripNumber());
                sm2Param.setCdmParameters(param.getCdmParameters());
                sm2Param.setChargeVolumeCoeff(param.getChargeVolumeCoeff());
                sm2Param.setChargeVolumeCoeffError(param.getChargeVolumeCoeffError());
                sm2Param.setRetrapping(param.getRetrapping());
                smParams.put(Device.of(CCD_ROW.getCcdRow(param.getCcdRow()),CCD_STRIP.SM2), sm2Param);
            }
        }

        // Add SM parameters to the parameter map of the calibrator
        for (final Entry<Device, DeviceSerialCdmParameters> smEntry : smParams
                .entrySet()) {
            // Added after iteration so the map being iterated is not modified during the loop.
            this.paramsByDev.put(smEntry.getKey(), smEntry.getValue());
        }
    }

    /**
     * @param phase input
     * @return true if charge injection present at this phase
     */
    private static boolean getSpoLineContainsChargeInjection(int phase) {
        // number of TDI lines per period affected by charge injection
        final int ciDuration = 255;
        // Phases 0 to 254 are injection lines and 255 to 454 are non-injection lines in each
        // 455-line period.
        return phase < ciDuration;
    }

    /**
     * @param spo input
     * @return index of first charge injection data in a SifPem observation
     * @throws GaiaException if no injection found
     */
    private static int getFirstCiDataIndex(SifPemObservation spo) throws GaiaException {

        // Return index of the first line affected by charge injection
        boolean ciActive[] = spo.getChargeInjectionCommand();
        int firstCiIndex = Integer.MIN_VALUE;
        // If the data starts mid-injection, that first partial injection is skipped until it ends.
        // Only a rising edge counts.
        boolean midCi = ciActive[0];

        // loop over booleans
        for (int i = 0; i < ciActive.length; i++) {

            // use transition from 'end' to 'start' to signal detection of first edge
            if (midCi && !ciActive[i]) {
                midCi = false;
            }
            if (!midCi && ciActive[i]) {
                firstCiIndex = i;
                break;
            }
        }
        if (firstCiIndex == Integer.MIN_VALUE) {
            throw new GaiaException("No injection found in SifPemObservation");
        }

        // correct for the delay between the charge injection command and the data
        final int lineDelay = 49;
        // The data lags the command by 49 lines, so the result can be negative. getPhase allows
        // for this.
        return firstCiIndex - lineDelay;
    }

    /**
     * @param firstCiDataIndex from getFirstCiDataIndex
     * @param tdiLine from data
     * @return returns phase number (0-454)
     */
    private static int getPhase(int firstCiDataIndex, int tdiLine) {

        // return phase, an int between 0-454
        final int period = 455;
        int val = tdiLine - firstCiDataIndex;
        if (val < 0) {
            // Adding one period handles negative differences down to -455. Lower values stay
            // negative after %, because Java's remainder keeps the sign.
            val += period;
        }
        return val % period;
    }

    /**
     * Find the order of AC samples in the SifPemObservation
     * 
     * @param spo A sif_pem observation
     * @return The readout sequence of AC samples
     * @throws GaiaException if the CCD strip is neither AF nor XP
     */
    private static List<Integer> getReadoutSequence(final SifPemObservation spo) throws GaiaException {
        
        // Transform the AC sifs to the readout format
        CCD_ROW ccdRow = CCD_ROW.getCcdRow(spo.getCcdRow());
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(spo.getSifContentDataTypeIndex());
        DeviceReadConstants devConstants = new DeviceReadConstants(ccdRow, ccdStrip);
        
        // Find out if it is an AF or XP
        if (!ccdStrip.isAf() && !ccdStrip.isXp()) {
            // The readout sequence is only defined for AF and XP strips. SM data is handled
            // instead by copying AF1 results in patchSM.
            throw new GaiaException(ccdStrip + " is not supported.");
        }
        
        short[] acCoords = spo.getAcCoordinates()[0];
        byte[] acBinnings = spo.getAcBinning()[0];
        
        // Form command list based on imaging area
        List<Command> commands = new ArrayList<Command>(); 
        for (int sampleIdx = 0; sampleIdx < acBinnings.length; sampleIdx++) {
            short sampleAcStart = acCoords[sampleIdx];
            byte sampleAcBinning = acBinnings[sampleIdx];
            
            // Create command for samples starting in the image area
            if (sampleAcStart <= 1979) {
                Command com = new Command();
                com.setSampleAcStart(sampleAcStart);
                com.setSampleAcBinning(sampleAcBinning);
                commands.add(com);
            }
        }     
        
        // Pass the input parameters to required arguments for calling getReadoutSequence
        return ReadoutSequenceUtils.getReadoutSequence(commands, devConstants);
    }
}
