package gaia.cu5.caltools.ccd.fitter;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.fl.dmimpl.CiProfileRecordDtImpl;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CiAcProfileLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.util.CiAcProfileLibraryValidator;
import gaia.cu5.caltools.ccd.util.RICHUtil;
import gaia.cu5.caltools.numeric.hist.DoubleHistogram;
import gaia.cu5.caltools.util.DoubleList;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>For each AC column, the median transfer per CI line, from each input transit, is obtained. This forms a PDF of the transfer that is not affected by pumping clouds.</p>
 *
 */
public class CIFitter {

	/** Class logger */
	protected final Logger logger = LoggerFactory.getLogger(CIFitter.class.getCanonicalName());
	
	/** Time span's start instant */
	private final long startObmt;

	/** Current CCD row */
	private CCD_ROW ccdRow;
	
	/** Current CCD strip */
	private CCD_STRIP ccdStrip;
	
	/** Hardware AC binning of the current strip */
	private int hwAcBin;
	
	/** CI injection period: 2 kTDI for AF, 5 kTDI for XP */
	private int ciPeriod;
	
	/** CI injection duration: 4 TDIs */
	private int ciDuration;
	
	/** CI measures for each AC column and injection line */
	private DoubleList[][] ciMeasuresByAcAndLine;
	
	/** CI measure medians for each AC column and injection line */
	private double[][] ciByAcAndLine;
	
	/** CI standard errors for each AC column and injection line */
	private double[][] ciErrsByAcAndLine;
	
	/** CI measure counts for each AC column and injection line */
	private int[][] ciCountsByAcAndLine;
	
	/** CI LUT records for the current strip */
	private final List<CiProfileRecordDt> recs;
	
	/** Minimum number of measures to fit a median */
	private final int minTwoDCIMeasures = 15;
	
	/** Histogram for measure pdf */
	private final DoubleHistogram hist = new DoubleHistogram(-1000.5, 65535.5, 66536);

	/** Whether to skip the library validation */
	private final boolean validationDisabled = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.ccd.fitter.validationDisabled");
	
	/**
	 * Constructor. Initialise some fields.
	 * 
	 * @param startObmt Time span's start instant
	 * @throws GaiaInvalidDataException
	 */
	public CIFitter(final long startObmt) throws GaiaInvalidDataException 
	{
		this.startObmt = startObmt;
		recs = new ArrayList<>();
	}
	
	/**
	 * <p>Fits CI profiles for each AC column and injection line.</p>
	 * 
	 * @param ccdRow Current CCD row
	 * @param ccdStrip Current CCD strip
	 * @param calibrators List of RICH calibrators for the current strip
	 * @throws GaiaException
	 */
	public void fitDevice(final CCD_ROW ccdRow, final CCD_STRIP ccdStrip, final List<RICHCalibrator> calibrators) throws GaiaException
	{
		reset(ccdRow,ccdStrip);
		if(!ccdStrip.isSm()) {
			logger.info("Number of input calibrators = "+calibrators.size());
			for(final RICHCalibrator obs : calibrators)
				addObservation(obs);
			fit();
		}
		addCiProfileRecordDts();
	}

	/**
	 * Creates a new CiAcProfileLibrary containing a LUT for each CCD strip and injection line and appends to this all
	 * LUTs of the set of strips streamed.
	 * 
	 * @return The new CiAcProfileLibrary
	 * @throws GaiaException 
	 */
	public CiAcProfileLibrary getIDUCiAcLib() throws GaiaException 
	{
		final CiProfileRecordDt[] allRecsArr = new CiProfileRecordDt[recs.size()];
		recs.toArray(allRecsArr);

		final CiAcProfileLibrary iduLib = new CiAcProfileLibraryImpl();
		iduLib.setCiProfileRecords(allRecsArr);
		iduLib.setLibraryStatus(ODCLibraryStatus.FITTED);
		iduLib.setObmtStartTime(this.startObmt);
		if (validationDisabled) {
			iduLib.setAutoQualificationStatus(ODCQualificationStatus.GOOD);
		} else {
			final CiAcProfileLibraryValidator validator = new CiAcProfileLibraryValidator(iduLib, false);
			iduLib.setAutoQualificationStatus(validator.getAutoStatus());
		}
		return iduLib;
	}
	
	/**
	 * Empties all buffered measures and sets up the CI configuration for the current strip.
	 * 
	 * @param ccdRow Current CCD row
	 * @param ccdStrip Current CCD strip
	 * @throws GaiaException 
	 */
	private void reset(final CCD_ROW ccdRow, final CCD_STRIP ccdStrip) throws GaiaException
	{
		this.ccdRow = ccdRow;
		this.ccdStrip = ccdStrip;
		this.hwAcBin = 1;
		this.ciDuration = 4;
		if(ccdStrip.isSm()) {
			this.ciPeriod = 0;
			this.hwAcBin = 2;
			this.ciDuration = 0;
		} else if(ccdStrip.isAf()) {
			// Period 2000 for AF and 5000 for XP. With a duration of 4, lines 1 to 4 are injection
			// lines and the remaining lines of the period are not.
			this.ciPeriod = 2000;
			if(ccdStrip.isAf1()) {
				// AF1 and SM are read out with hardware AC binning of 2, so only every second AC
				// index is filled and later scaled.
				this.hwAcBin = 2;
			}			
		} else if(ccdStrip.isXp()) {
			this.ciPeriod = 5000;
		}
		// The second index is the 1-based injection line, so index 0 is never filled. The array
		// has 1980 AC rows so that AC values up to 1979 can be used directly as indices. For SM
		// strips ciDuration is 0, which leaves only the unused column 0.
		this.ciMeasuresByAcAndLine = new DoubleList[1980][this.ciDuration+1];
		for(int ac=0; ac<this.ciMeasuresByAcAndLine.length; ++ac) {
			// Lines start at 1 to match the line numbers returned by getWrappedLineNumber for
			// injection lines.
			for(int line=1; line<=this.ciDuration; ++line) {				
				this.ciMeasuresByAcAndLine[ac][line] = new DoubleList();
			}
		}
		this.ciByAcAndLine = new double[1980][this.ciDuration+1];
		this.ciErrsByAcAndLine = new double[1980][this.ciDuration+1];
		this.ciCountsByAcAndLine = new int[1980][this.ciDuration+1];
	}

	/**
	 * Categorises the input observation as a 1D or 2D observation and buffers the measures of suitable 2D observations.
	 * 
	 * @param obs The current observation
	 * @throws GaiaException 
	 */
	private void addObservation(final RICHCalibrator obs) throws GaiaException
	{
		if(!RICHUtil.checkObsOnCi(obs,this.ciPeriod,this.ciDuration)) {
			return;
		}
		// A readout is treated as 1D when the sample count equals the AL size, meaning there is a
		// single AC column.
		final boolean is1D = (obs.getAlSize() == obs.getDebiasedSamplesAdu().length);
		final FOV fov = TransitIdParser.getFovEnum(obs.getTransitId());
		if(fov.isMotion() || is1D) { // -- 1D --
			// 1D observations are not used
		} else { // -- 2D --
			// Windows starting at AC below 3 are dropped, and so are windows starting above 1979.
			if((obs.getWinAcStart() >= 3) && (obs.getWinAcStart() <= 1979)) { // avoid injection trail right of TDI window	
				if((obs.getCentralLineGate() == CCD_GATE.NOGATE) && (obs.getCcdGates() == null)) {
					addTwoDMeasures(obs);
				}
			}
		}
	}	

	/**
	 * Fits a discrete transfer per CI line of the input observation, disregarding sporadic cosmic-ray visits, and updates the buffered LUT.
	 * 
	 * @throws GaiaException 
	 */
	private void fit() throws GaiaException
	{
		// The loop starts at AC 14 and steps by hwAcBin, visiting the same indices that
		// addTwoDMeasures fills. With hwAcBin 2 it visits 14, 16, ..., 1978.
		for(int ac=14; ac<=1979; ac+=this.hwAcBin) {
			for(int line=1; line<=this.ciDuration; ++line) {
				this.hist.reset();
				for(final double ciMeasure : this.ciMeasuresByAcAndLine[ac][line]) {
					this.hist.add(ciMeasure);
				}
				// Cells with fewer than 15 measures keep the value 0 and a count of 0 in the LUT
				// rather than an unreliable median.
				if(this.hist.getTotalCount() < this.minTwoDCIMeasures) {
					logger.error("AC"+ac+" L"+line+" Insufficient counts = "+this.hist.getTotalCount());
				} else {
					final double med = this.hist.getMedian();
					this.ciCountsByAcAndLine[ac][line] = this.hist.getTotalCount();
					this.ciByAcAndLine[ac][line] = med;
					// The median is used instead of the mean so that sporadic cosmic-ray hits
					// among the differences do not bias the transfer.
					this.ciErrsByAcAndLine[ac][line] = this.hist.getStandardErrorOnMedian(med,0.02);
				}
			}
		}
	}
	
	/**
	 * Appends, to the measures buffered for each AC, the difference between each injection line sample and each
	 * preceding non-injection sample sharing the same AC.
	 *  
	 * @param obs The current input observation
	 * @throws GaiaException 
	 */
	private void addTwoDMeasures(final RICHCalibrator obs) throws GaiaException
	{
		final short winAcStart = obs.getWinAcStart();
		final byte alSize = obs.getAlSize();
		final float[] debiasedSamplesAdu = obs.getDebiasedSamplesAdu();
		// Samples are stored AL-major, so the sample at (alIdx, acIdx) is found at alIdx*acSize +
		// acIdx. For example, 24 samples with alSize 6 give acSize 4.
		final int acSize = debiasedSamplesAdu.length / alSize;
		final short firstLineNum = obs.getFirstLineNum();
		// for each AC
		for(int acIdx=0; acIdx<acSize; ++acIdx) {
			final int ac = winAcStart + (acIdx*this.hwAcBin);
			if((ac >= 14) && (ac <= 1979)) { // include injection trail and avoid injection trail right of TDI window
				// select the left sample
				for(int leftAlIdx=0; leftAlIdx<(alSize-1); ++leftAlIdx) {
					final int leftLineNum = RICHUtil.getWrappedLineNumber(firstLineNum, leftAlIdx, this.ciPeriod);
					// Left samples must be non-injection lines, so the scan stops at the first
					// injection line or at the period boundary. Only background samples that come
					// before the injection are used as reference.
					if((leftLineNum <= this.ciDuration) || (leftLineNum == this.ciPeriod)) { // stop once the left sample reaches an injection line or the ciPeriod boundary
						break;
					}
					final int leftSampleIdx = (leftAlIdx*acSize) + acIdx;
					final double leftSampleAdu = debiasedSamplesAdu[leftSampleIdx];
					// append measures between the left and right samples
					for(int rightAlIdx=leftAlIdx+1; rightAlIdx<alSize; ++rightAlIdx) {
						// select the right sample
						final int rightLineNum = RICHUtil.getWrappedLineNumber(firstLineNum, rightAlIdx, this.ciPeriod);
						// Every injection line to the right is paired with every valid left
						// sample. One observation can therefore add several correlated measures to
						// the same line.
						if(rightLineNum <= this.ciDuration) { // only injection lines are used as right samples
							final int rightSampleIdx = (rightAlIdx*acSize) + acIdx;
							final double rightSampleAdu = debiasedSamplesAdu[rightSampleIdx];
							// append measure
							final double ciMeasureAdu = rightSampleAdu - leftSampleAdu;
							// The right line number (1 to ciDuration) selects the per-line buffer,
							// which is why column 0 stays empty.
							this.ciMeasuresByAcAndLine[ac][rightLineNum].add(ciMeasureAdu);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates one CiAcProfile LUT per injection line and adds them to the set of LUTs to be appended to the output CiAcLibrary.
	 */
	private void addCiProfileRecordDts() throws GaiaException
	{
		// The gain converts the binned ADU medians to electrons per pixel. For example, a median
		// of 200 ADU with hwAcBin 2 and gain 4 gives 200 / 8 = 25.
		final double gain = GaiaFactory.getCdbDataManager().getFpaGain(this.ccdRow,this.ccdStrip,this.startObmt);
		final List<CiProfileRecordDt> ciLines = new ArrayList<>();
		if(this.ccdStrip.isSm()) {
			final CiProfileRecordDt rec = new CiProfileRecordDtImpl();
			rec.setAcMax(1979.0F);
			rec.setAcMin(14.0F);
			rec.setAlMin(this.startObmt);
			rec.setAlMax(this.startObmt + 1L);
			rec.setCcdRow(this.ccdRow.getCcdRowNumber());
			rec.setCcdStrip(this.ccdStrip.getCcdStripNumber());
			// SM strips get one placeholder record with all-zero LUTs, marked NO_CI_DEFAULT,
			// because no fit is run for them.
			rec.setCiProfileLut(new float[1979]);
			rec.setCiProfileLutCounts(new int[1979]);
			rec.setCiProfileLutErrs(new float[1979]);
			rec.setEndTime(Long.MAX_VALUE);
			rec.setInjectionLength((short)this.ciDuration);
			rec.setInjectionPeriod(this.ciPeriod);
			rec.setIsMeasured(true);
			rec.setIsNormalised(false);
			rec.setLineOffset((short)this.ciDuration);
			rec.setStartTime(this.startObmt);
			rec.setStatus(CiProfileRecordStatus.NO_CI_DEFAULT);
			ciLines.add(rec);
		} else {
			for(int line=1; line<=this.ciDuration; ++line) {
				final float[] ciLine = new float[1979];
				final float[] errsLine = new float[1979];
				final int[] countsLine = new int[1979];
				for(int ac=14; ac<=1979; ac+=this.hwAcBin) {
					// save values to LUT
					ciLine[ac-1] = (float)(this.ciByAcAndLine[ac][line] / (this.hwAcBin*gain));
					errsLine[ac-1] = (float)(this.ciErrsByAcAndLine[ac][line] / (this.hwAcBin*gain));
					countsLine[ac-1] = this.ciCountsByAcAndLine[ac][line];
				}
				final CiProfileRecordDt rec = new CiProfileRecordDtImpl();
				rec.setAcMax(1979.0F);
				rec.setAcMin(14.0F);
				rec.setAlMin(this.startObmt);
				rec.setAlMax(this.startObmt + 1L);
				rec.setCcdRow(this.ccdRow.getCcdRowNumber());
				rec.setCcdStrip(this.ccdStrip.getCcdStripNumber());
				rec.setCiProfileLut(ciLine);
				rec.setCiProfileLutCounts(countsLine);
				rec.setCiProfileLutErrs(errsLine);
				rec.setEndTime(Long.MAX_VALUE);
				rec.setInjectionLength((short)this.ciDuration);
				rec.setInjectionPeriod(this.ciPeriod);
				rec.setIsMeasured(true);
				rec.setIsNormalised(false);
				// The line offset runs from 1-ciDuration to 0 across the injection lines, for
				// example -3..0 when the duration is 4.
				rec.setLineOffset((short)(line-this.ciDuration));
				rec.setStartTime(this.startObmt);
				rec.setStatus(CiProfileRecordStatus.MEASURED);
				ciLines.add(rec);
			}
		}
		// Records accumulate across fitDevice calls, so the library returned by getIDUCiAcLib
		// covers every strip streamed so far.
		this.recs.addAll(ciLines);
	}

}
