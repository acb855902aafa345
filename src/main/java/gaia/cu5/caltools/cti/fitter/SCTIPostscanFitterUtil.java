/*
 * Builds the starting guess for the serial CDM postscan fit of one CCD row and strip: one
 * charge-volume coefficient of 0.5, retrapping on, and two trap species, or three for row 3
 * AF9_WFS. SCTIPostscanFitter.fit passes the result to
 * SCTIPostscanFunction.setInitialDeviceParameters, which flattens it into 1 + 3 × species fitted
 * values, so the species count chosen here sets the number of fitted parameters.
 */
package gaia.cu5.caltools.cti.fitter;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.Cdm03ParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

/**
 * Gets a {@link DeviceSerialCdmParameters} object to perform the Penning function fitting on 
 * postscan pixel measurements, using a guess for the initial values of the fitted parameters.
 * 
 */
public class SCTIPostscanFitterUtil {

    /**
     * Returns a {@link DeviceSerialCdmParameters} filled with the required initial 
     * {@link Cdm03Parameters} set up for a Penning fit on postscan data
     */
    public static DeviceSerialCdmParameters getDeviceCdm03PostscanParameters(CCD_ROW ccdRow, CCD_STRIP ccdStrip) {

        // Fails fast with a message before either enum's getter is called below.
        if ((ccdRow == null) || (ccdStrip == null)) {
            throw new NullPointerException("Incorrect entry device, CCDRow is null or CCD Strip is null");
        }

        DeviceSerialCdmParameters deviceCdmPars = new DeviceSerialCdmParametersImpl();
        deviceCdmPars.setCcdRow(ccdRow.getCcdRowNumber());
        deviceCdmPars.setCcdStrip(ccdStrip.getCcdStripNumber());
        // A single coefficient makes the function's numberOfChargeVolumeCoefficients 1, so it
        // takes index 0 of the LM array.
        double[] chargeVolumeCoeffInitial = { 0.5 };
        deviceCdmPars.setChargeVolumeCoeff(chargeVolumeCoeffInitial);
        boolean retrappingInitial = true;
        deviceCdmPars.setRetrapping(retrappingInitial);

        // Two species give 1 + 2×3 = 7 parameters; three give 10.
        int nTrapSpecies = 2;

        /* For CCD row 3 WFS, 3 trap species are necessary */
        if (ccdRow == CCD_ROW.ROW3 && ccdStrip == CCD_STRIP.AF9_WFS) {
            nTrapSpecies = 3;
        }

        Cdm03Parameters[] initialParamsArray = new Cdm03Parameters[nTrapSpecies];

        // Specie 1
        short[] startPositions1 = { 0 };
        // Start position 0 matches what mapArrayToDeviceSerialCdmParameters writes back for every
        // species.
        initialParamsArray[0] = new Cdm03ParametersImpl();
        initialParamsArray[0].setStartPositions(startPositions1);
        // Only element 0 of the density array is read when the parameters are flattened.
        double[] trapDensity1 = { 1.0 };
        initialParamsArray[0].setTrapDensity(trapDensity1);
        // Normalised against species 0: 5e-8 / 5e-8 = 1.0, and the cross section 5e5 / 2e5 = 2.5;
        // these nonzero starts also give nonzero finite-difference steps (1e-4 of each value).
        double releaseTimescale1 = 5.0E-8;
        initialParamsArray[0].setReleaseTimescale(releaseTimescale1);
        double captureCrossSection1 = 5.0e5;
        initialParamsArray[0].setCaptureCrossSection(captureCrossSection1);

        // Specie 2
        short[] startPositions2 = { 0 };
        initialParamsArray[1] = new Cdm03ParametersImpl();
        initialParamsArray[1].setStartPositions(startPositions2);
        double[] trapDensity2 = { 0.5 };
        initialParamsArray[1].setTrapDensity(trapDensity2);
        // Normalised: 2e-7 / 2e-7 = 1.0 and 1e6 / 5e6 = 0.2.
        double releaseTimescale2 = 2.0E-7;
        initialParamsArray[1].setReleaseTimescale(releaseTimescale2);
        double captureCrossSection2 = 1.0E6;
        initialParamsArray[1].setCaptureCrossSection(captureCrossSection2);

        // Specie 3
        if (nTrapSpecies == 3) {
            short[] startPositions3 = { 0 };
            initialParamsArray[2] = new Cdm03ParametersImpl();
            initialParamsArray[2].setStartPositions(startPositions3);
            double[] trapDensity3 = { 0.1 }; // assumed initial value.
            initialParamsArray[2].setTrapDensity(trapDensity3);
            // Normalised: 5e-6 / 5e-7 = 10 and 1e6 / 1e7 = 0.1.
            double releaseTimescale3 = 5E-6;
            initialParamsArray[2].setReleaseTimescale(releaseTimescale3);
            double captureCrossSection3 = 1.0e6; // assumed initial value.
            initialParamsArray[2].setCaptureCrossSection(captureCrossSection3);
        }

        deviceCdmPars.setCdmParameters(initialParamsArray);

        return deviceCdmPars;
    }
}
