package gaia.cu5.caltools.elsf.dm;

/**
 * Sub-interface of {@link ELSFCalibrator} with the same getters and setters.
 */
public interface ELSFCalibratorPartial extends ELSFCalibrator {

}
