package gaia.cu5.caltools.elsf.dm;

/**
 * Observation-level keys used in the empirical LSF work.
 */
public interface ElsfObservationKey {

    /**
     * Set the wave number for this object.
     *
     * @param waveNumber the wave number as double
     */
    public void setWaveNumber(double waveNumber);

    /**
     * Get the wave number for this object.
     *
     * @return the wave number as double.
     */
    public double getWaveNumber();
    
    /**
     * Set the AC position for this object.
     *
     * @param acPosition the AC position as short
     */
    @Deprecated
    public void setAcPosition(short acPosition);

    /**
     * Get the AC position for this object.
     *
     * @return the AC position as short.
     */
    @Deprecated
    public short getAcPosition();

    /**
     * Set the window AC position for this object.
     * The window AC position is an integer number.
     *
     * @param winAcPos the window AC position as short
     */
    public void setWinAcPos(short winAcPos);

    /**
     * Get the window AC position for this object.
     * The window AC position is an integer number.
     *
     * @return the window AC position as short
     */
    public short getWinAcPos();

    /**
     * Set the distance to the last CI for this object.
     *
     * @param distToLastCi the distance to last CI as short
     */
    public void setDistToLastCi(short distToLastCi);

    /**
     * Get the distance to the last CI for this object.
     *
     * @return the distance to last CI as short
     */
    public short getDistToLastCi();

    /**
     * Set the AC rate of this observation.
     *
     * @param acRate the AC rate as double.
     */
    public void setAcRate(double acRate);

    /**
     * Get the AC rate of this observation.
     *
     * @return the AC rate as double.
     */
    public double getAcRate();

    /**
     * Set the AL rate of this observation.
     *
     * @param alRate the AL rate as double.
     */
    public void setAlRate(double alRate);

    /**
     * Get the AL rate of this observation.
     *
     * @return the AL rate as double.
     */
    public double getAlRate();

    /**
     * Set the background of this observation.
     *
     * @param background the background as double.
     */
    public void setBackground(double background);

    /**
     * Get the background of this observation.
     *
     * @return the background as double.
     */
    public double getBackground();

    /**
     * Set the number of source electrons of this observation.
     *
     * @param srcElectrons the number of source electrons as double.
     */
    public void setSrcElectrons(double srcElectrons);

    /**
     * Get the number of source electrons of this observation.
     *
     * @return the number source electrons as double.
     */
    public double getSrcElectrons();

    /**
     * Set the source AC location of this observation.
     *
     * @param srcAcLoc the source AC location as double.
     */
    public void setSrcAcLoc(double srcAcLoc);

    /**
     * Get the source AC location of this observation.
     *
     * @return the source AC location as double.
     */
    public double getSrcAcLoc();
}
