package gaia.cu5.caltools.ccd.util;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.server.FastTimeLine;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing the computation of CTDN for CalTools TDN based gain calculation procedure.
 *
 * To get the values of the tdn estimates use
 * <pre>
 * GainTDNUtil.getCalToolsTDN(tb.getCcdRow(), tb.getCcdStrip(), time)
 * </pre>
 */
public class GainTDNUtil {

	/** Log object for this class */
	protected static final Logger logger = LoggerFactory.getLogger(GainTDNUtil.class);


	/** Temporal Data Noise FastTimeLine by Device */
	private static Map<Device,FastTimeLine<Double>> tdnFtlByDev;
	static {
		// A failure here surfaces as a class-initialisation error, so the class is unusable for
		// the rest of the run.
		try {
			readData();
		} catch (GaiaException | IOException e) {
			throw new GaiaRuntimeException("Unable to initialise utility class", e);
		}
	}

	/**
	 * Get the CalTools Temporal Data Noise.
	 *
	 * @param ccdRow CCD ROW.
	 * @param ccdStrip CCD strip/line.
	 * @param obmtNs Observation time in nanoseconds
	 * @return CalTools TDN in electrons.
	 * @throws GaiaException Thrown if the time line query fails.
	 */
	public static double getCalToolsTDN(CCD_ROW ccdRow, CCD_STRIP ccdStrip, long obmtNs) throws GaiaException {
		// A device absent from the data file gives a null here, so hasData should be checked
		// first.
		return tdnFtlByDev.get(Device.of(ccdRow, ccdStrip)).query(obmtNs);
	}

	/**
	 * Tells whether TDN data are available for the given device.
	 *
	 * @param ccdRow CCD ROW.
	 * @param ccdStrip CCD strip/line.
	 * @return true if data exist for the device
	 */
	public static boolean hasData(CCD_ROW ccdRow, CCD_STRIP ccdStrip) {
		return tdnFtlByDev.containsKey(Device.of(ccdRow, ccdStrip));
	}

	private static void readData() throws IOException, GaiaInvalidDataException  {

		String dataFilePath = "data/GainTDN/BMMV-RSE-Dec2016.asc";
		File dataFile = new File(dataFilePath);
		List<String> lines;
		// A file at the relative path on disk takes precedence over the classpath resource of the
		// same name.
		if (dataFile.exists()) {
			lines = FileUtils.readLines(dataFile, Charset.defaultCharset());
		} else {
			InputStream is = GainTDNUtil.class.getResourceAsStream("/"+dataFilePath);
			lines = IOUtils.readLines(is, Charset.defaultCharset());
		}
		tdnFtlByDev = new EnumMap<>(Device.class);
		for (String line : lines) {
			if (line.startsWith("#")) {
				continue;
			}
			// Fields are single-space separated; field 2 is the row, 3 the strip and 5 the TDN in
			// electrons.
			String[] split = line.split(" ");
			CCD_ROW ccdRow = CCD_ROW.getCcdRow(Integer.parseInt(split[2]));
			CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(Integer.parseInt(split[3]));
			double tdnElectron = Double.parseDouble(split[5]);
			TreeMap<Long,Double> tdnTl = new TreeMap<>();
			// Each device gets a single TDN value keyed at the OBMT of revolution 0, so every
			// query returns that one value.
			tdnTl.put(TimeUtil.getApproxObmtNsFromRev(0.0), tdnElectron);
			FastTimeLine<Double> tdnFtl = new FastTimeLine<>(tdnTl);
			// A repeated device line replaces the earlier one, so the last line for a device wins.
			tdnFtlByDev.put(Device.of(ccdRow, ccdStrip), tdnFtl);
		}
	}
}
