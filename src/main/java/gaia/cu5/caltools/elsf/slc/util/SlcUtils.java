package gaia.cu5.caltools.elsf.slc.util;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.AfMagToCcdGate;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.util.ArrayUtil;

/**
 * Slc specific utilities.
 * 
 */
public final class SlcUtils {

    private SlcUtils() {
    }

    /**
     * Utility method to retrieve mag range for signal level correction calibration.
     * <p>
     * For AF window class 0 the mag to gate encoding valid at the given time is used to determine the real valued
     * mag range corresponding to the encoded mag values of the selected gate, averaged over the AC positions.
     * <p>
     * Otherwise fixed magnitude ranges are used:
     * 
     * <ul>
     * <li>SM, WC0: 13-16</li>
     * <li>SM, other window classes: 16-21</li>
     * <li>AF, WC1: 13-16</li>
     * <li>AF, WC2: 16-21</li>
     * </ul>
     * 
     * @param calUnit a calibration unit
     * @param obmtNs obmt
     * @return return range (min,max)
     * @throws GaiaException if the mag to gate parameter cannot be retrieved or does not map any magnitude to the
     *             selected gate at any AC position
     */
    public static double[] getMagDimensionRange( CalibrationUnit calUnit, long obmtNs ) throws GaiaException {

        double magMin = Double.NaN;
        double magMax = Double.NaN;

        if ( calUnit.getSelCcdStrip().isSm() ) {
            if ( calUnit.getSelWinClass() == 0 ) {
                magMin = 13;
                magMax = 16;
            } else {
                magMin = 16;
                magMax = 21;
            }
        } else if ( calUnit.getSelWinClass() == 0 ) {

            CdbDataManager cdb = GaiaFactory.getCdbDataManager();

            AfMagToCcdGate afMagToCcdGateParam = (AfMagToCcdGate) cdb.getVpuParameter( AfMagToCcdGate.class, calUnit.getSelCcdRow(), obmtNs, true );
            // The mag to gate table holds AF strips only, so the index is counted from AF1.
            int stripIdx = calUnit.getSelCcdStrip().getCcdStripNumber() - CCD_STRIP.AF1.getCcdStripNumber();
            short[][] afMagToCcdGate = afMagToCcdGateParam.getAfMagToCcdGate()[stripIdx];

            // [AC idx][number of magnitude steps in range]
            double[] upperMags = new double[afMagToCcdGate.length];
            double[] lowerMags = new double[afMagToCcdGate.length];
            int numAcWithGate = 0;

            for ( int acIdx = 0; acIdx < afMagToCcdGate.length; acIdx++ ) {

                // These sentinels survive if no magnitude code maps to the gate at some AC
                // position, which is then left out of the averages.
                upperMags[acIdx] = -Float.MAX_VALUE;
                lowerMags[acIdx] = Float.MAX_VALUE;

                for ( short gMagCod = 0; gMagCod < afMagToCcdGate[acIdx].length; gMagCod++ ) {

                    if ( afMagToCcdGate[acIdx][gMagCod] == calUnit.getSelGate().getGateNumber() ) {

                        double decodedMag = GMag.decodeGMagnitude( gMagCod );
                        upperMags[acIdx] = Math.max( upperMags[acIdx], decodedMag );
                        lowerMags[acIdx] = Math.min( lowerMags[acIdx], decodedMag );
                    }
                }

                if ( upperMags[acIdx] == -Float.MAX_VALUE ) {
                    upperMags[acIdx] = 0;
                    lowerMags[acIdx] = 0;
                } else {
                    numAcWithGate++;
                }
            }

            if ( numAcWithGate == 0 ) {
                throw new GaiaException( "No magnitude maps to gate " + calUnit.getSelGate() );
            }

            // The limits are averaged over the AC positions that use the gate, for example lower
            // limits 13.0 and 13.2 give a magMin of 13.1.
            magMin = ArrayUtil.sum( lowerMags ) / ( double ) numAcWithGate;
            magMax = ArrayUtil.sum( upperMags ) / ( double ) numAcWithGate;

        } else if ( calUnit.getSelWinClass() == 1 ) {

            magMin = 13;
            magMax = 16;

        } else { // WC2

            magMin = 16;
            magMax = 21;
        }

        return new double[] {
                        magMin, magMax
        };
    }
}
