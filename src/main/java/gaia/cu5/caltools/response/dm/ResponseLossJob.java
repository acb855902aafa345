package gaia.cu5.caltools.response.dm;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.math.LongRange;

/**
 * Wrapper to contain objects representing configurable settings for computing
 * response loss records.
 */
public class ResponseLossJob {

	/**
	 * The files are kept as a plain list so that their order is the order in which a file step, if
	 * one is applied, walks through them.
	 */
	private List<File> aeFiles;
	
	/**
	 * Each of these sets limits the focal-plane regions for which records are computed; an empty
	 * set selects no region at all.
	 */
	private Set<FOV> fovs;
	private Set<CCD_ROW> ccdRows;
	private Set<CCD_STRIP> ccdStrips;
	
	/**
	 * The reference interval gives the times from which reference splines are built. It is kept
	 * apart from the output interval below, so the two may differ.
	 */
	private long refObmtStartNs;
	private long refObmtEndNs;
	/**
	 * Samples whose wave number lies within this margin of the reference wave number count as
	 * reference-like; the margin is in the same 1/µm units.
	 */
	private double refWaveNum;
	private double refWaveNumMargin;
	
	/**
	 * The output binning is driven by start, step and end. With start 0, step 100 and end 1000,
	 * for example, this gives ten OBMT bins, so the step must be positive.
	 */
	private long obmtStartNs;
	private long obmtStepNs;
	private long obmtEndNs;
	/**
	 * This is a short, so the AC bin count cannot exceed 32767.
	 */
	private short numAcBins;
	/**
	 * Only every aeFileStep-th file is meant to be read. A value of 1 reads every file, while 0
	 * cannot serve as a stride.
	 */
	private int aeFileStep;
	private double gZeroPoint;
	
	/**
	 * These times are nanosecond OBMT values, held as a list of boxed longs.
	 */
	private List<Long> deconObmtNs;
	/**
	 * Each range covers an OBMT interval in nanoseconds that is to be treated as bad.
	 */
	private List<LongRange> badTimeIntervals;

	/**
	 * @return the aeFiles
	 */
	public List<File> getAeFiles() {
		return aeFiles;
	}

	/**
	 * @param aeFiles the aeFiles to set
	 */
	public void setAeFiles(List<File> aeFiles) {
		this.aeFiles = aeFiles;
	}

	/**
	 * @return the fovs
	 */
	public Set<FOV> getFovs() {
		return fovs;
	}

	/**
	 * @param fovs the fovs to set
	 */
	public void setFovs(Set<FOV> fovs) {
		this.fovs = fovs;
	}

	/**
	 * @return the ccdRows
	 */
	public Set<CCD_ROW> getCcdRows() {
		return ccdRows;
	}

	/**
	 * @param ccdRows the ccdRows to set
	 */
	public void setCcdRows(Set<CCD_ROW> ccdRows) {
		this.ccdRows = ccdRows;
	}

	/**
	 * @return the ccdStrips
	 */
	public Set<CCD_STRIP> getCcdStrips() {
		return ccdStrips;
	}

	/**
	 * @param ccdStrips the ccdStrips to set
	 */
	public void setCcdStrips(Set<CCD_STRIP> ccdStrips) {
		this.ccdStrips = ccdStrips;
	}

	/**
	 * @return the refObmtStartNs
	 */
	public long getRefObmtStartNs() {
		return refObmtStartNs;
	}

	/**
	 * @param refObmtStartNs the refObmtStartNs to set
	 */
	public void setRefObmtStartNs(long refObmtStartNs) {
		this.refObmtStartNs = refObmtStartNs;
	}

	/**
	 * @return the refObmtEndNs
	 */
	public long getRefObmtEndNs() {
		return refObmtEndNs;
	}

	/**
	 * @param refObmtEndNs the refObmtEndNs to set
	 */
	public void setRefObmtEndNs(long refObmtEndNs) {
		this.refObmtEndNs = refObmtEndNs;
	}

	/**
	 * @return the refWaveNum
	 */
	public double getRefWaveNum() {
		return refWaveNum;
	}

	/**
	 * @param refWaveNum the refWaveNum to set
	 */
	public void setRefWaveNum(double refWaveNum) {
		this.refWaveNum = refWaveNum;
	}

	/**
	 * @return the refWaveNumMargin
	 */
	public double getRefWaveNumMargin() {
		return refWaveNumMargin;
	}

	/**
	 * @param refWaveNumMargin the refWaveNumMargin to set
	 */
	public void setRefWaveNumMargin(double refWaveNumMargin) {
		this.refWaveNumMargin = refWaveNumMargin;
	}

	/**
	 * @return the obmtStartNs
	 */
	public long getObmtStartNs() {
		return obmtStartNs;
	}

	/**
	 * @param obmtStartNs the obmtStartNs to set
	 */
	public void setObmtStartNs(long obmtStartNs) {
		this.obmtStartNs = obmtStartNs;
	}

	/**
	 * @return the obmtStepNs
	 */
	public long getObmtStepNs() {
		return obmtStepNs;
	}

	/**
	 * @param obmtStepNs the obmtStepNs to set
	 */
	public void setObmtStepNs(long obmtStepNs) {
		this.obmtStepNs = obmtStepNs;
	}

	/**
	 * @return the obmtEndNs
	 */
	public long getObmtEndNs() {
		return obmtEndNs;
	}

	/**
	 * @param obmtEndNs the obmtEndNs to set
	 */
	public void setObmtEndNs(long obmtEndNs) {
		this.obmtEndNs = obmtEndNs;
	}

	/**
	 * @return the numAcBins
	 */
	public short getNumAcBins() {
		return numAcBins;
	}

	/**
	 * @param numAcBins the numAcBins to set
	 */
	public void setNumAcBins(short numAcBins) {
		this.numAcBins = numAcBins;
	}

	/**
	 * @return the aeFileStep
	 */
	public int getAeFileStep() {
		return aeFileStep;
	}

	/**
	 * @param aeFileStep the aeFileStep to set
	 */
	public void setAeFileStep(int aeFileStep) {
		this.aeFileStep = aeFileStep;
	}

	/**
	 * @return the gZeroPoint
	 */
	public double getgZeroPoint() {
		return gZeroPoint;
	}

	/**
	 * @param gZeroPoint the gZeroPoint to set
	 */
	public void setgZeroPoint(double gZeroPoint) {
		this.gZeroPoint = gZeroPoint;
	}

	/**
	 * @return the deconObmtNs
	 */
	public List<Long> getDeconObmtNs() {
		return deconObmtNs;
	}

	/**
	 * @param deconObmtNs the deconObmtNs to set
	 */
	public void setDeconObmtNs(List<Long> deconObmtNs) {
		this.deconObmtNs = deconObmtNs;
	}

	/**
	 * @return the badTimeIntervals
	 */
	public List<LongRange> getBadTimeIntervals() {
		return badTimeIntervals;
	}

	/**
	 * @param badTimeIntervals the badTimeIntervals to set
	 */
	public void setBadTimeIntervals(List<LongRange> badTimeIntervals) {
		this.badTimeIntervals = badTimeIntervals;
	}
}
