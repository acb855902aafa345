package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to mask known pixels (samples) to be treated as defects on a CCD.
 */
public class CCDDefectMasker {

	/** Logger */
	protected static final Logger LOGGER = LoggerFactory
			.getLogger(CCDDefectMasker.class.getCanonicalName());

	/**
	 * Map of defective acs with row/strip as the key
	 */
	private final Map<Device, boolean[]> defectData;

	/** Default constructor */
	public CCDDefectMasker() {

		// The map holds one flag array per device, indexed by AC. A device with no entry in the
		// file has no array.
		defectData = new EnumMap<Device, boolean[]>(Device.class);

		try {
			String dataFilePath = "data/defects/ExtraDefects.asc";
			File dataFile = new File(dataFilePath);
			List<String> lines;
			// A file at the relative path takes precedence over the classpath resource of the same
			// name.
			if (dataFile.exists())
				lines = FileUtils.readLines(dataFile, Charset.defaultCharset());
			else {
				InputStream is = CCDDefectMasker.class
						.getResourceAsStream("/"
								+ "data/defects/ExtraDefects.asc");
				lines = IOUtils.readLines(is, Charset.defaultCharset());
			}
			for (String line : lines) {
				// Lines starting with # are skipped. Every other line must be "row,strip,ac" with
				// integer fields.
				if (line.startsWith("#"))
					continue;
				String[] split = line.split("\\,");
				CCD_ROW ccdRow = CCD_ROW.getCcdRow(Integer.parseInt(split[0]));
				CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(Integer
						.parseInt(split[1]));
				Integer ac = Integer.parseInt(split[2]);
				Device dev = Device.of(ccdRow, ccdStrip);
				boolean[] deviceData = defectData.get(dev);
				if (deviceData == null) {
					// AC runs from 0 to 1979. A repeated entry just sets the same flag again.
					deviceData = new boolean[1980];
					defectData.put(dev, deviceData);
				}
				deviceData[ac] = true;
			}

		} catch (IOException e) {
			// Read failures become unchecked exceptions, so a masker is never built with partial
			// data.
			throw new GaiaRuntimeException(
					"Unable to read CCD defect data file, no masking will be done.");
		}
	}

	/**
	 * Masks defective pixels on a CCD
	 * 
	 * @param dev
	 *            CCD row and CCD strip coordinate of the DEV to consider
	 * @param sampleAcStarts
	 *            Sample AC coordinates along a window
	 * @param sampleAcLengths
	 *            Sample AC lengths along a window
	 * @param ccdDefectMask
	 *            Output sample mask
	 * @param behaviour
	 *            How to mask defective pixels
	 */
	public void processWindow(Device dev, short[] sampleAcStarts,
			byte[] sampleAcLengths, WindowSampleMask[] ccdDefectMask,
			WindowSampleMask behaviour) {

		// The whole mask is reset to VALID on every call, so earlier contents of the array are
		// discarded.
		Arrays.fill(ccdDefectMask, WindowSampleMask.VALID);
		if (defectData.isEmpty())
			return; // no defect data

		boolean[] deviceDefectsByAc = defectData.get(dev);
		if (deviceDefectsByAc == null)
			return; // no masking to do for this CCD
		
    CCD_STRIP ccdStrip = dev.getCcdStrip();
    // SM and AF1 samples are stepped two AC pixels at a time. All other strips are checked pixel
    // by pixel.
    int acStep = ccdStrip.isSm() || ccdStrip.isAf1() ? 2 : 1;

		for (int sampleIdx = 0; sampleIdx < sampleAcStarts.length; sampleIdx++) {
			int sampleAcStart = sampleAcStarts[sampleIdx];
			int sampleAcEnd = sampleAcStart + sampleAcLengths[sampleIdx] - 1;
			if (ccdStrip.isSm()) // SM maximum AC_END is 1979
			  sampleAcEnd = (short) Math.min(sampleAcEnd, 1979);
			if (sampleAcLengths[sampleIdx] == 0)
			  continue; // empty sample
			// mask the sample if any of its AC pixels is defective
			for (int ac = sampleAcStart; ac <= sampleAcEnd; ac += acStep) {
				// One defective pixel is enough to give the whole sample the requested behaviour.
				if (deviceDefectsByAc[ac])
				  ccdDefectMask[sampleIdx] = behaviour;
			}
		}
	}
}
