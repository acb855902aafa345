package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods useful to deal with injected trains being reported in Photoelectrons (pe). Specifically
 * the method {@link #getSimpleDistToLastCI(BasicObservation, CCD_STRIP)} returns the distance to the last CI in CIdev before the
 * last gate present in the window closest to the centre of the window. For CIs immediately preceding the final
 * algorithm we then use the train derived injection gain to scale the measured train fluxes from electrons to pes.
 * Therefore in the IPD processing we will process CI trains as either:
 * <ul>
 * <li>CIs immediately preceding the algorithm charges in electrons</li>
 * <li>All the other CIs as Pes which are converted to electrons on the fly using the injection calibration</li>
 * </ul>
 * For what concerns this class we implement a simple stateless distance computation optimised for speed which we apply
 * to AF and XP windows, see {@link #getSimpleDistToLastCI(BasicObservation, CCD_STRIP)}.
 * Notice: For simplicity we consider only CIs found in the transmitted al range of al. This throughout the code is done
 * using a ({@link SamplingStrategy#TRANSMITTED}) sampling strategy.
 * Notice: For the purpose of IPD processing we consider none of the CIs as "merged".
 */
public class InjectionDistanceServer {

  /** The Log object */
  protected static final Logger LOGGER = LoggerFactory.getLogger(InjectionDistanceServer.class.getCanonicalName());

  /** Fixed characteristics of TDI1 on AF CI signal generation */
  private static final short AF_INJ_PERIOD_TDI1 = 2000;

  /** Fixed characteristics of TDI1 on XP CI signal generation */
  private static final short XP_INJ_PERIOD_TDI1 = 5000;

  /**
   * Fixed characteristics of TDI1 on (AF and XP) CI signal generation.
   * Notice this number is currently the same for AF and XP.
   */
  private static final short INJ_DURATION_TDI1 = 4;

  /**
   * Per device, this maps each injection range start to its end, both in TDI1. Sorted keys let
   * floorEntry find the range covering a time.
   */
  private static Map<Device, TreeMap<Long, Long>> rangesByDev = new HashMap<>();
  static {
    try {
      String dataFilePath = PropertyLoader.getProperty(InjectionDistanceServer.class.getName() + ".dataFilePath");
      File dataFile = new File(dataFilePath);
      List<String> lines;
      if (dataFile.exists()) {
        lines = FileUtils.readLines(dataFile, Charset.defaultCharset());
      } else {
        InputStream is = InjectionDistanceServer.class.getResourceAsStream("/" + dataFilePath);
        lines = IOUtils.readLines(is, Charset.defaultCharset());
      }
      for (String line : lines) {
        if (line.startsWith("#")) {
          continue;
        }
        String[] split = line.split(" ");
        CCD_ROW ccdRow = CCD_ROW.getCcdRow(Integer.parseInt(split[0]));
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(Integer.parseInt(split[1]));
        long firstInjTdi1 = Long.parseLong(split[2]);
        long lastInjTdi1 = Long.parseLong(split[3]);

        Device dev = Device.of(ccdRow, ccdStrip);
        TreeMap<Long, Long> rangeEndsByStarts = rangesByDev.get(dev);
        if (rangeEndsByStarts == null) {
          rangeEndsByStarts = new TreeMap<>();
          rangesByDev.put(dev, rangeEndsByStarts);
        }
        // A repeated start for the same device overwrites the earlier end.
        rangeEndsByStarts.put(firstInjTdi1, lastInjTdi1);
      }
    } catch (IOException e) {
      throw new GaiaRuntimeException("Unable to read injection data file.");
    }
  }


  /**
   * Returns simple distance to last CI on AF and XP. Notice for consistency with existing IPD code the distance is computed
   * between the centre of the window and the initial line of the last train.
   * Therefore instead of returning 0 when we are in a CI, as advertised,
   * this returns the distance to the following CI as if "assuming" that using the centre of a this CI's bulk as the first
   * CI of the train the distance would be 0 while actually it would be (INJ_PERIOD_TDI1-INJ_DURATION_TDI1).
   *
   * The distance is expressed in pixels. Wrt a range such as [ fromAl, toAl ] we return
   * the largest valid distance up to toAl, therefore masked rows in the (area of the window) between fromAl and toAl
   * are ignored. Can be {@link Short#MIN_VALUE}.
   * <br>
   * <br>
   *
   * Notice: in the simple setting of non-merged CIs the "train centre" refers to the following example for AF1 nominal:
   * <br>
   *
   * <pre>
   *
   * ----AC----
   * |
   * |                        0     0               0     <----   centre of the train
   * |                          0     0           0
   * |                            0     0       0
   * |                              0     000000
   * |                                 ^    ^   ^
   * |                                 t=0  t=1 t=2         "t" refers to the TDI steps count starting from the
   * |
   * </pre>
   *
   * @param ccdRow electronically defined CCD ROW
   * @param ccdStrip electronically defined CCD strip/column
   * @param windowStartTdi1 the starting TDI1 of the window.
   * @param winAlSizeTdi1 the AL size of the window expressed in AL pixels.
   * @return simple distance in pixels between the centre of the window and the start of the last CI of the last train before it,
   *         as described in the description of this method. If we are on SM or past the last injection range then
   *         Short.MIN_VALUE is returned
   * @throws GaiaException if the device is not supported
   */
  public static final short getSimpleDistCI(CCD_ROW ccdRow, CCD_STRIP ccdStrip, long windowStartTdi1, int winAlSizeTdi1) throws GaiaException {

    if (ccdStrip.isSm()) {
      return Short.MIN_VALUE;
    }

    boolean isAfOrXp = ccdStrip.isAf() || ccdStrip.isXp();

    // ROW4 AF9_WFS is refused along with every non-AF, non-XP strip.
    if (!isAfOrXp || ccdRow == CCD_ROW.ROW4 && ccdStrip == CCD_STRIP.AF9_WFS) {
      throw new GaiaException("Requested device [" + ccdRow + " " + ccdStrip + "] is not supported");
    }

    Device dev = Device.of(ccdRow, ccdStrip);
    int injPeriodTdi = ccdStrip.isAf() ? AF_INJ_PERIOD_TDI1 : XP_INJ_PERIOD_TDI1;


    // A device with no ranges loaded gives null here and fails with a NullPointerException.
    TreeMap<Long, Long> rangeEndsByStarts = rangesByDev.get(dev);
    long windowCentreTdi1 = windowStartTdi1 + (winAlSizeTdi1 / 2);

    Map.Entry<Long, Long> floorEntry = rangeEndsByStarts.floorEntry(windowCentreTdi1);
    if (floorEntry == null) {
      // A centre before the first range start falls back to the first range, so the modulo below
      // can start from a negative difference.
      floorEntry = rangeEndsByStarts.firstEntry();
    }
    Long rangeStartTdi1 = floorEntry.getKey();
    Long rangeEndTdi1 = floorEntry.getValue();

    if (windowCentreTdi1 >= rangeEndTdi1 + injPeriodTdi) {
      // We are over the last injection, we do not even consult the range
      return Short.MIN_VALUE;
    }

    // using start of last of the first train to compute modulo
    long rangeStartFinalLineTdi1 = rangeStartTdi1 + INJ_DURATION_TDI1 - 1;
    // Distances are measured from the last line of the first injection, rangeStart + 3. For AF
    // with the range start at 0, a centre of 4103 gives (4103-3)%2000 = 100.
    short predDistCi = (short) ((windowCentreTdi1 - rangeStartFinalLineTdi1) % injPeriodTdi);
    // This moves the distance from the window centre to the window start. Negative values,
    // including those from centres before the range, are wrapped up by whole periods.
    predDistCi -= (winAlSizeTdi1 / 2);

    while (predDistCi < 0) {
      predDistCi += injPeriodTdi;
    }

    return predDistCi;
  }

  /**
   * Returns the period of CI injections, in AL TDIs, in the given timeline.
   *
   * TODO - has to be improved to take into account the injection set.
   *
   * @param af1ObmtNs OBMT in Ns of the reference AF1 preceding the window
   * @param ccdRow ccdRow
   * @param ccdStrip ccdStrip
   * @return the period of the injections in TDIs
   */
  public static short getCIPeriod(long af1ObmtNs, CCD_ROW ccdRow, CCD_STRIP ccdStrip) {

    return ccdStrip.isAf() ? AF_INJ_PERIOD_TDI1 : XP_INJ_PERIOD_TDI1;
  }

  /**
   * Returns the (simple) CI injection duration.
   * TODO - has to be improved to take into account the injection set.
   * @param af1ObmtNs OBMT in Ns of the reference AF1 preceding the window to which the chi square statistics, that will
   * be searched for an N-TDI-duration CI, refers.
   * @param ccdRow ccd ccdRow
   * @param ccdStrip ccd strip
   * @return the (simple) CI injection duration expressed as number of TDIs in AL.
   *
   */
  public static short getCIDuration(long af1ObmtNs, CCD_ROW ccdRow, CCD_STRIP ccdStrip) {
    return INJ_DURATION_TDI1;
  }

  /**
   * Returns simple distance to last CI on AF and XP. See {@link #getSimpleDistCI(CCD_ROW, CCD_STRIP, long, int)}
   * that allows computing the distance to CIs starting from either an ongoing train (e.g. we are now in the middle of one)
   * or the first CI of the last train before the window under the assumption that:
   * <ul>
   * <li>for any line of the (transmitted) window the distance to the last CI is assumed to be
   * the SAME
   * so by implementation you get same results at the a call to {@link #getSimpleDistCI(CCD_ROW, CCD_STRIP, long, int)}</li>
   * <li>if the window lies past the last injection range the method will return Short.MIN_VALUE</li>
   * </ul>
   * Notice: {@link BasicObservationUtils#getWindowAlCoords(BasicObservation, CCD_STRIP, SamplingStrategy)} is used to obtain
   * the window range to use.
   *
   * @param bo Basic observation the distance to the closest CI is computed for.
   * @param ccdStrip The ccdStrip used to select the right CI timeline among those found in the basic observation.
   * @return simple distance in pixels between the specified window and the start of the closest CI.
   *         If we are on SM then Short.MIN_VALUE is returned.
   *         Notice: it may return Short.MIN_VALUE also when the window lies past the last injection range.
   * @throws GaiaException if the timeline does not exist for the the required strip
   */
  public static short getSimpleDistToLastCI(BasicObservation bo, CCD_STRIP ccdStrip) throws GaiaException {

    long[] windowAlCoords = BasicObservationUtils.getWindowAlCoords(bo, ccdStrip, SamplingStrategy.TRANSMITTED);
    long windowStartTdi1 = windowAlCoords[0];
    // The window coordinates are inclusive at both ends, hence the +1.
    int windowAlSizeTdi1 = (int) (windowAlCoords[1] - windowStartTdi1 + 1L);
    return getSimpleDistCI(TransitIdParser.getCcdRowEnum(bo.getTransitId()), ccdStrip, windowStartTdi1, windowAlSizeTdi1);
  }

  /**
   * Overloaded version of {@link #getSimpleDistToLastCI(BasicObservation, CCD_STRIP)} for speed
   */
  public static short getSimpleDistToLastCI(BasicObservation bo, SwsInfo swsInfo) throws GaiaException {

    long windowStartTdi1 =
        BasicObservationUtils.getWindowAlCoords(bo, swsInfo.getCcdStrip(), SamplingStrategy.TRANSMITTED, swsInfo)[0];
    return getSimpleDistCI(swsInfo.getCcdRow(), swsInfo.getCcdStrip(), windowStartTdi1, swsInfo.getAlPixels());
  }

  /**
   * Returns the OBMT time range within which injections are found in the dataset for the given device.
   * Notice: this simply looks at the injection interval range boundaries cached in memory
   *
   * @param dev the {@link Device} the query applies to.
   * @return the OBMT time range within which injections are found in the dataset for the given device.
   */
  public static long[] getInjectionCoverageOBMTRange(Device dev) {

    int injPeriodTdi = dev.getCcdStrip().isAf() ? AF_INJ_PERIOD_TDI1 : XP_INJ_PERIOD_TDI1;

    TreeMap<Long, Long> ranges = rangesByDev.get(dev);

    long[] obmtRangeLimits = new long[2];
    obmtRangeLimits[0] = ranges.firstKey();
    // The upper limit extends one period past the last range end, matching the cut-off in
    // getSimpleDistCI.
    obmtRangeLimits[1] = ranges.lastEntry().getValue() + injPeriodTdi;

    return obmtRangeLimits;
  }
}
