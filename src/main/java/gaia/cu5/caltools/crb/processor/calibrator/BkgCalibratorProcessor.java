package gaia.cu5.caltools.crb.processor.calibrator;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.dm.BkgCalibrator;

/**
 * Builds a BkgCalibrator for one observation and CCD strip. A calibrator returned with its useful
 * flag left unset means the transit or strip was rejected.
 */
public interface BkgCalibratorProcessor {

    /**
     * Get the calibrator
     * 
     * @param bo
     *            {@link BasicObservation}
     * @param ccdStrip
     *            {@link CCD_STRIP}
     * @param apm
     *            {@link ApBackgroundDeterminationMeasures}
     * @return {@link BkgCalibrator}
     * @throws GaiaException
     */
    BkgCalibrator getBkgCalibrator(BasicObservation bo, CCD_STRIP ccdStrip, ApBackgroundDeterminationMeasures apm)
        throws GaiaException;

}
