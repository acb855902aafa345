/*
 * Copies optical-correction records between several data-model types, evaluates their
 * per-component trispline amplitudes at an observation's coordinates, derives wavenumber-slope
 * (H01) corrections and achromatic shifts from the derivative-mean components, and refits a
 * Householder solution with one dimension reduced to zeroth order. Each evaluation reads dimension
 * names and ranges from the first ComponentAmplitudeSolution and looks up where each named
 * dimension sits. It normalises each coordinate linearly into that range and writes it into a
 * three-element array in the stored dimension order before calling Trispline.getModelValue.
 * CalibrationUnit.is2D() decides the third dimension: the TDI line for 2D units, or the source AC
 * location otherwise. The only shared state is static: the AC grid, the two wavenumber sample
 * points, the two component indices read from properties at class load, and the comparator.
 */
package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.ComponentAmplitudeSolutionImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.H01Correction;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.H01CorrectionImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.OpticalCorrectionsImpl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.OpticalCorrectionsLibSnapshot;
import gaia.cu5.caltools.elsf.dmimpl.OpticalCorrectionsLibSnapshotImpl;
import gaia.cu5.caltools.numeric.interpolation.Trispline;
import gaia.cu5.caltools.util.FloatPacker;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;
import gaia.cu5.du10.empiricallsfv2.householder.dmimpl.OpticalCorrectionsHHImpl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for OpticalCorrections.
 */
public final class OptCorUtil {

	/** The logger. */
	protected static Logger logger = LoggerFactory.getLogger(OptCorUtil.class);


	/** 1966 AC bins from 14 to 1979 */
	static final float[] ACS_H01CORRECTION= new float[1966];
	static {
		// Fills the grid with consecutive integers, so each entry equals its index plus 14: index
		// 0 holds 14 and index 1965 holds 14 + 1965 = 1979. The same array instance is passed as
		// mu to every H01Correction built below.
		ACS_H01CORRECTION[0]=14;
		for(int muIdx=1; muIdx<ACS_H01CORRECTION.length; muIdx++) {
			ACS_H01CORRECTION[muIdx]=ACS_H01CORRECTION[muIdx-1]+1;
		}
	}
	/**
	 * The two wavenumbers at which the derivative components are sampled for the H01 correction;
	 * their difference, 0.00172 - 0.00124 = 0.00048, is the divisor of every finite difference in
	 * the H01 methods.
	 */
	static final double NUEFF_MIN_H01CORRECTION = 0.00124;
	static final double NUEFF_MAX_H01CORRECTION = 0.00172;


	/** The index of the deriv mean AL basis component in the set of basis components used for
     *  defining the derivative mean LSF. */
    private static final short DERIV_MEAN_AL_BASIS_COMPONENT_INDEX = PropertyLoader
            .getPropertyAsShort("gaia.cu5.caltools.elsf.derivMeanAlBasisComponentIndex");

    /** The index of the deriv mean AC basis component in the set of basis components used for
     *  defining the derivative mean LSF. */
    private static final short DERIV_MEAN_AC_BASIS_COMPONENT_INDEX = PropertyLoader
            .getPropertyAsShort("gaia.cu5.caltools.elsf.derivMeanAcBasisComponentIndex");


    /** Constructor */
    private OptCorUtil(){
    	// utility class
    }

	/**
	 * Linear scan that returns the first element whose derived calibration unit equals calUnit, so
	 * duplicates resolve to the earliest in list order; an empty list or no match gives null.
	 */
	public static <T extends OpticalCorrections> T findOpticalCorrections(List<T> optCors,CalibrationUnit calUnit) {
		for(T optCor:optCors) {
			if(CalibrationUnitUtil.getCalibrationUnit(optCor).equals(calUnit)){ return optCor;}
		}
		return null;
	}

	/**
	 * Copies every field of the partial solution into a new running solution. The Householder info
	 * goes through ELSFUtil.cloneHouseholderSolution, while every other field, including the
	 * component amplitude array and time range, is handed over as returned by the getters.
	 */
	public static OpticalCorrectionsHH convertPartialToRunning(OpticalCorrectionsHHPartial partialSolution) {
		OpticalCorrectionsHH runningSolution = new OpticalCorrectionsHHImpl();
		runningSolution.setAutoRecordStatus(partialSolution.getAutoRecordStatus());
		runningSolution.setBasisComponentSetId(partialSolution.getBasisComponentSetId());
		runningSolution.setCcdRow(partialSolution.getCcdRow());
		runningSolution.setCcdStrip(partialSolution.getCcdStrip());
		runningSolution.setChisq(partialSolution.getChisq());
		runningSolution.setComponentAmplitudeSolutions(partialSolution.getComponentAmplitudeSolutions());
		runningSolution.setDataTimeRange(partialSolution.getDataTimeRange());
		runningSolution.setDof(partialSolution.getDof());
		runningSolution.setEndTime(partialSolution.getEndTime());
		runningSolution.setFov(partialSolution.getFov());
		runningSolution.setGate(partialSolution.getGate());
		runningSolution.setHouseholderInfo(ELSFUtil.cloneHouseholderSolution(partialSolution.getHouseholderInfo()));
		runningSolution.setMeanLsfId(partialSolution.getMeanLsfId());
		runningSolution.setNumDataPoints(partialSolution.getNumDataPoints());
		runningSolution.setSolutionId(partialSolution.getSolutionId());
		runningSolution.setStartTime(partialSolution.getStartTime());
		runningSolution.setStatus(partialSolution.getStatus());
		runningSolution.setWinClass(partialSolution.getWinClass());
		return runningSolution;
	}

	/**
	 * Builds an empty shell that keeps only the identity fields (basis set, CCD row and strip,
	 * FoV, gate, mean LSF id, window class) and puts sentinels in every solution field;
	 * eliminateDependence starts from this and overwrites the solution fields.
	 */
	public static OpticalCorrectionsHH getBaseOpticalCorrectionsHH(OpticalCorrections optCor) {
		OpticalCorrectionsHH optCorHH = new OpticalCorrectionsHHImpl();
		optCorHH.setBasisComponentSetId(optCor.getBasisComponentSetId());
		optCorHH.setCcdRow(optCor.getCcdRow());
		optCorHH.setCcdStrip(optCor.getCcdStrip());
		optCorHH.setFov(optCor.getFov());
		optCorHH.setGate(optCor.getGate());
		optCorHH.setMeanLsfId(optCor.getMeanLsfId());
		optCorHH.setWinClass(optCor.getWinClass());
		// the solution fields are reset to unset values
		optCorHH.setChisq(Double.NaN);
		optCorHH.setComponentAmplitudeSolutions(null);
		optCorHH.setDataTimeRange(null);
		optCorHH.setDof(Integer.MIN_VALUE);
		optCorHH.setEndTime(Long.MIN_VALUE);
		optCorHH.setHouseholderInfo(null);
		// This sentinel is Integer.MIN_VALUE widened to long, not Long.MIN_VALUE as used for the
		// solution id and end time.
		optCorHH.setNumDataPoints(-2147483648L);
		optCorHH.setAutoRecordStatus((byte) -128);
		optCorHH.setSolutionId(Long.MIN_VALUE);
		// Start time is set to the largest long and end time to the smallest, so an unfilled
		// record has its start after its end.
		optCorHH.setStartTime(Long.MAX_VALUE);
		optCorHH.setStatus(null);
		return optCorHH;
	}

	/**
	 * Transfers every field of the base record into the IDU data-model implementation, passing
	 * each getter's value straight to the matching setter.
	 */
	public static gaia.cu1.mdb.cu3.idu.empiricallsf.dm.OpticalCorrections getIduOpticalCorrections(
			OpticalCorrections baseOptCor) {
		gaia.cu1.mdb.cu3.idu.empiricallsf.dm.OpticalCorrections iduOptCor=null;
		iduOptCor = new OpticalCorrectionsImpl();
		iduOptCor.setAutoRecordStatus(baseOptCor.getAutoRecordStatus());
		iduOptCor.setBasisComponentSetId(baseOptCor.getBasisComponentSetId());
		iduOptCor.setCcdRow(baseOptCor.getCcdRow());
		iduOptCor.setCcdStrip(baseOptCor.getCcdStrip());
		iduOptCor.setChisq(baseOptCor.getChisq());
		iduOptCor.setComponentAmplitudeSolutions(baseOptCor.getComponentAmplitudeSolutions());
		iduOptCor.setDataTimeRange(baseOptCor.getDataTimeRange());
		iduOptCor.setDof(baseOptCor.getDof());
		iduOptCor.setEndTime(baseOptCor.getEndTime());
		iduOptCor.setFov(baseOptCor.getFov());
		iduOptCor.setGate(baseOptCor.getGate());
		iduOptCor.setMeanLsfId(baseOptCor.getMeanLsfId());
		iduOptCor.setNumDataPoints(baseOptCor.getNumDataPoints());
		iduOptCor.setSolutionId(baseOptCor.getSolutionId());
		iduOptCor.setStartTime(baseOptCor.getStartTime());
		iduOptCor.setStatus(baseOptCor.getStatus());
		iduOptCor.setWinClass(baseOptCor.getWinClass());
		return iduOptCor;
	}

	/**
	 * Transfers every field of the base record into a library-snapshot implementation, field for
	 * field as in the IDU conversion above.
	 */
	public static OpticalCorrectionsLibSnapshot getOpticalCorrectionsLibSnapshot(
			OpticalCorrections baseOptCor) {
		OpticalCorrectionsLibSnapshot optCorLs = new OpticalCorrectionsLibSnapshotImpl();
		optCorLs.setAutoRecordStatus(baseOptCor.getAutoRecordStatus());
		optCorLs.setBasisComponentSetId(baseOptCor.getBasisComponentSetId());
		optCorLs.setCcdRow(baseOptCor.getCcdRow());
		optCorLs.setCcdStrip(baseOptCor.getCcdStrip());
		optCorLs.setChisq(baseOptCor.getChisq());
		optCorLs.setComponentAmplitudeSolutions(baseOptCor.getComponentAmplitudeSolutions());
		optCorLs.setDataTimeRange(baseOptCor.getDataTimeRange());
		optCorLs.setDof(baseOptCor.getDof());
		optCorLs.setEndTime(baseOptCor.getEndTime());
		optCorLs.setFov(baseOptCor.getFov());
		optCorLs.setGate(baseOptCor.getGate());
		optCorLs.setMeanLsfId(baseOptCor.getMeanLsfId());
		optCorLs.setNumDataPoints(baseOptCor.getNumDataPoints());
		optCorLs.setSolutionId(baseOptCor.getSolutionId());
		optCorLs.setStartTime(baseOptCor.getStartTime());
		optCorLs.setStatus(baseOptCor.getStatus());
		optCorLs.setWinClass(baseOptCor.getWinClass());
		return optCorLs;
	}

	/** Helper method to create a copy of an OpticalCorrections DM object
	 *
	 * @param optCorIn - OpticalCorrections DM
	 * @param setErrorsToNull - boolean for whether CoeffErrors are copied or not
	 * @return the deep-copied OpticalCorrections DM
	 */
	public static OpticalCorrections deepCopy(OpticalCorrections optCorIn, boolean setErrorsToNull) {

		// Null in gives null out, with no other work done.
		if (optCorIn==null){return null;}

		OpticalCorrections optCorOut = new gaia.cu1.mdb.cu3.empiricallsf.dmimpl.OpticalCorrectionsImpl();

		optCorOut.setAutoRecordStatus(optCorIn.getAutoRecordStatus());

		optCorOut.setBasisComponentSetId(optCorIn.getBasisComponentSetId());
		optCorOut.setCcdRow(optCorIn.getCcdRow());
		optCorOut.setCcdStrip(optCorIn.getCcdStrip());
		optCorOut.setChisq(optCorIn.getChisq());
		// The time range goes into a new BasicObmtIntervalImpl built from the input's range rather
		// than being shared by reference.
		optCorOut.setDataTimeRange(new BasicObmtIntervalImpl(optCorIn.getDataTimeRange()));
		optCorOut.setDof(optCorIn.getDof());
		optCorOut.setEndTime(optCorIn.getEndTime());
		optCorOut.setFov(optCorIn.getFov());
		optCorOut.setGate(optCorIn.getGate());
		optCorOut.setMeanLsfId(optCorIn.getMeanLsfId());
		optCorOut.setNumDataPoints(optCorIn.getNumDataPoints());
		optCorOut.setSolutionId(optCorIn.getSolutionId());
		optCorOut.setStartTime(optCorIn.getStartTime());
		optCorOut.setStatus(optCorIn.getStatus());
		optCorOut.setWinClass(optCorIn.getWinClass());

		// do component solutions
		ComponentAmplitudeSolution[] casIn = optCorIn.getComponentAmplitudeSolutions();
		// The input must carry a non-null component array; its length fixes the output array's
		// length.
		ComponentAmplitudeSolution[] casOut = new ComponentAmplitudeSolution[casIn.length];

		for (int i = 0; i < casIn.length; i++) {
			// Each element is copied by ComponentAmplitudeSolutionUtil.deepCopy with the error
			// flag passed on, keeping index i of the output paired with index i of the input.
			casOut[i] = ComponentAmplitudeSolutionUtil.deepCopy(casIn[i],setErrorsToNull);
		}

		optCorOut.setComponentAmplitudeSolutions(casOut);

		return optCorOut;
	}


	/**
	 * Returns an error-free deep copy reduced to the derivative-mean components: slot 0 holds the
	 * AL one, and for 2D units slot 1 holds the AC one. A slot stays null when no component
	 * carries that id.
	 */
	public static OpticalCorrections extractH0Function(OpticalCorrections optCorIn) {
		CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCorIn);
		int nFuncs=1;
		// 2D units need a second slot for the AC derivative-mean component.
		if(calUnit.is2D()) {nFuncs=2;}
		OpticalCorrections optCorOut = OptCorUtil.deepCopy(optCorIn,true);

		// do component solutions
		ComponentAmplitudeSolution[] casIn = optCorOut.getComponentAmplitudeSolutions();
		ComponentAmplitudeSolution[] casOut = new ComponentAmplitudeSolution[nFuncs];

		// Every component is checked, so when several share an id the last one found fills the
		// slot.
		for (ComponentAmplitudeSolution cas : casIn) {
			if(cas.getComponentId()==DERIV_MEAN_AL_BASIS_COMPONENT_INDEX) {casOut[0]=cas;}
			if(calUnit.is2D()) {
				if(cas.getComponentId()==DERIV_MEAN_AC_BASIS_COMPONENT_INDEX) {casOut[1]=cas;}
			}
		}
		optCorOut.setComponentAmplitudeSolutions(casOut);
		return optCorOut;
	}

	/**
	 * @param optCor
	 * @return H01Correction object from input optical corrections
	 */
	public static List<H01Correction> getH01Correction(
			OpticalCorrections optCor) {

		// Returns two records, AL first and then AC, for a 2D unit, and a single AL record
		// otherwise.
		CalibrationUnit calUnit =
			CalibrationUnitUtil.getCalibrationUnit(optCor);

		List<H01Correction> h01Corrections = new LinkedList<H01Correction>();
		if(calUnit.is2D()) {
			h01Corrections.addAll(getH01Correction2D(optCor));
		} else {
			h01Corrections.add(getH01Correction1D(optCor));
		}

		return h01Corrections;

	}
	/**
	 * For each of the 1966 AC positions in the grid, evaluates the AL and AC derivative-mean
	 * trisplines at the two sample wavenumbers, with the TDI line fixed at the gate's fiducial
	 * line. The per-unit-wavenumber slope between them becomes the correction value at that
	 * position.
	 */
	private static List<H01Correction> getH01Correction2D(
			OpticalCorrections optCor) {

		CalibrationUnit calUnit =
			CalibrationUnitUtil.getCalibrationUnit(optCor);

		List<H01Correction> h01Corrections = new LinkedList<H01Correction>();

		// Midpoint of the solution's time span, truncated by integer division; for example start
		// 10 and end 15 give 12.
		long obmtNsMid = (optCor.getStartTime() + optCor.getEndTime())/2;

		ComponentAmplitudeSolution[] cas = optCor.getComponentAmplitudeSolutions();

		// The first component's dimension names and ranges are used to place and scale the
		// coordinates of every component evaluated here.
		DimensionName[] dimEnums = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        double[][] dimRanges = cas[0].getDimensionRanges();

        // All three dimensions must be present: ArrayUtils.indexOf returns -1 for a missing name,
        // and the range lookup below would then throw.
        int tdiLineDimIdx = ArrayUtils.indexOf(dimEnums, DimensionName.TDILINE);
        int nuEffDimIdx =   ArrayUtils.indexOf(dimEnums, DimensionName.WAVENUMBER);
        int winAcPosDimIdx = ArrayUtils.indexOf(dimEnums, DimensionName.WIN_AC_POS);

        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] winAcPosRange = dimRanges[winAcPosDimIdx];
        double[] tdiLineRange = dimRanges[tdiLineDimIdx];

		// Linear map with range[0] to 0 and range[1] to 1; with a wavenumber range of [0.001,
		// 0.002], 0.00172 maps to 0.72 and 0.00124 to 0.24. These values are not clamped, so a
		// narrower range gives coordinates outside [0, 1].
		double nuEffMaxNorm = (NUEFF_MAX_H01CORRECTION - nuEffRange[0])/(nuEffRange[1] - nuEffRange[0]);
		double nuEffMinNorm = (NUEFF_MIN_H01CORRECTION - nuEffRange[0])/(nuEffRange[1] - nuEffRange[0]);
		// The TDI coordinate is the fiducial line of the unit's gate, so the correction does not
		// depend on where along the TDI axis an observation fell.
		double tdiLineRef = calUnit.getSelGate().getFiducialLine();
		double tdiLineRefNorm = (tdiLineRef - tdiLineRange[0])/(tdiLineRange[1] - tdiLineRange[0]);


		// findFirst().get() throws NoSuchElementException if no component carries the configured
		// AL id, and likewise below for the AC id.
		ComponentAmplitudeSolution casAl =
			Arrays.stream(cas).filter(ca -> ca.getComponentId() == DERIV_MEAN_AL_BASIS_COMPONENT_INDEX).findFirst().get();
		ComponentAmplitudeSolution casAc =
			Arrays.stream(cas).filter(ca -> ca.getComponentId() == DERIV_MEAN_AC_BASIS_COMPONENT_INDEX).findFirst().get();
		// Wrapping the single component in a one-element array reuses ELSFUtil.getTrisplines and
		// takes its only result.
		Trispline trisplineAl = ELSFUtil.getTrisplines(
				new ComponentAmplitudeSolution[]{casAl})[0];
		Trispline trisplineAc = ELSFUtil.getTrisplines(
				new ComponentAmplitudeSolution[]{casAc})[0];

		double[] h01Al = new double[ACS_H01CORRECTION.length];
		double[] h01Ac = new double[ACS_H01CORRECTION.length];

		for(int acIdx = 0; acIdx < ACS_H01CORRECTION.length; acIdx++) {
			// AC position normalised into its range; with a range of [14, 1979], grid value 14
			// maps to 0 and 1979 maps to 1.
			double winAcPosNorm = (ACS_H01CORRECTION[acIdx] - winAcPosRange[0])/(winAcPosRange[1] - winAcPosRange[0]);
			double hNuEffMin = 0;
			double hNuEffMax = 0;
			// Coordinates are written at each dimension's own index, so the three arguments to
			// getModelValue follow the order in which the solution stores its dimensions.
			double[] coordsNuEffMin = new double[3];
			coordsNuEffMin[winAcPosDimIdx] = winAcPosNorm;
			coordsNuEffMin[nuEffDimIdx] = nuEffMinNorm;
			coordsNuEffMin[tdiLineDimIdx] = tdiLineRefNorm;
			double[] coordsNuEffMax = new double[3];
			coordsNuEffMax[winAcPosDimIdx] = winAcPosNorm;
			coordsNuEffMax[nuEffDimIdx] = nuEffMaxNorm;
			coordsNuEffMax[tdiLineDimIdx] = tdiLineRefNorm;
			// Only the first element of the model result is used as the component value.
			hNuEffMin = trisplineAl.getModelValue(coordsNuEffMin[0],coordsNuEffMin[1],coordsNuEffMin[2],false)[0];
			hNuEffMax = trisplineAl.getModelValue(coordsNuEffMax[0],coordsNuEffMax[1],coordsNuEffMax[2],false)[0];
			// Finite-difference slope in wavenumber; for example values of 0.1 at the low point
			// and 0.148 at the high point give 0.048 / 0.00048 = 100.
			h01Al[acIdx] = (hNuEffMax - hNuEffMin)/
					(NUEFF_MAX_H01CORRECTION-NUEFF_MIN_H01CORRECTION);

			// The AC component is sampled at the same two coordinate triples, so both slopes refer
			// to identical points.
			hNuEffMin = trisplineAc.getModelValue(coordsNuEffMin[0],coordsNuEffMin[1],coordsNuEffMin[2],false)[0];
			hNuEffMax = trisplineAc.getModelValue(coordsNuEffMax[0],coordsNuEffMax[1],coordsNuEffMax[2],false)[0];
			h01Ac[acIdx] = (hNuEffMax - hNuEffMin)/
					(NUEFF_MAX_H01CORRECTION-NUEFF_MIN_H01CORRECTION);
		}

		// AL record, flagged with isAc 0, sharing time, CCD location, gate, G class and the mu
		// grid with the AC record.
		H01Correction h01CorrectionAl = new H01CorrectionImpl();
		h01CorrectionAl.setFov(optCor.getFov());
		h01CorrectionAl.setCcdRow(optCor.getCcdRow());
		h01CorrectionAl.setCcdStrip(optCor.getCcdStrip());
		h01CorrectionAl.setCcdGate(optCor.getGate());
		h01CorrectionAl.setGClass(CalibrationUnitUtil.getApproxGClass(calUnit));
		h01CorrectionAl.setMu(ACS_H01CORRECTION);
		h01CorrectionAl.setH01Correction(h01Al);
		h01CorrectionAl.setTime(obmtNsMid);
		h01CorrectionAl.setIsAc((byte)0);
		h01Corrections.add(h01CorrectionAl);

		// AC record, flagged with isAc 1.
		H01Correction h01CorrectionAc = new H01CorrectionImpl();
		h01CorrectionAc.setFov(optCor.getFov());
		h01CorrectionAc.setCcdRow(optCor.getCcdRow());
		h01CorrectionAc.setCcdStrip(optCor.getCcdStrip());
		h01CorrectionAc.setCcdGate(optCor.getGate());
		h01CorrectionAc.setGClass(CalibrationUnitUtil.getApproxGClass(calUnit));
		h01CorrectionAc.setMu(ACS_H01CORRECTION);
		h01CorrectionAc.setH01Correction(h01Ac);
		h01CorrectionAc.setTime(obmtNsMid);
		h01CorrectionAc.setIsAc((byte)1);
		h01Corrections.add(h01CorrectionAc);

		return h01Corrections;
	}
	/**
	 * 1D version of the H01 correction: only the AL derivative-mean component is used, and the
	 * third coordinate is the source AC location fixed at 0.0 instead of a TDI line.
	 */
	private static H01Correction getH01Correction1D(
			OpticalCorrections optCor) {

		CalibrationUnit calUnit =
			CalibrationUnitUtil.getCalibrationUnit(optCor);

		long obmtNsMid = (optCor.getStartTime() + optCor.getEndTime())/2;

		ComponentAmplitudeSolution[] cas = optCor.getComponentAmplitudeSolutions();

		DimensionName[] dimEnums = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        double[][] dimRanges = cas[0].getDimensionRanges();

        int nuEffDimIdx = ArrayUtils.indexOf(dimEnums, DimensionName.WAVENUMBER);
        int winAcPosDimIdx = ArrayUtils.indexOf(dimEnums, DimensionName.WIN_AC_POS);
        int srcAcPosDimIdx = ArrayUtils.indexOf(dimEnums, DimensionName.SRC_AC_LOC);

        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] winAcPosRange = dimRanges[winAcPosDimIdx];
        double[] srcAcPosRange = dimRanges[srcAcPosDimIdx];

		double nuEffMaxNorm = (NUEFF_MAX_H01CORRECTION - nuEffRange[0])/(nuEffRange[1] - nuEffRange[0]);
		double nuEffMinNorm = (NUEFF_MIN_H01CORRECTION - nuEffRange[0])/(nuEffRange[1] - nuEffRange[0]);
		// Reference source AC location 0.0; with a range of [-10, 10] it normalises to 0.5.
		double srcAcPosRef = 0.0;
		double srcAcPosRefNorm = (srcAcPosRef - srcAcPosRange[0])/(srcAcPosRange[1] - srcAcPosRange[0]);

		ComponentAmplitudeSolution casAl =
			Arrays.stream(cas).filter(ca -> ca.getComponentId() == DERIV_MEAN_AL_BASIS_COMPONENT_INDEX).findFirst().get();
		Trispline trisplineAl = ELSFUtil.getTrisplines(
				new ComponentAmplitudeSolution[]{casAl})[0];

		double[] h01Al = new double[ACS_H01CORRECTION.length];

		for(int acIdx = 0; acIdx < ACS_H01CORRECTION.length; acIdx++) {
			double winAcPosNorm = (ACS_H01CORRECTION[acIdx] - winAcPosRange[0])/(winAcPosRange[1] - winAcPosRange[0]);
			double hNuEffMin = 0;
			double hNuEffMax = 0;
			double[] coordsNuEffMin = new double[3];
			coordsNuEffMin[winAcPosDimIdx] = winAcPosNorm;
			coordsNuEffMin[nuEffDimIdx] = nuEffMinNorm;
			coordsNuEffMin[srcAcPosDimIdx] = srcAcPosRefNorm;
			double[] coordsNuEffMax = new double[3];
			coordsNuEffMax[winAcPosDimIdx] = winAcPosNorm;
			coordsNuEffMax[nuEffDimIdx] = nuEffMaxNorm;
			coordsNuEffMax[srcAcPosDimIdx] = srcAcPosRefNorm;
			hNuEffMin = trisplineAl.getModelValue(coordsNuEffMin[0],coordsNuEffMin[1],coordsNuEffMin[2],false)[0];
			hNuEffMax = trisplineAl.getModelValue(coordsNuEffMax[0],coordsNuEffMax[1],coordsNuEffMax[2],false)[0];
			h01Al[acIdx] = (hNuEffMax - hNuEffMin)/
					(NUEFF_MAX_H01CORRECTION-NUEFF_MIN_H01CORRECTION);

		}

		// Single AL record (isAc 0) carrying the same metadata as in the 2D case.
		H01Correction h01CorrectionAl = new H01CorrectionImpl();
		h01CorrectionAl.setFov(optCor.getFov());
		h01CorrectionAl.setCcdRow(optCor.getCcdRow());
		h01CorrectionAl.setCcdStrip(optCor.getCcdStrip());
		h01CorrectionAl.setCcdGate(optCor.getGate());
		h01CorrectionAl.setGClass(CalibrationUnitUtil.getApproxGClass(calUnit));
		h01CorrectionAl.setMu(ACS_H01CORRECTION);
		h01CorrectionAl.setH01Correction(h01Al);
		h01CorrectionAl.setTime(obmtNsMid);
		h01CorrectionAl.setIsAc((byte)0);

		return h01CorrectionAl;
	}


	/**
	 * @param optCor
	 * @param obsKey
	 * @return AL achromatic shift, and for 2D calibration units also the AC one [nu]
	 */

	public static double[] getAlAcAchromaticShifts(OpticalCorrections optCor,
			ElsfObservationKey obsKey) {

		// 2D units return [AL, AC]; other units return a one-element array holding only the AL
		// shift.
		if(CalibrationUnitUtil.getCalibrationUnit(optCor).is2D()) {
			return getAlAcAchromaticShifts2D(optCor,obsKey);
		} else {
			return new double[] {getAlAchromaticShift1D(optCor,obsKey)};
		}

	}
	/**
	 * @param optCor
	 * @param obsKey
	 * @return AL achromatic shift [nu]
	 */

	private static double getAlAchromaticShift1D(OpticalCorrections optCor,
			ElsfObservationKey obsKey) {

		// Evaluates the AL derivative-mean trispline at the default effective wavenumber and at
		// the observation's window and source AC positions, clamped to their ranges.
		ComponentAmplitudeSolution[] cas = optCor.getComponentAmplitudeSolutions();

		DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        double[][] dimRanges = cas[0].getDimensionRanges();

        int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        int winAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
        int srcAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.SRC_AC_LOC);

        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] winAcPosRange = dimRanges[winAcPosDimIdx];
        double[] srcAcPosRange = dimRanges[srcAcPosDimIdx];

		// Observation coordinates of parameters with extrapolation
        // Using M0
        double nuEff = BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT;
        // Only the AC coordinates come from the observation key; the wavenumber is the mission
        // default constant.
        double winAcPos = obsKey.getWinAcPos();
        double srcAcPos = obsKey.getSrcAcLoc();
        // The test only decides whether to clamp; the min/max expression alone would leave
        // in-range values unchanged. With a range of [14, 1979], an input of 2000 becomes 1979 and
        // then normalises to 1.
        if((winAcPos < winAcPosRange[0]) || (winAcPos > winAcPosRange[1])) {
            winAcPos = Math.min(Math.max(winAcPos, winAcPosRange[0]), winAcPosRange[1]);
        }
        if((srcAcPos < srcAcPosRange[0]) || (srcAcPos > srcAcPosRange[1])) {
            srcAcPos = Math.min(Math.max(srcAcPos, srcAcPosRange[0]), srcAcPosRange[1]);
        }

        // The default wavenumber is not clamped, so it normalises outside [0, 1] if it lies
        // outside the stored range.
        double nuEffNorm = (nuEff - nuEffRange[0])/(nuEffRange[1] - nuEffRange[0]);
        double winAcPosNorm = (winAcPos - winAcPosRange[0])/(winAcPosRange[1] - winAcPosRange[0]);
        double srcAcPosNorm = (srcAcPos - srcAcPosRange[0])/(srcAcPosRange[1] - srcAcPosRange[0]);

		double[] splineCoords = new double[3];
        splineCoords[winAcPosDimIdx] = winAcPosNorm;
        splineCoords[nuEffDimIdx] = nuEffNorm;
        splineCoords[srcAcPosDimIdx] = srcAcPosNorm;

        // evaluate the Trisplines
		ComponentAmplitudeSolution casAl =
			Arrays.stream(cas).filter(ca -> ca.getComponentId() == DERIV_MEAN_AL_BASIS_COMPONENT_INDEX).findFirst().get();
		Trispline trisplineAl = ELSFUtil.getTrisplines(
				new ComponentAmplitudeSolution[]{casAl})[0];

		// Only the first element of the model result is returned as the shift.
		return trisplineAl.getModelValue(splineCoords[0],splineCoords[1],splineCoords[2],false)[0];

	}

	/**
	 * @param optCor
	 * @param obsKey
	 * @return array with two elements [AL,AC] with AL and AC achromatic shifts in units of nu
	 */
	private static double[] getAlAcAchromaticShifts2D(OpticalCorrections optCor,
			ElsfObservationKey obsKey) {

		// Same evaluation as the 1D shift, but the third coordinate is the gate's fiducial TDI
		// line, and both AL and AC derivative-mean components are evaluated at one shared
		// coordinate triple.
		CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);

		ComponentAmplitudeSolution[] cas = optCor.getComponentAmplitudeSolutions();

		DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        double[][] dimRanges = cas[0].getDimensionRanges();


        int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        int winAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
        int tdiLineDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.TDILINE);

        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] winAcPosRange = dimRanges[winAcPosDimIdx];
        double[] tdiLineRange = dimRanges[tdiLineDimIdx];

		// Observation coordinates of parameters with extrapolation
        // Using the fiducial reference line
        double tdiLine = calUnit.getSelGate().getFiducialLine();
        // Using M0
        double nuEff = BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT;
        double winAcPos = obsKey.getWinAcPos();
        // Only the window AC position is clamped; the default wavenumber and the fiducial line are
        // normalised as they are.
        if((winAcPos < winAcPosRange[0]) || (winAcPos > winAcPosRange[1])) {
            winAcPos = Math.min(Math.max(winAcPos, winAcPosRange[0]), winAcPosRange[1]);
        }

        double nuEffNorm = (nuEff - nuEffRange[0])/(nuEffRange[1] - nuEffRange[0]);
        double acPosNorm = (winAcPos - winAcPosRange[0])/(winAcPosRange[1] - winAcPosRange[0]);
        double tdiLineNorm = (tdiLine - tdiLineRange[0])/(tdiLineRange[1] - tdiLineRange[0]);

		double[] splineCoords = new double[3];
        splineCoords[winAcPosDimIdx] = acPosNorm;
        splineCoords[nuEffDimIdx] = nuEffNorm;
        splineCoords[tdiLineDimIdx] = tdiLineNorm;

        // evaluate the Trisplines
		ComponentAmplitudeSolution casAl =
			Arrays.stream(cas).filter(ca -> ca.getComponentId() == DERIV_MEAN_AL_BASIS_COMPONENT_INDEX).findFirst().get();
		ComponentAmplitudeSolution casAc =
			Arrays.stream(cas).filter(ca -> ca.getComponentId() == DERIV_MEAN_AC_BASIS_COMPONENT_INDEX).findFirst().get();
		Trispline trisplineAl = ELSFUtil.getTrisplines(
				new ComponentAmplitudeSolution[]{casAl})[0];
		Trispline trisplineAc = ELSFUtil.getTrisplines(
				new ComponentAmplitudeSolution[]{casAc})[0];

		// Index 0 holds the AL shift and index 1 the AC shift.
		double[] alAcShifts = new double[2];
		alAcShifts[0] = trisplineAl.getModelValue(splineCoords[0],splineCoords[1],splineCoords[2],false)[0];
		alAcShifts[1] = trisplineAc.getModelValue(splineCoords[0],splineCoords[1],splineCoords[2],false)[0];
		return alAcShifts;

	}

	/**
	 * Computes coefficients of the Trisplines at the location corresponding
	 * to the input ElsfObservationKey with extrapolation if needed. For 2D
	 * calibration units the fiducial line of the gate is used as TDI line.
	 *
	 * @param optCor optical corrections
	 * @param obsKey observation parameters defining the Trispline coordinates
	 * @return double[] containing the values of the Trisplines at the input
	 * location. The order of the components is the same as in the
	 * ComponentAmplitudeSolution[] of the OpticalCorrections
	 */
	public static double[] getBasisComponentAmplitudes(OpticalCorrections optCor, ElsfObservationKey obsKey) {

		// 2D units are evaluated at the gate's fiducial TDI line; other units ignore the TDI line.
		if(CalibrationUnitUtil.getCalibrationUnit(optCor).is2D()) {
			CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
			return getBasisComponentAmplitudes2D(optCor,obsKey,
					calUnit.getSelGate().getFiducialLine());
		} else {
			return getBasisComponentAmplitudes1D(optCor,obsKey);
		}

	}

	/**
	 * Computes coefficients of the Trisplines at the location corresponding
	 * to the input ElsfObservationKey with extrapolation if needed.
	 *
	 * @param optCor optical corrections
	 * @param obsKey observation parameters defining the Trispline coordinates
	 * @param tdiLine TDI line number, used for 2D calibration units only
	 * @return double[] containing the values of the Trisplines at the input
	 * location. The order of the components is the same as in the
	 * ComponentAmplitudeSolution[] of the OpticalCorrections
	 */
	public static double[] getBasisComponentAmplitudes(OpticalCorrections optCor, ElsfObservationKey obsKey,
			double tdiLine) {

		// tdiLine is used only for 2D units; the 1D path takes no TDI coordinate at all.
		if(CalibrationUnitUtil.getCalibrationUnit(optCor).is2D()) {
			return getBasisComponentAmplitudes2D(optCor,obsKey,tdiLine);
		} else {
			return getBasisComponentAmplitudes1D(optCor,obsKey);
		}

	}

	/**
	 * All three coordinates (wavenumber, window AC position, source AC location) come from the
	 * observation key and are clamped into the stored ranges before normalisation, so each
	 * normalised value lies in [0, 1] when the range is well ordered.
	 */
	private static double[] getBasisComponentAmplitudes1D(OpticalCorrections optCor, ElsfObservationKey obsKey) {

		ComponentAmplitudeSolution[] cas = optCor.getComponentAmplitudeSolutions();

		DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        double[][] dimRanges = cas[0].getDimensionRanges();


        int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        int winAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
        int srcAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.SRC_AC_LOC);

        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] winAcPosRange = dimRanges[winAcPosDimIdx];
        double[] srcAcPosRange = dimRanges[srcAcPosDimIdx];

		// clamp coordinates that are out of limits to the ranges
        double nuEff = obsKey.getWaveNumber();
        double winAcPos = obsKey.getWinAcPos();
        double srcAcPos = obsKey.getSrcAcLoc();
        // Unlike the achromatic shift, the observed wavenumber is clamped too; for a range of
        // [0.001, 0.002], an input of 0.003 is evaluated at 0.002.
        if((nuEff < nuEffRange[0]) || (nuEff > nuEffRange[1])) {
            nuEff = Math.min(Math.max(nuEff, nuEffRange[0]), nuEffRange[1]);
        }
        if((winAcPos < winAcPosRange[0]) || (winAcPos > winAcPosRange[1])) {
            winAcPos = Math.min(Math.max(winAcPos, winAcPosRange[0]), winAcPosRange[1]);
        }
        if((srcAcPos < srcAcPosRange[0]) || (srcAcPos > srcAcPosRange[1])) {
            srcAcPos = Math.min(Math.max(srcAcPos, srcAcPosRange[0]), srcAcPosRange[1]);
        }

        double nuEffNorm = (nuEff - nuEffRange[0])/(nuEffRange[1] - nuEffRange[0]);
        double winAcPosNorm = (winAcPos - winAcPosRange[0])/(winAcPosRange[1] - winAcPosRange[0]);
        double srcAcPosNorm = (srcAcPos - srcAcPosRange[0])/(srcAcPosRange[1] - srcAcPosRange[0]);

		double[] splineCoords = new double[3];
        splineCoords[nuEffDimIdx] = nuEffNorm;
        splineCoords[winAcPosDimIdx] = winAcPosNorm;
        splineCoords[srcAcPosDimIdx] = srcAcPosNorm;

        // evaluate the Trisplines
        Trispline[] trisplines = ELSFUtil.getTrisplines(cas);
        double[] amps = new double[cas.length];
		for(int cIdx = 0; cIdx < cas.length; cIdx++) {
			// do not check limits --- these were already checked for
			amps[cIdx] = trisplines[cIdx].getModelValue(
					splineCoords[0],splineCoords[1],splineCoords[2],false)[0];
		}
		return amps;

	}

	/**
	 * Evaluates the 2D harmonics at the coordinates defined by the input
	 * ElsfObservationKey additionally using the input TDILine number. This
	 * requires an additional scaling of the TDILine coordinate to the known
	 * boundaries of the data used to define the 2D harmonics.
	 *
	 * @param optCor optical corrections
	 * @param obsKey observation parameters defining the Trispline coordinates
	 * @param tdiLineNumber TDI line number
	 * @return double[] containing the values of the Trisplines at the input
	 * location. The order of the components is the same as in the
	 * ComponentAmplitudeSolution[] in the OpticalCorrections
	 */
	private static double[] getBasisComponentAmplitudes2D(OpticalCorrections optCor, ElsfObservationKey obsKey, double tdiLineNumber) {

		// Same procedure as the 1D path, with the caller's TDI line number as the third
		// coordinate, clamped into its stored range like the wavenumber and AC position.
		ComponentAmplitudeSolution[] cas = optCor.getComponentAmplitudeSolutions();

		DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        double[][] dimRanges = cas[0].getDimensionRanges();

        int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        int winAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
        int tdiLineDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.TDILINE);

        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] winAcPosRange = dimRanges[winAcPosDimIdx];
        double[] tdiLineRange = dimRanges[tdiLineDimIdx];

		// clamp coordinates that are out of limits to the ranges
        double nuEff = obsKey.getWaveNumber();
        double winAcPos = obsKey.getWinAcPos();
        if((nuEff < nuEffRange[0]) || (nuEff > nuEffRange[1])) {
            nuEff = Math.min(Math.max(nuEff, nuEffRange[0]), nuEffRange[1]);
        }
        if((winAcPos < winAcPosRange[0]) || (winAcPos > winAcPosRange[1])) {
            winAcPos = Math.min(Math.max(winAcPos, winAcPosRange[0]), winAcPosRange[1]);
        }

        // The TDI line is clamped here, so a line number past the calibrated span is evaluated at
        // the nearest boundary.
        if((tdiLineNumber < tdiLineRange[0]) || (tdiLineNumber > tdiLineRange[1])) {
            tdiLineNumber = Math.min(Math.max(tdiLineNumber, tdiLineRange[0]), tdiLineRange[1]);
        }

        double nuEffNorm = (nuEff - nuEffRange[0])/(nuEffRange[1] - nuEffRange[0]);
        double acPosNorm = (winAcPos - winAcPosRange[0])/(winAcPosRange[1] - winAcPosRange[0]);
        double tdiLineNorm = (tdiLineNumber - tdiLineRange[0])/(tdiLineRange[1] - tdiLineRange[0]);

		double[] splineCoords = new double[3];
        splineCoords[winAcPosDimIdx] = acPosNorm;
        splineCoords[nuEffDimIdx] = nuEffNorm;
        splineCoords[tdiLineDimIdx] = tdiLineNorm;

        // evaluate the Trisplines
        Trispline[] trisplines = ELSFUtil.getTrisplines(cas);
        double[] amps = new double[cas.length];
		for(int cIdx = 0; cIdx < cas.length; cIdx++) {
			// do not check limits --- these were already checked for
			// extrapolation if needed
			amps[cIdx] = trisplines[cIdx].getModelValue(
					splineCoords[0],splineCoords[1],splineCoords[2],false)[0];
		}
		return amps;

	}

	/**
	 * Refits the solution from its stored Householder triangle R and transformed right-hand side,
	 * keeping only the parameter columns that are zeroth order in the given dimension. Because the
	 * original residual equals |Rx - z1| squared plus a constant, least squares on the kept
	 * columns of R matches refitting the original data with the other parameters dropped. The new
	 * coefficients are then split back into components.
	 */
	public static OpticalCorrectionsHH eliminateDependence(
			OpticalCorrectionsHH optCorHh, DimensionName dimToEliminate) {
		/*
		 * Refit the spline coefficients without the dependence on the
		 * dimension to eliminate, keeping only the zeroth order coefficients
		 * for that dimension.
		 **/
		// Get details of the basis components in the input optCor
		ComponentAmplitudeSolution[] cass = optCorHh.getComponentAmplitudeSolutions();
		int numComponents = cass.length;
		DimensionName[] dims0 = DimensionName.getDimensionNames(cass[0].getDimensionNames());
		int nDims = dims0.length;
        int dimIdxToEliminate = ArrayUtils.indexOf(dims0, dimToEliminate);
        // A missing dimension only logs a warning; the method goes on, and later no dimension is
        // reduced when the spline layout is rebuilt.
        if( dimIdxToEliminate == -1 ) {
        	logger.warn("The requested DimensionName "
        			+ dimToEliminate + " is not present in the inputs: "
        			+ Arrays.toString(dims0));
        }
        // all coefficients for the reduced dimensions are zeroth order, i.e.
        // only the coefficients for multi spline parameter index 0 are needed
        List<Integer> coeffsParamsToKeep = ComponentAmplitudeSolutionUtil.getParameterIndicesZerothOrder(cass, dimToEliminate);

        // get the householder solution for the unaltered problem
		HouseholderSolution hhSol = optCorHh.getHouseholderInfo();
		int nPar = hhSol.getNPar();

		/*
		 * Now recover R: Get a copy of R and Z1 so we can set up a new fit
		 * without the eliminated dimension
		 **/
		double[][] r = new double[nPar][];
		// lhs holds the triangular matrix R, packed into an array.
		double[] lhs = hhSol.getLhsInfoArray();
        // R arrives packed column by column: column i holds rows 0..i starting at offset i(i+1)/2,
        // which k accumulates as 0, 1, 3, 6 and so on. Row j keeps only columns j and above, so
        // r[j][c - j] is R[j][c]. For nPar = 3: r[0] = {lhs[0], lhs[1], lhs[3]}, r[1] = {lhs[2],
        // lhs[4]}, r[2] = {lhs[5]}.
        int k = 0;
        for (int i = 0; i < nPar; i++) {
            // Row i must be allocated before the inner loop, because the j = i step writes its
            // diagonal entry r[i][0].
            r[i] =  new double[nPar- i];
            k += i;
            for (int j = 0; j <= i; j++) {
                r[j][i - j] = lhs[j + k];
            }
        }

        // Z1 is the reduced column vector of the householder transform
        double[] z1 = hhSol.getRhsInfoArray();

        // now set up a new least squares fit invoking only the coefficients
        // for the multi spline parameters with index 0, by only
        // including those columns.
        int nParReduced = coeffsParamsToKeep.size();
        HouseholderLeastSquares hls =
    		new HouseholderLeastSquares(nPar, nParReduced);

        // Each row of R becomes one observation holding only the kept columns, with z1[i] as its
        // value. For nPar = 3 keeping columns 0 and 2, the rows are [r00, r02], [0, r12] and [0,
        // r22].
        for(int i = 0; i < nPar; i++ ) {
        	double[] reducedRow = new double[nParReduced];
        	int pIdx = 0;
        	for(int j : coeffsParamsToKeep) {
        		// Columns left of the diagonal are zero in the triangular R and are not stored in
        		// r[i], so they are entered as 0.
        		if(j < i) {
        			reducedRow[pIdx++] =  0.0; continue;
        		}
        		reducedRow[pIdx++] = r[i][j - i];
        	}
        	hls.inputObs(reducedRow, z1[i]);
        }
        hls.solve();

        double[] fittedSplineCoeffs = new double[nParReduced];
        // Only the coefficient vector is kept; the second output array is discarded.
        hls.getSolution(fittedSplineCoeffs, new double[nParReduced]);

		// now package up the solution
		ComponentAmplitudeSolution[] reducedCass =
				new ComponentAmplitudeSolution[numComponents];
		// coeffIndex walks through the fitted coefficients and consumes each component's block in
		// component order. The kept parameter indices must therefore be grouped per component,
		// with exactly the count computed below for each.
		int coeffIndex = 0;
		for(int cIdx = 0; cIdx < numComponents; cIdx++) {
			ComponentAmplitudeSolution cas = cass[cIdx];

			double[][]multiDimSplineKnots = new double[nDims][];
			byte[] multiDimSplineOrders = new byte[nDims];
			// Parameters per dimension are order + 1 + knot count, and the per-component total is
			// their product. The reduced dimension has order 0 and no knots, so it adds a factor
			// of 1; for example 8 and 5 in the other two dimensions give 40.
			int numComponentPar = 1;
			for(int dim = 0; dim < nDims; dim++) {
				if(dim == dimIdxToEliminate) {
					multiDimSplineKnots[dim]=new double[0];
					multiDimSplineOrders[dim]=0;
				} else {
					multiDimSplineKnots[dim] = cas.getSplineNodes()[dim];
					multiDimSplineOrders[dim] = cas.getSplineOrders()[dim];
				}
				int nParamThisDim = multiDimSplineOrders[dim] + 1
						+ multiDimSplineKnots[dim].length;
				numComponentPar *=  nParamThisDim;
			}

	    	double[] componentFittedSplineCoeffs = new double[numComponentPar];
	    	for(int i = 0; i < numComponentPar; i++) {
	    		componentFittedSplineCoeffs[i] =
	    				fittedSplineCoeffs[coeffIndex + i];
	    	}
	    	coeffIndex += numComponentPar;

			ComponentAmplitudeSolution reducedCas =
					new ComponentAmplitudeSolutionImpl();
			reducedCas.setComponentId(cas.getComponentId());
			reducedCas.setDimensionNames(cas.getDimensionNames());
			reducedCas.setMultiSplineDimension((byte) nDims);
			reducedCas.setSolutionId(cas.getSolutionId());

        	reducedCas.setSplineNodes(multiDimSplineKnots);
        	reducedCas.setSplineOrders(multiDimSplineOrders);
        	reducedCas.setDimensionRanges(cas.getDimensionRanges());
        	reducedCas.setSplineCoeffs(
        			new double[][]{componentFittedSplineCoeffs});

			// Covariance and standard deviation come from the single joint fit and are the same
			// for every component. They are stored once: the packed square-root covariance on
			// component 0, the std on component 1, and null errors on the rest.
			double[][] sqrtCov = hls.getSqrtCov();
			double std = hls.getStd();
			// pack up first the full covariance, then the std, then the null
			if(cIdx == 0) {
				// Each covariance row is narrowed to float precision and then packed into a double
				// array by FloatPacker.
				double[][] packed = new double[sqrtCov.length][];
				for(int i = 0; i < sqrtCov.length; i++) {
					float[] unpacked = new float[sqrtCov[i].length];
					for(int j = 0; j < sqrtCov[i].length; j++) {
						unpacked[j] = (float) sqrtCov[i][j];
					}
					packed[i] = FloatPacker.pack(unpacked);
				}
				reducedCas.setSplineCoeffErrors(packed);
			} else if(cIdx == 1) {
				reducedCas.setSplineCoeffErrors(new double[][]{{std}});
			} else {
				reducedCas.setSplineCoeffErrors(null);
			}
			reducedCass[cIdx] = reducedCas;
		}
		// Identity fields come from the input via the empty shell. Chi-square, degrees of freedom
		// and the Householder info come from the refit, while times, data count, status, record
		// status and solution id are carried over from the input.
		OpticalCorrectionsHH optCorHhNoTdi = OptCorUtil.getBaseOpticalCorrectionsHH(optCorHh);
		optCorHhNoTdi.setChisq(hls.getChi2());
		optCorHhNoTdi.setComponentAmplitudeSolutions(reducedCass);
		optCorHhNoTdi.setDataTimeRange(optCorHh.getDataTimeRange());
		optCorHhNoTdi.setDof(hls.getNumOfDegOfFreedom());
		optCorHhNoTdi.setEndTime(optCorHh.getEndTime());
		optCorHhNoTdi.setHouseholderInfo(hls.exportSolution());
		optCorHhNoTdi.setNumDataPoints(optCorHh.getNumDataPoints());
		optCorHhNoTdi.setStartTime(optCorHh.getStartTime());
		optCorHhNoTdi.setStatus(optCorHh.getStatus());
		optCorHhNoTdi.setAutoRecordStatus(optCorHh.getAutoRecordStatus());
		optCorHhNoTdi.setSolutionId(optCorHh.getSolutionId());

		return optCorHhNoTdi;

	}
	/**
	 * Comparator for sorting OpticalCorrections
	 */
	public static final Comparator<OpticalCorrections> COMPARATOR = new Comparator<OpticalCorrections>() {

		// Orders by FoV, then CCD row, CCD strip, window class, gate and finally start time,
		// returning at the first key that differs. Records matching on all six keys compare as
		// equal even if other fields differ.
		@Override
		public int compare(OpticalCorrections o1, OpticalCorrections o2) {

        	// The reference check also makes two nulls equal; a single null sorts before any
        	// non-null record.
        	if(o1 == o2) {
        		return 0;
        	} else if(o1 == null) {
        		return -1;
        	} else if(o2 == null) {
        		return 1;
        	}

            int diff = Byte.compare(o1.getFov(), o2.getFov());

        	if(diff != 0) {
        		return diff;
        	} else {

            	diff = Byte.compare(o1.getCcdRow(), o2.getCcdRow());

            	if(diff != 0) {
            		return diff;
            	} else {

                	diff = Byte.compare(o1.getCcdStrip(), o2.getCcdStrip());

                	if(diff != 0) {
                		return diff;
                	} else {

                    	diff = Byte.compare(o1.getWinClass(),
                    			o2.getWinClass());

                    	if(diff != 0) {
                    		return diff;
                    	} else {

                        	diff = Byte.compare(o1.getGate(), o2.getGate());

                        	if(diff != 0) {
                        		return diff;
                        	} else {

                                diff = Long.compare(o1.getStartTime(), o2.getStartTime());

                                return diff;

                        	}

                    	}
                	}
            	}

        	}

		}

	};
}
