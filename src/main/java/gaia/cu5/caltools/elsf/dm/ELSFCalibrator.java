package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

/**
 * Representation of an "average observation" to be calibrated by
 * or used to constrain an ELSF.
 */
public interface ELSFCalibrator extends BasicObservation {

    /**
     * Setter for SourceId.
     *
     * @param sourceId
     *            the SourceId to set.
     */
    public void setSourceId(long sourceId);

    /**
     * Getter for SourceId.
     *
     * @return The SourceId.
     */
    public long getSourceId();

    /**
     * Setter for SampleMask.
     *
     * @param sampleMask
     *            the SampleMask to set.
     */
    public void setSampleMask(boolean[] sampleMask);

    /**
     * Getter for SampleMask.
     *
     * @return The SampleMask.
     */
    public boolean[] getSampleMask();

    /**
     * Setter for Samples.
     *
     * @param samples
     *            the Samples to set.
     */
    public void setSamples(double[] samples);

    /**
     * Getter for Samples.
     *
     * @return The Samples.
     */
    public double[] getSamples();

    /**
     * Setter for Af1Obmt.
     *
     * @param af1Obmt
     *            the Af1Obmt to set.
     */
    public void setAf1Obmt(long af1Obmt);

    /**
     * Getter for Af1Obmt.
     *
     * @return The Af1Obmt.
     */
    public long getAf1Obmt();

    /**
     * Setter for StripObmt.
     *
     * @param stripObmt
     *            the StripObmt to set.
     */
    public void setStripObmt(long stripObmt);

    /**
     * Getter for StripObmt.
     *
     * @return The StripObmt.
     */
    public long getStripObmt();

    /**
     * Setter for SampleErrors.
     *
     * @param sampleErrors
     *            the SampleErrors to set.
     */
    public void setSampleErrors(double[] sampleErrors);

    /**
     * Getter for SampleErrors.
     *
     * @return The SampleErrors.
     */
    public double[] getSampleErrors();

    /**
     * Getter for AlLocation.
     *
     * @return The AlLocation.
     */
    public double getAlLocation();

    /**
     * Setter for AlLocation.
     *
     * @param alLocation
     *            the AlLocation to set.
     */
    public void setAlLocation(double alLocation);

    /**
     * Getter for AcLocation.
     *
     * @return The AcLocation.
     */
    public double getAcLocation();

    /**
     * Setter for AcLocation.
     *
     * @param acLocation
     *            the AcLocation to set.
     */
    public void setAcLocation(double acLocation);

    /**
     * Getter for AlLocationErr.
     *
     * @return The AlLocationErr.
     */
    public double getAlLocationErr();

    /**
     * Setter for AlLocation Error.
     *
     * @param alLocationErr
     *            the AlLocationErr to set.
     */
    public void setAlLocationErr(double alLocationErr);

    /**
     * Getter for AcLocationErr.
     *
     * @return The AcLocationErr.
     */
    public double getAcLocationErr();

    /**
     * Setter for AcLocationErr.
     *
     * @param acLocationErr
     *            the AcLocationErr to set.
     */
    public void setAcLocationErr(double acLocationErr);

    /**
     * Getter for EmpiricalAlLocation.
     *
     * @return The EmpiricalAlLocation.
     */
    public double getEmpiricalAlLocation();

    /**
     * Setter for EmpiricalAlLocation.
     *
     * @param empAlNom
     *            the EmpiricalAlLocation to set.
     */
    public void setEmpiricalAlLocation(double empAlNom);

    /**
     * Getter for EmpiricalAcLocation.
     *
     * @return The EmpiricalAcLocation.
     */
    public double getEmpiricalAcLocation();

    /**
     * Setter for EmpiricalAcLocation.
     *
     * @param empAcNom
     *            the EmpiricalAcLocation to set.
     */
    public void setEmpiricalAcLocation(double empAcNom);

    /**
     * Setter for Wave Number.
     *
     * @param waveNumber
     *            the waveNumber to set.
     */
    public void setWaveNumber(float waveNumber);

    /**
     * Getter for Wave Number.
     *
     * @return The Wave Number.
     */
    public float getWaveNumber();

    /**
     * Setter for Wave Number Error.
     *
     * @param waveNumberErr
     *            the waveNumber Error to set.
     */
    public void setWaveNumberErr(float waveNumberErr);

    /**
     * Getter for Flux.
     *
     * @return The Flux.
     */
    public float getFlux();

    /**
     * Setter for Flux.
     *
     * @param flux
     *            the Flux to set.
     */
    public void setFlux(float flux);

    /**
     * Getter for Flux Error.
     *
     * @return The Flux Error.
     */
    public float getFluxErr();

    /**
     * Setter for Flux Error.
     *
     * @param fluxErr
     *            the Flux Error to set.
     */
    public void setFluxErr(float fluxErr);

    /**
     * Getter for Wave Number Error.
     *
     * @return The Wave Number Error.
     */
    public float getWaveNumberErr();

    /**
     * Setter for WinAcPosition.
     *
     * @param winAcPosition
     *            the WinAcPosition to set.
     */
    public void setWinAcPosition(short winAcPosition);

    /**
     * Getter for WinAcPosition.
     *
     * @return The WinAcPosition.
     */
    public short getWinAcPosition();

    /**
     * Setter for AcRate.
     *
     * @param acRate
     *            the AcRate to set.
     */
    public void setAcRate(float acRate);

    /**
     * Getter for AcRate.
     *
     * @return The AcRate.
     */
    public float getAcRate();

    /**
     * Setter for AlRate.
     *
     * @param alRate
     *            the AlRate to set.
     */
    public void setAlRate(float alRate);

    /**
     * Getter for AlRate.
     *
     * @return The AlRate.
     */
    public float getAlRate();

    /**
     * Setter for DistToLastCi.
     *
     * @param distToLastCi
     *            the DistToLastCi to set.
     */
    public void setDistToLastCi(short distToLastCi);

    /**
     * Getter for DistToLastCi.
     *
     * @return The DistToLastCi.
     */
    public short getDistToLastCi();

    /**
     * Setter for GMagnitude.
     *
     * @param gMagnitude
     *            the GMagnitude to set.
     */
    public void setGMagnitude(float gMagnitude);

    /**
     * Getter for GMagnitude.
     *
     * @return The GMagnitude.
     */
    public float getGMagnitude();

    /**
     * Set the window class for this observation.
     *
     * @param winClass WinClass as byte.
     */
    public void setWinClass(byte winClass);

    /**
     * Get the window class for this observation.
     *
     * @return winClass WinClass as byte.
     */
    public byte getWinClass();

    /**
     * Setter for CCD Strip.
     *
     * @param ccdStrip
     *            the CCD Strip to set.
     */
    public void setCcdStrip(CCD_STRIP ccdStrip);

    /**
     * Getter for CCD Strip.
     *
     * @return The CCD Strip.
     */
    public CCD_STRIP getCcdStrip();

    /**
     * Getter for CCD Gate.
     *
     * @return The CCD Gate.
     */
    public CCD_GATE getCcdGate();

    /**
     * Setter for CCD Gate.
     *
     * @param ccdGate
     *            the CCD Gate to set.
     */
    public void setCcdGate(CCD_GATE ccdGate);

    /**
     * Getter for isCfs.
     *
     * @return True if normalised flux is consistent with partially saturated pixels throughout
     * the LSF.
     */
    public boolean getIsCfs();

    /**
     * Setter for isCfs.
     *
     * @param isCfs
     *            true if normalised flux is consistent with partially saturated pixels throughout
     *            the LSF.
     */
    public void setIsCfs(boolean isCfs);

    /**
     * Getter for renormalisation factor.
     *
     * @return renormalisation factor.
     */
    public double getRenormalisationFactor();

    /**
     * Setter for renormalisation factor.
     *
     * @param renormalisationFactor
     *            double factor for renormalisation by.
     */
    public void setRenormalisationFactor(double renormalisationFactor);

    /**
     * Setter for median LSF background level.
     *
     * @param medBkg
     *            median LSF background level.
     */
    public void setMedBkg(float medBkg);

    /**
     * Getter for median LSF background level.
     *
     * @return median LSF background level.
     */
    public float getMedBkg();

    /**
     * Setter for current ELSF solution this object is being validated against.
     *
     * @param solutionId
     *            Solution ID of eLSF used.
     */
    public void setSolutionId(long solutionId);

    /**
     * Getter for current ELSF solution this object is being validated against.
     *
     * @return Solution ID of eLSF used.
     */
    public long getSolutionId();

}
