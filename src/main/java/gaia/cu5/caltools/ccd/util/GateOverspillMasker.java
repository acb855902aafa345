/*
 * Loads a space-separated calibration table of CCD row, strip, gate and AC pixel coordinate into
 * per-device, per-gate sets of AC positions. It then marks window samples as contaminated when
 * their AC pixel span covers one of those positions on a gated AL line. The constructor reads the
 * table from the relative path on disk if that file exists, and otherwise from the classpath
 * resource at the same path. processWindow resets the caller's mask and chooses which AL lines to
 * test, and processLine checks every AC sample on one line.
 */
package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.infra.dataset.Device;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing the masking of gate overspill artifacts.
 */
public class GateOverspillMasker {

	/** The Log object */
	protected static final Logger LOGGER = LoggerFactory.getLogger(GateOverspillMasker.class.getCanonicalName());

	/**
	 * Maps device to gate to the sorted AC pixel coordinates listed for it; when this is empty,
	 * processWindow leaves every sample VALID.
	 */
	private final Map<Device, Map<CCD_GATE, Set<Integer>>> gateSpillData;

	public GateOverspillMasker() {
		gateSpillData = new EnumMap<>(Device.class);

		try {
			String dataFilePath = "data/gateSpill/GateSpillStats_FEATURES_V3.asc";
			File dataFile = new File(dataFilePath);
			List<String> lines;
			if (dataFile.exists()) {
				lines = FileUtils.readLines(dataFile, Charset.defaultCharset());
			} else {
				InputStream is = GateOverspillMasker.class.getResourceAsStream("/" + dataFilePath);
				lines = IOUtils.readLines(is, Charset.defaultCharset());
			}
			for (String line : lines) {
				if (line.startsWith("#")) {
					continue;
				}
				// Fields are split on single spaces, so columns 0 to 3 must be row, strip, gate
				// and AC in that order.
				String[] split = line.split(" ");
				CCD_ROW ccdRow = CCD_ROW.getCcdRow(Integer.parseInt(split[0]));
				CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(Integer.parseInt(split[1]));
				CCD_GATE ccdGate = CCD_GATE.getCcdGate(Integer.parseInt(split[2]));
				Integer ac = Integer.parseInt(split[3]);

				Device dev = Device.of(ccdRow, ccdStrip);
				// Inner maps and sets are created on first use, and a repeated AC entry collapses
				// into the set.
				Map<CCD_GATE, Set<Integer>> deviceData = gateSpillData.get(dev);
				if (deviceData == null) {
					deviceData = new EnumMap<>(CCD_GATE.class);
					gateSpillData.put(dev, deviceData);
				}
				Set<Integer> gateData = deviceData.get(ccdGate);
				if (gateData == null) {
					gateData = new TreeSet<>();
					deviceData.put(ccdGate, gateData);
				}
				gateData.add(ac);
			}
		} catch (IOException e) {
			throw new GaiaRuntimeException("Unable to read gate spill calibration data file, no masking will be done.");
		}
	}

	/**
	 * Masks a composite time line applying the gate overspill
	 * 
	 * @param obsWin window under analysis
	 * @param gateOverspillMask resulting mask (out)  
	 * 
	 */
	public void processWindow(ObservationWindow obsWin, WindowSampleMask[] gateOverspillMask) {
		// The whole mask is reset first, so every early return below leaves an all-VALID mask of
		// the length the caller allocated.
		Arrays.fill(gateOverspillMask, WindowSampleMask.VALID);

		if (gateSpillData.isEmpty()) {
			return;
		}

		if (obsWin.getCcdStrip().isSm()) {		
			return;
		}

		CCD_GATE centralSampleGate = obsWin.getCcdGate();
		boolean hasComplexGate = obsWin.hasComplexGate();

		// A window counts as gated when its central gate is not NOGATE or when it has a complex
		// gate.
		boolean windowHasGatedLine = centralSampleGate != CCD_GATE.NOGATE || hasComplexGate;

		if (windowHasGatedLine) {
			Device dev = Device.of(obsWin.getCcdRow(), obsWin.getCcdStrip());
			Map<CCD_GATE, Set<Integer>> deviceData = gateSpillData.get(dev);
			if (deviceData == null) {
				return;
			}

			CCD_GATE postWindowGate = CCD_GATE.NOGATE;
			byte numSwSamplesAL = obsWin.getNumSwSamplesAL();

			if (hasComplexGate) {
				CCD_GATE[] ccdGates = obsWin.getComplexCcdGates();
				// The gate after the window is taken as ungated, as for a single-gated window,
				// so the last line is checked whenever it is gated shorter.
				postWindowGate = CCD_GATE.NOGATE;
				for (int alIdx = 0; alIdx < numSwSamplesAL; alIdx++) {
					CCD_GATE gate = ccdGates[alIdx];
					CCD_GATE nextGate = (alIdx == numSwSamplesAL - 1) ? postWindowGate : ccdGates[alIdx + 1];
					// For the last line, nextGate is NOGATE, so that line is tested when its gate
					// length is below NOGATE's.
					if (gate.getGateLength() < nextGate.getGateLength()) {	//gate shorter than the next one
						processLine(deviceData.get(gate), alIdx, obsWin, gateOverspillMask);
					}
				}
			} else {
				// A single-gated window has only its last AL line tested, at index numSwSamplesAL
				// - 1.
				processLine(deviceData.get(centralSampleGate), numSwSamplesAL - 1, obsWin, gateOverspillMask);
			}
		}

	}

	private static void processLine(Set<Integer> gateSpillCoords, int alIdx, ObservationWindow obsWin,
			WindowSampleMask[] gateOverspillMask) {

		// A gate with no entries for this device leaves the line unmasked.
		if (gateSpillCoords == null) {
			return;
		}
		byte numSwSamplesAC = obsWin.getNumSwSamplesAC();
		for (int acIdx = 0; acIdx < numSwSamplesAC; acIdx++) {

			// Samples are stored AL-major, so with 12 AC samples per line, alIdx 2 and acIdx 3
			// give index 27.
			int sampleIdx = alIdx * numSwSamplesAC + acIdx;
			short sampleAcStart = obsWin.getSampleAcStarts()[sampleIdx];
			byte sampleAcLength = obsWin.getSampleAcLengths()[sampleIdx];
			// The end is inclusive: a start of 100 with a length of 4 covers AC pixels 100 to 103.
			int sampleAcEnd = sampleAcStart + sampleAcLength - 1;
			for (int ac = sampleAcStart; ac <= sampleAcEnd; ac++) {
				if (gateSpillCoords.contains(ac)) {
					// One matching AC pixel is enough to mark the sample, so the scan stops there.
					gateOverspillMask[sampleIdx] = WindowSampleMask.CONTAMINATED;
					break;
				}
			}
		}
	}
}
