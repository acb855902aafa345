package gaia.cu5.caltools.ccd.fitter;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.fl.dmimpl.CrBackgroundRecordDtImpl;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CrBackgroundLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.util.ChargeReleaseTemplateServer;
import gaia.cu5.caltools.ccd.util.CrBackgroundLibraryValidator;
import gaia.cu5.caltools.ccd.util.InjectionDistanceServer;
import gaia.cu5.caltools.ccd.util.RICHUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.observation.ObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRFitter is the class used to fit the Radiation Damage parameter of each CCD. It is a variant of the CI Fitter where instead of fitting for the transfer, a single damage parameter m is fitted.
 *
 */
public class CRFitter {

	/** Class logger */
	protected final Logger logger = LoggerFactory.getLogger(CRFitter.class.getCanonicalName());

	/** Time span's start instant of the current library */
	private final long startObmt;

	/** Current CCD row */
	private CCD_ROW ccdRow;
	
	/** Current CCD strip */
	private CCD_STRIP ccdStrip;
	
	/** CI injection period: 2 kTDI for AF and 5 kTDI for XP */
	private int ciPeriod;
	/** CI injection duration: 4 TDIs */
	private int ciDuration;

	/** Charge release background records for all strips */
	private final List<CrBackgroundRecordDt> recs;
    
	/** One-dimensional charge release model fitter for the current strip */
	private OneDCRFitter fitter;
	
	/** Whether to skip the Cr background library validation */
	private final boolean validationDisabled = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.ccd.fitter.validationDisabled");
	
	/**
	 * Constructor. Initialise some fields.
	 * 
	 * @param startObmt
	 * @throws GaiaInvalidDataException
	 */
	public CRFitter(final long startObmt) throws GaiaInvalidDataException 
	{
		this.startObmt = startObmt;
		this.recs = new ArrayList<>();
	}

	/**
	 * Creates a model fitter for the current strip, streams the suitable observations to it, fits the damage parameter
	 * and records the result. SM strips are skipped.
	 * 
	 * @param ccdRow Current CCD row
	 * @param ccdStrip Current CCD strip
	 * @param calibrators List of RICH calibrators for the current strip
	 * @throws GaiaException 
	 */
	public void fitDevice(final CCD_ROW ccdRow, final CCD_STRIP ccdStrip, final List<RICHCalibrator> calibrators) throws GaiaException
	{
		if (ccdStrip.isSm()) {
			return;
		}
		reset(ccdRow,ccdStrip);
		this.fitter = new OneDCRFitter(this.ciPeriod,this.ciDuration,ccdRow,ccdStrip,this.startObmt);
		logger.info("Number of input calibrators = "+calibrators.size());
		for(final RICHCalibrator obs : calibrators) {
			addObservation(obs);
		}
		this.fitter.fit();
		addCrBackgroundRecordDt();
	}

	/**
	 * Resets the fitter
	 * @param ccdRow
	 * @param ccdStrip
	 * @throws GaiaException 
	 */
	private void reset(final CCD_ROW ccdRow, final CCD_STRIP ccdStrip) throws GaiaException
	{
		this.ccdRow = ccdRow;
		this.ccdStrip = ccdStrip;
		this.ciDuration = 4;
		// Every non-AF strip, not only XP, is given the 5000 period; SM strips return before this
		// point.
		this.ciPeriod = (ccdStrip.isAf()) ? (2000) : (5000);
	}

	/**
	 * Filters the input calibrators, guards against observations with CI injection, and passes the selected
	 * observations to the fitter. Two-dimensional observations are only used on AF1, after marginalisation.
	 * 
	 * @param obs
	 * @throws GaiaException 
	 */
	private void addObservation(final RICHCalibrator obs) throws GaiaException
	{
		// Guard against gated observations
		final CCD_GATE[] ccdGates = obs.getCcdGates();
		final CCD_GATE centralLineGate = obs.getCentralLineGate();
		if(!((centralLineGate == CCD_GATE.NOGATE) && (ccdGates == null))) {
			return;
		}

		// Guard against observation edges
		final short winAcStart = obs.getWinAcStart();
		// The upper bound of 1968 keeps the whole AC extent of the window inside the AC range used
		// for the fit.
		if(!((winAcStart >= 14) && (winAcStart <= (1968)))) {
			return;
		}

		// Guard against first line numbers outside the CI period
		if(!((obs.getFirstLineNum() >= 1) && (obs.getFirstLineNum() <= this.ciPeriod))) {
			return;
		}

		// A sample that is exactly zero excludes the whole 1D readout. Double.compare treats -0.0
		// as different from 0.0, so negative zero does not trigger the exclusion.
		if(RICHUtil.isOneD(obs)) { // 1. For one-D readouts, filter out observation if it contains at least one zero value.
			final float[] debiasedSamplesAdu = obs.getDebiasedSamplesAdu();
			for(final double sample : debiasedSamplesAdu) {
				if(Double.compare(sample, 0d) == 0) {
					return;
				}
			}
		} else { // 2. if active window is on AF1, marginalise; other two-D observations are not used
			if(!this.ccdStrip.isAf1()) {
				// 2D readouts on AF1 pass the injection check below and are collapsed to 1D before
				// fitting; on other strips they are ignored.
				return;
			}
		}

		if(this.ccdStrip.isAf()) {
			// 3. Guard against CI injection observed as light by comparing first line number from transit-id with predicted first line number
			final boolean isWideWindow = !obs.getCcdStrip().isAf1();
			final byte sp1Class = 3;
			final SwsInfo swsInfo = SwsUtil.getSwsInfo(obs.getTransitId(),this.ccdStrip,sp1Class,isWideWindow);
			final long[] windowAlcoords = ObservationUtils.getWindowAlcoords(this.ccdStrip, SamplingStrategy.TRANSMITTED, obs.getTransitId(), 0L, (byte) 0, isWideWindow, sp1Class, swsInfo);
			final long windowStartTdi1 = windowAlcoords[0];
			final short simpleDistCI = InjectionDistanceServer.getSimpleDistCI(TransitIdParser.getCcdRowEnum(obs.getTransitId()), this.ccdStrip, windowStartTdi1, obs.getAlSize());
			// The predicted first line is the distance to the last injection plus the injection
			// duration, wrapped into 1..ciPeriod. For example, with period 2000, a distance of
			// 1998 gives 2002, which becomes 2.
			int predFirstLineNum = simpleDistCI + this.ciDuration;
			if(predFirstLineNum > this.ciPeriod) {
				predFirstLineNum -= this.ciPeriod;
			}
			// A mismatch means the window timing does not agree with the injection schedule, so
			// the samples could contain injected charge read as light.
			if(obs.getFirstLineNum() != predFirstLineNum) {
				return;
			}
		}
		if(RICHUtil.isOneD(obs)) {
			this.fitter.addOneDObservation(obs);
		} else {
			this.fitter.addOneDObservation(RICHUtil.marginaliseCalibrator(obs));
		}
	}
	
	/**
	 * Appends a new CrBackgroundRecordDt containing the fitted value of m, its error and its status.
	 */
	private void addCrBackgroundRecordDt() throws GaiaException {
		final double m = this.fitter.getM();
		final double mErr = this.fitter.getMErr();
		final CrBackgroundRecordDt record = new CrBackgroundRecordDtImpl();
		record.setEndTime(Long.MAX_VALUE);
		record.setIsMeasured(true);
		record.setStartTime(this.startObmt);
		record.setCcdRow(this.ccdRow.getCcdRowNumber());
		record.setCcdStrip(this.ccdStrip.getCcdStripNumber());
		record.setIsNormalised(false);
		// The solution id records which charge release template this fitted damage parameter
		// belongs to.
		record.setSolutionId(ChargeReleaseTemplateServer.getChargeReleaseTemplate(Device.of(this.ccdRow,this.ccdStrip)).getSolutionId());
		record.setStatus(CrBackgroundRecordStatus.MEASURED);
		record.setDamageParam((float)m);
		record.setDamageParamErr((float)mErr);
		this.recs.add(record);
	}
	
	/**
	 * Creates a new CrBackgroundLibrary containing the records of all strips streamed.
	 * @return The new CrBackgroundLibrary
	 * @throws GaiaException 
	 */
	public CrBackgroundLibrary getIDUCrBackgroundLib() throws GaiaException 
	{
	   	final CrBackgroundRecordDt[] allRecsArr = new CrBackgroundRecordDt[this.recs.size()];
	   	this.recs.toArray(allRecsArr);

		final CrBackgroundLibrary iduLib = new CrBackgroundLibraryImpl();
		iduLib.setCrBackgroundRecords(allRecsArr);
		iduLib.setLibraryStatus(ODCLibraryStatus.FITTED);
		iduLib.setObmtStartTime(this.startObmt);
		if (validationDisabled) {
			iduLib.setAutoQualificationStatus(ODCQualificationStatus.GOOD);
		} else {
			final CrBackgroundLibraryValidator validator = new CrBackgroundLibraryValidator(iduLib, false);
			iduLib.setAutoQualificationStatus(validator.getAutoStatus());
		}
		return iduLib;
	}

}
