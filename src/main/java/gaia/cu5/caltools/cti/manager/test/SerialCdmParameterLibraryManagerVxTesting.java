/*
 * Shared fixture for the serial CDM manager tests. Before each test it seeds the random generator,
 * loads a custom CDB, and builds a bias manager from default AF non-uniformity parameters, stored
 * bias records and object logs. It then derives an 18-TDI OBMT window from the logged transits and
 * fills a random input line for subclasses to use.
 */
package gaia.cu5.caltools.cti.manager.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.fl.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idu.dm.BiasRecordDt;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.biasnonuniformity.manager.test.BiasNuManagerTest;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityDefaultUtils;
import gaia.cu5.caltools.cti.manager.SerialCdmParameterLibraryManager;
import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.cdb.RangedAlPhasingManager;
import gaia.cu5.caltools.util.sort.ObservationComparatorByTransit;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.Range;
import org.junit.Before;

/**
 * Base class for the Serial CDM Library Manager tests which inherit from it. Before each test it sets up the Bias
 * Manager (with Bias Non-Uniformity) used by the Serial CTI Managers derived from SerialCdmParameterLibraryManagerImpl,
 * the OBMT range of the test and a random input line.
 *
 */
public abstract class SerialCdmParameterLibraryManagerVxTesting extends CalibrationToolsTestCase {
    /**
     * Built afresh in setUp for every test; subclasses pass it to each manager they construct.
     */
    protected BiasManager biasManager;
    private final static CCD_ROW ROW_TO_TEST = CCD_ROW.ROW2;
    private final static CCD_STRIP STRIP_TO_TEST = CCD_STRIP.AF4;
    protected final static Device DEVICE_UNDER_TEST = Device.of(ROW_TO_TEST, STRIP_TO_TEST);
    /**
     * Length of the test window in TDI periods; it is also added to the AL phasing offset when the
     * window start is computed.
     */
    protected final static long DURATION_OF_TEST_TDI = 18L;
    protected SerialCdmParameterLibraryManager serialCtiManager;
    /**
     * Static but reassigned in every setUp; both hold OBMT values in nanoseconds.
     */
    protected static long startObmt;
    protected static long endObmt;
    protected double[] lineChargesIn;
    // Random number generator
    protected final static Random RNG = new Random();

    @Before
    public void setUp() throws GaiaException {
        // A fixed seed gives every test the same input line.
        RNG.setSeed(123456789);
        setUpTheCustomCdb(BiasNuManagerTest.CDB);

        // bias non-uniformity setup
        List<ObjectLogAFXP> objectLogs = BiasNuManagerTest.getTheObjectLogsAfXp();
        List<AcShifts> acShifts = BiasNuManagerTest.getTheAcShifts();
        // The same range supplies the library start time and the single boundary passed to the
        // bias factory.
        Range<Long> range = Range.between(0L, Long.MAX_VALUE); // "full OBMT range" with min = 0
        // let's use the same default parameters for all AF in the same row:
        Collection<DeviceParam03> dParams =
            BiasNonUniformityDefaultUtils.getDefaultDeviceParam03sForAf(ROW_TO_TEST, range, DeviceParam03.class);
        List<BiasRecordDt> biasRecs =
            IOUtil.readGbin(new File("data/test/PEMNU/VAL/bias.03278.00000-03288.00000.R2.gbin"), BiasRecordDt.class);
        BiasNUCalibrationLibrary nuLib = new BiasNUCalibrationLibraryImpl();
        nuLib.setObmtStartTime(range.getMinimum());
        nuLib.setDeviceParameters(dParams.toArray(new DeviceParam03[] {}));
        biasManager = BiasFactory.getNewBiasManager(new BiasNUCalibrationLibrary[] {nuLib},
            new long[] {range.getMinimum()}, biasRecs, objectLogs, acShifts, false);

        // determine the OBMT range of the test from the sorted object logs
        Collections.sort(objectLogs, new ObservationComparatorByTransit());
        // After sorting by transit, the first and last logs give the earliest and latest AF1 OBMT
        // of the data.
        long startAf1Obmt = TransitIdParser.getAf1Obmt(objectLogs.get(0).getTransitId(), objectLogs.get(0).getResRefTime());
        long endAf1Obmt = TransitIdParser.getAf1Obmt(objectLogs.get(objectLogs.size() - 1).getTransitId(),
            objectLogs.get(objectLogs.size() - 1).getResRefTime());
        RangedAlPhasingManager rapm = new RangedAlPhasingManager(startAf1Obmt, endAf1Obmt);
        long alPhasingForStrip = rapm.getAlPhasing(ROW_TO_TEST, STRIP_TO_TEST, startAf1Obmt);
        // The window starts (phasing + 18) TDI after the first AF1 time; e.g. a phasing of 3 gives
        // start = startAf1Obmt + 21 * TDI_TO_NANOSEC, with the end 18 TDI later.
        startObmt = startAf1Obmt + (alPhasingForStrip + DURATION_OF_TEST_TDI) * TimeUtil.TDI_TO_NANOSEC;
        endObmt = startObmt + DURATION_OF_TEST_TDI * TimeUtil.TDI_TO_NANOSEC;
        lineChargesIn = new double[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];
        // Elements before ACTIVE_PRESCAN_ELEMENTS stay zero; the rest are uniform in [0, full-well
        // capacity of the readout register).
        for (int i = Constants.ACTIVE_PRESCAN_ELEMENTS; i < lineChargesIn.length; i++ ) {
            lineChargesIn[i] = RNG.nextDouble() * BasicParam.Satellite.CCD_PIXELFULLWELLCAPACITY_READOUTREGISTER;
        }
    }
}
// EOF
