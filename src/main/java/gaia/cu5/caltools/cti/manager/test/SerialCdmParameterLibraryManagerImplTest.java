/*
 * Exercises the serial CDM manager built from a parameter library against several references. Most
 * tests build a library, wrap it in a handler and construct the manager from the OBMT range, bias
 * manager and device set up by the base class. They then clock the shared random input line and
 * read the output. The initial library is checked against a stored damaged profile, the default
 * library against the input itself, and a baseline subclass that reimplements line processing
 * against the manager. One test only constructs a manager from a hand-built library, and one logs
 * timing.
 */
package gaia.cu5.caltools.cti.manager.test;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.SerialCdmParameterLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.cti.cdm.util.Cdm03ParametersInitialUtil;
import gaia.cu5.caltools.cti.cdm.util.SerialCdmParameterDefaultLibraryUtil;
import gaia.cu5.caltools.cti.cdm.util.SerialCdmParameterInitialLibraryUtil;
import gaia.cu5.caltools.cti.handler.SerialCdmParameterLibraryHandler;
import gaia.cu5.caltools.cti.manager.SerialCdmParameterLibraryManagerImpl;
import gaia.cu5.caltools.cti.pixel.CtiPixel;
import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on setUp in the base class having filled lineChargesIn, biasManager and the OBMT range
 * before every test.
 */
public class SerialCdmParameterLibraryManagerImplTest extends SerialCdmParameterLibraryManagerVxTesting {
    private static final Logger LOGGER = LoggerFactory.getLogger(SerialCdmParameterLibraryManagerImplTest.class);

    @Test
    public void testSerialCtiManagerImplWithInitialLibrary() throws GaiaException, IOException {
        // Initial parameters for every device, solution id zero, qualified GOOD; the stored
        // reference below holds the damaged profile these must reproduce.
        SerialCdmParameterLibrary initialCdmLibrary =
            SerialCdmParameterInitialLibraryUtil.getAllInitialDeviceSerialCdm03Parameters(0,
                ODCQualificationStatus.GOOD, ODCLibraryStatus.DEFAULT, 0L);
        SerialCdmParameterLibraryHandler libHandler = new SerialCdmParameterLibraryHandler(initialCdmLibrary);
        serialCtiManager = new SerialCdmParameterLibraryManagerImpl(startObmt, endObmt, libHandler, biasManager, DEVICE_UNDER_TEST);
        // The input line is clocked in first; lineChargesOut then returns the line as read out
        // through the modelled register.
        serialCtiManager.clockParallel(lineChargesIn);
        double[] lineChargesOut = serialCtiManager.lineChargesOut();
        String spaceString = " ";
        LOGGER.info("AC Model Damaged");
        // Logs pixel index, input and output charge for each pixel; nothing is asserted here.
        for (int iPixel = 0; iPixel < lineChargesOut.length; iPixel++) {
            LOGGER.info(spaceString + iPixel + " " + lineChargesIn[iPixel] + " " + lineChargesOut[iPixel]);
        }
        // and now open the file containing the references
        double[] referenceDamagedProfile = new double[lineChargesOut.length];
        // The path is resolved against the working directory of the test run.
        File fileReadIn = new File("data/test/SerialCTI/referenceDamageProfile.dat");
        String str; // a line from the reference file
        BufferedReader in = new BufferedReader(new FileReader(fileReadIn));
        int counter = 0;
        while ((str = in.readLine()) != null) {
            // The first line (counter 0) is a header and is skipped; data line n goes into element
            // n-1, so the file must hold no more data lines than the output has pixels, or the
            // store throws ArrayIndexOutOfBoundsException.
            if (counter != 0) {
                // Splitting on runs of whitespace means a line with leading whitespace yields an
                // empty first token, which shifts the columns by one.
                String[] tokens = str.split("\\s+");
                String valueDamagedString = tokens[3]; // the damaged value is in token index 3
                referenceDamagedProfile[counter - 1] = Double.parseDouble(valueDamagedString);
            }
            counter++;
        }
        // After the file is read, each pixel is compared with a tolerance of 1E-6 times its
        // reference, e.g. 0.002 on a reference of 2000.
        in.close();
        // and compare the two arrays: they should agree within a relative tolerance
        for (int i = 0; i < referenceDamagedProfile.length; i++)
            Assert.assertEquals(referenceDamagedProfile[i], lineChargesOut[i], 1E-6 * referenceDamagedProfile[i]);
    }

    @Test
    public void testSerialCtiManagerImplWithDefaultLibrary() throws GaiaException {
        // The assertion below requires the default parameters to leave the line unchanged, to zero
        // tolerance.
        SerialCdmParameterLibrary defaultCdmLibrary =
            SerialCdmParameterDefaultLibraryUtil.getDefaultSerialCdmParameterLibrary(0,
                ODCQualificationStatus.GOOD, ODCLibraryStatus.DEFAULT, 0);
        SerialCdmParameterLibraryHandler libHandler = new SerialCdmParameterLibraryHandler(defaultCdmLibrary);
        serialCtiManager = new SerialCdmParameterLibraryManagerImpl(startObmt, endObmt, libHandler, biasManager, DEVICE_UNDER_TEST);
        serialCtiManager.clockParallel(lineChargesIn);
        double[] lineChargesOut = serialCtiManager.lineChargesOut();
        // and compare the two arrays: they should be exactly the same
        Assert.assertArrayEquals(lineChargesIn, lineChargesOut, 0D);
    }

    /**
     * Has no assertion: it passes when building a manager from a library whose parameters list
     * three start positions completes without an exception.
     */
    @Test
    public void testSerialCtiManagerImplWithLibraryParamsContainingMoreThanOneStartPosition() {
        // making a Library via container objects
        Cdm03Parameters[] cdmParameters = new Cdm03Parameters[] {Cdm03ParametersInitialUtil.getInitialT1Cdm03Parameters()};
        // Index 0 is left at zero, so the start positions are 0, 1258 and 1259 and the trap
        // densities 0, 500 and 0.
        short[] acStarts = new short[3]; // three starts
        acStarts[1] = 1258; // nonzero value
        acStarts[2] = 1259; // nonzero value
        cdmParameters[0].setStartPositions(acStarts);
        double[] trapDensities = new double[3]; // correspondingly three values
        trapDensities[1] = 500; // nonzero value
        cdmParameters[0].setTrapDensity(trapDensities);
        DeviceSerialCdmParameters[] deviceSerialCdmParameters = new DeviceSerialCdmParameters[1]; // just one device
        deviceSerialCdmParameters[0] = new DeviceSerialCdmParametersImpl();
        // Row and strip numbers are taken from DEVICE_UNDER_TEST, the same device the manager is
        // built for below.
        deviceSerialCdmParameters[0].setCcdRow(DEVICE_UNDER_TEST.getCcdRow().getCcdRowNumber());
        deviceSerialCdmParameters[0].setCcdStrip(DEVICE_UNDER_TEST.getCcdStrip().getCcdStripNumber());
        deviceSerialCdmParameters[0].setCdmParameters(cdmParameters);
        // One charge volume coefficient, matching the single Cdm03Parameters entry above.
        double[] chargeVolumeCoeff = new double[1]; // number of T# = 1
        chargeVolumeCoeff[0] = 0.710D;
        deviceSerialCdmParameters[0].setChargeVolumeCoeff(chargeVolumeCoeff);
        SerialCdmParameterLibrary serialCdmParameterLibrary = new SerialCdmParameterLibraryImpl();
        serialCdmParameterLibrary.setSolutionId(0L);
        serialCdmParameterLibrary.setAutoQualificationStatus(ODCQualificationStatus.GOOD);
        // Marked FITTED with start time zero, unlike the DEFAULT libraries used by the other
        // tests.
        serialCdmParameterLibrary.setLibraryStatus(ODCLibraryStatus.FITTED);
        serialCdmParameterLibrary.setObmtStartTime(0L);
        serialCdmParameterLibrary.setDeviceParameters(deviceSerialCdmParameters);
        // now we set into the manager...
        SerialCdmParameterLibraryHandler libraryHandler = new SerialCdmParameterLibraryHandler(serialCdmParameterLibrary);
        // the following line should trigger the detection of a library with non-deactivated start positions/trap densities
        new SerialCdmParameterLibraryManagerImpl(0, Long.MAX_VALUE, libraryHandler, biasManager, DEVICE_UNDER_TEST);
    }

    /*
     * Logs the time taken to run the manager over a number of TDI steps.
     */
    @Test
    public void testSerialCtiManagerImplTiming() throws GaiaException {
        // Built the same way as in the default-library test.
        SerialCdmParameterLibrary defaultCdmLibrary =
            SerialCdmParameterDefaultLibraryUtil.getDefaultSerialCdmParameterLibrary(0,
                ODCQualificationStatus.GOOD, ODCLibraryStatus.DEFAULT, 0);
        SerialCdmParameterLibraryHandler libHandler = new SerialCdmParameterLibraryHandler(defaultCdmLibrary);
        serialCtiManager = new SerialCdmParameterLibraryManagerImpl(startObmt, endObmt, libHandler, biasManager, DEVICE_UNDER_TEST);

        long startTime = System.currentTimeMillis();
        LOGGER.info("Starting timed run of the manager at " + startTime + " [ms] ...");
        // do tdiSteps TDI steps:
        long tdiSteps = 18L;
        // Each pass clocks the same input line and discards the output; only wall-clock time, at
        // System.currentTimeMillis resolution, is measured.
        for (int i = 0; i < tdiSteps; i++) {
            serialCtiManager.clockParallel(lineChargesIn);
            serialCtiManager.lineChargesOut();
        }
        // done
        long endTime = System.currentTimeMillis();
        LOGGER.info("... timed run ends at " + endTime + " [ms].");
        LOGGER.info("Time taken to model " + tdiSteps + " TDI steps is " + (endTime - startTime) + " [ms]");
        // Integer division of longs: e.g. 100 ms over 18 steps logs 5 ms/TDI, with the remainder
        // dropped.
        LOGGER.info("which corresponds to " + (endTime - startTime) / tdiSteps + " [ms/TDI].");
    }

    /*
     * Tests whether the processLine of the baseline and of the manager yield identical results.
     */
    @Test
    public void testSCtiManagerImplProcessLineMethodAgainstBaseline() throws GaiaException {
        // Both managers share one handler and the same OBMT range, bias manager and device, so
        // they differ only in processLine.
        SerialCdmParameterLibrary initialCdmLibrary =
            SerialCdmParameterInitialLibraryUtil.getAllInitialDeviceSerialCdm03Parameters(0,
                ODCQualificationStatus.GOOD, ODCLibraryStatus.DEFAULT, 0L);
        SerialCdmParameterLibraryHandler libHandler = new SerialCdmParameterLibraryHandler(initialCdmLibrary);
        serialCtiManager = new SerialCdmParameterLibraryManagerImpl(startObmt, endObmt, libHandler, biasManager, DEVICE_UNDER_TEST);
        BaselineSerialCdmManager baselineManager =
            new BaselineSerialCdmManager(startObmt, endObmt, libHandler, biasManager, DEVICE_UNDER_TEST);
        // Five passes, with backgrounds of 1, 10, 100, 1000 and 10000.
        for (double log10Background = 0D; log10Background < 5D; ++log10Background) {
            double background = Math.pow(10D, log10Background);
            // Elements before ACTIVE_PRESCAN_ELEMENTS keep their values from setUp; every later
            // element is overwritten with the background, which also clears sources added at those
            // positions in an earlier pass.
            for (int i = Constants.ACTIVE_PRESCAN_ELEMENTS; i < lineChargesIn.length; i++)
                lineChargesIn[i] = background;
            // now add some sources inside
            int acStep = 100; // no AC pixels near edges
            int acPos = 100;
            // Seven sources of flux 0.1 up to 100000, each ten times the previous, are added at AC
            // positions 100, 200, ..., 700.
            for (double log10SourceFlux = -1D; log10SourceFlux < 6D; ++log10SourceFlux) {
                double sourceFlux = Math.pow(10D, log10SourceFlux);
                lineChargesIn[acPos] += sourceFlux;
                acPos += acStep;
            }
            // startObmt is in nanoseconds; dividing by TDI_TO_NANOSEC gives the truncated TDI
            // count that both managers are reset to, so both start from the same time.
            baselineManager.reset(startObmt / TimeUtil.TDI_TO_NANOSEC);
            baselineManager.clockParallel(lineChargesIn);
            serialCtiManager.reset(startObmt / TimeUtil.TDI_TO_NANOSEC);
            serialCtiManager.clockParallel(lineChargesIn);
            double[] expecteds = baselineManager.lineChargesOut();
            double[] actuals = serialCtiManager.lineChargesOut();
            // A tolerance of Double.MIN_NORMAL makes this all but an exact match.
            Assert.assertArrayEquals(expecteds, actuals, Double.MIN_NORMAL);
        }
    }

    /**
     * Baseline implementation of SerialCdmParameterLibraryManagerImpl, against which one can compare processLine /
     * processLineQuick of the derived class.
     * 
     */
    private class BaselineSerialCdmManager extends SerialCdmParameterLibraryManagerImpl {
        public BaselineSerialCdmManager(
            long startObmt,
            long endObmt,
            SerialCdmParameterLibraryHandler cdmLibraryHandler,
            BiasManager biasManager,
            Device device) {
            super(startObmt, endObmt, cdmLibraryHandler, biasManager, device);

        }

        /**
         * Over-ridden method so that we can call it in a TDI difference-from-baseline test. It relies on the inherited
         * fields <code>lineChargesOut</code> and <code>readStepOutput</code> being accessible.
         */
        @Override
        public void processLine(List<Integer> readoutSequence) throws GaiaException {
            // Loads each input charge into its CtiPixel first; indexing ctiPixels by input
            // position needs ctiPixels to be at least as long as lineChargesIn.
            for (int i = 0; i < lineChargesIn.length; i++) {
                ctiPixels[i].transferChargeIn(lineChargesIn[i]);
            }
            int readIdx = 0;
            // One read per sequence entry except the last, so n dwell times yield n-1 outputs; an
            // empty sequence gives size -1 and throws NegativeArraySizeException.
            readStepOutput = new double[readoutSequence.size() - 1];
            // Every dwell time damages all packets, including the last one, which has no read
            // after it.
            for (Integer dwellTimeTmc : readoutSequence) {
                // damage every packet for this dwell time
                for (CtiPixel pix : ctiPixels) {
                    pix.damagePacket(dwellTimeTmc);
                }
                if (readIdx < readoutSequence.size() - 1) {
                    double readNodeOutput = clockSerial();
                    // Only reads 0 to 1979, the first 1980 outputs, go into lineChargesOut;
                    // readStepOutput keeps every read.
                    if (readIdx <= 1979)
                        lineChargesOut[readIdx] = readNodeOutput;
                    readStepOutput[readIdx] = readNodeOutput;
                    readIdx++;
                }
            }
        }
    }
}
// EOF
