/*
 * Holds the eight observation parameters of an ELSF key, each paired with a flag in
 * fieldHasBeenSet that only its own setter raises. Getters always return the stored value but log
 * a warning while that flag is still down, so an unset field reads as the Java default (0 or 0.0).
 * Some setters also log warnings for suspicious values without rejecting them. equals and hashCode
 * cover both the values and the flags, and the copy constructor duplicates both, so a copy equals
 * its source.
 */
package gaia.cu5.caltools.elsf.dmimpl;

import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElsfObservationKeyImpl implements ElsfObservationKey {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElsfObservationKeyImpl.class.getName());

    // Indices of the mandatory fields, used to monitor which ones have been set
    private static final int WAVENUMBER_INDEX = 0;
    private static final int WINACPOS_INDEX = 1;
    private static final int DISTTOLASTCI_INDEX = 2;
    private static final int ACRATE_INDEX = 3;
    private static final int ALRATE_INDEX = 4;
    private static final int BKG_INDEX = 5;
    private static final int SRCE_INDEX = 6;
    private static final int SRCACLOC_INDEX = 7;

    private double acRate;

    private double alRate;

    private double background;

    private short distToLastCi;

    /**
     * One flag per index constant above; the length 8 must match the index constants 0 to 7, or a
     * new index would throw ArrayIndexOutOfBoundsException in its getter and setter.
     */
    private final boolean[] fieldHasBeenSet = new boolean[8];

    private double srcAcLoc;

    private double srcElectrons;

    private double waveNumber;

    private short winAcPos;

    /**
     * Construct an empty object
     */
    public ElsfObservationKeyImpl() {
        super();
    }

    /**
     * Construct a deep copy of an <code>ElsfObservationKey</code>
     * 
     * @param copyMe the object to be copied
     */
    public ElsfObservationKeyImpl(final ElsfObservationKey copyMe) {
        this();
        // The argument must be an ElsfObservationKeyImpl: any other implementation throws
        // ClassCastException here, and null throws NullPointerException on the first field read.
        ElsfObservationKeyImpl copyMeKey = (ElsfObservationKeyImpl) copyMe;
        waveNumber = copyMeKey.waveNumber;
        winAcPos = copyMeKey.winAcPos;
        distToLastCi = copyMeKey.distToLastCi;
        acRate = copyMeKey.acRate;
        alRate = copyMeKey.alRate;
        background = copyMeKey.background;
        srcElectrons = copyMeKey.srcElectrons;
        srcAcLoc = copyMeKey.srcAcLoc;

        // Copying the flags as well as the values keeps the copy's getters from warning, and keeps
        // equals true against the source, since equals also compares the flags.
        System.arraycopy(copyMeKey.fieldHasBeenSet, 0, fieldHasBeenSet, 0, fieldHasBeenSet.length);
    }

    @Override
    public double getAcRate() {
        if (!fieldHasBeenSet[ACRATE_INDEX]) {
            LOGGER.warn("Called getAcRate() without a previous call to setAcRate(double)!");
        }
        return acRate;
    }

    @Override
    public short getAcPosition() {
        // Alias for the window AC position, so it reads winAcPos and warns through the same flag.
        return getWinAcPos();
    }

    @Override
    public double getAlRate() {
        if (!fieldHasBeenSet[ALRATE_INDEX]) {
            LOGGER.warn("Called getAlRate() without a previous call to setAlRate(double)!");
        }
        return alRate;
    }

    @Override
    public double getBackground() {
        if (!fieldHasBeenSet[BKG_INDEX]) {
            LOGGER.warn("Called getBackground() without a previous call to setBackground(double)!");
        }
        return background;
    }

    @Override
    public short getDistToLastCi() {
        if (!fieldHasBeenSet[DISTTOLASTCI_INDEX]) {
            LOGGER.warn("Called getDistToLastCi() without a previous call to setDistToLastCi(short)!");
        }
        return distToLastCi;
    }

    @Override
    public double getSrcAcLoc() {
        if (!fieldHasBeenSet[SRCACLOC_INDEX]) {
            LOGGER.warn("Called getSrcAcLoc() without a previous call to setSrcAcLoc(double)!");
        }
        return srcAcLoc;
    }

    @Override
    public double getSrcElectrons() {
        if (!fieldHasBeenSet[SRCE_INDEX]) {
            LOGGER.warn("Called getSrcElectrons() without a previous call to setSrcElectrons(double)!");
        }
        return srcElectrons;
    }

    @Override
    public double getWaveNumber() {
        if (!fieldHasBeenSet[WAVENUMBER_INDEX]) {
            LOGGER.warn("Called getWaveNumber() without a previous call to setWaveNumber(double)!");
        }
        return waveNumber;
    }

    @Override
    public short getWinAcPos() {
        if (!fieldHasBeenSet[WINACPOS_INDEX]) {
            LOGGER.warn("Called getWinAcPos() without a previous call to setWinAcPos(short)!");
        }
        return winAcPos;
    }

    @Override
    public void setAcPosition(short acPosition) {
        // Alias that stores into winAcPos and raises the same flag, so getWinAcPos no longer warns
        // afterwards.
        setWinAcPos(acPosition);
    }

    @Override
    public void setAcRate(final double acRate) {
        // Only the magnitude is checked: -12.0 and 12.0 warn, while 10.0 and -10.0 do not; the
        // value is stored either way.
        if (Math.abs(acRate) > 10) {
            LOGGER.warn("AC rate is very large: " + acRate + " [pix/sec]");
        }
        this.acRate = acRate;
        fieldHasBeenSet[ACRATE_INDEX] = true;
    }

    @Override
    public void setAlRate(final double alRate) {
        // Zero passes silently; any negative rate warns but is still stored.
        if (alRate < 0.0) {
            LOGGER.warn("AL rate is negative: " + alRate + " [pix/sec]; is the direction correct?");
        }
        this.alRate = alRate;
        fieldHasBeenSet[ALRATE_INDEX] = true;
    }

    @Override
    public void setBackground(final double background) {
        this.background = background;
        fieldHasBeenSet[BKG_INDEX] = true;
    }

    @Override
    public void setDistToLastCi(final short distToLastCi) {
        this.distToLastCi = distToLastCi;
        fieldHasBeenSet[DISTTOLASTCI_INDEX] = true;
    }

    @Override
    public void setSrcAcLoc(final double srcAcLoc) {
        this.srcAcLoc = srcAcLoc;
        fieldHasBeenSet[SRCACLOC_INDEX] = true;
    }

    @Override
    public void setSrcElectrons(final double srcElectrons) {
        if (srcElectrons < 0.0) {
            LOGGER.warn("Source electrons is negative: " + srcElectrons + " [e-]");
        }
        this.srcElectrons = srcElectrons;
        fieldHasBeenSet[SRCE_INDEX] = true;
    }

    @Override
    public void setWaveNumber(final double waveNumber) {
        // Two independent checks with valid range 0 to 1 inclusive: -0.1 triggers the first
        // warning, 1.5 the second, and 0.0 or 1.0 neither.
        if (waveNumber < 0.0) {
            LOGGER.warn("Effective wavenumber is negative: " + waveNumber);
        }
        if (waveNumber > 1.0) {
            LOGGER.warn("Effective wavenumber is very large: " + waveNumber + " [1/nm]; are the units correct?");
        }
        this.waveNumber = waveNumber;
        fieldHasBeenSet[WAVENUMBER_INDEX] = true;
    }

    @Override
    public void setWinAcPos(final short winAcPos) {
        this.winAcPos = winAcPos;
        fieldHasBeenSet[WINACPOS_INDEX] = true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + winAcPos;
        long temp;
        temp = Double.doubleToLongBits(waveNumber);
        // Folds the 64-bit pattern into an int by XOR of its high and low halves, the same bits
        // Double.compare in equals relies on, so equal keys hash alike.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + distToLastCi;
        temp = Double.doubleToLongBits(acRate);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(alRate);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(background);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(srcElectrons);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(srcAcLoc);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        // The flags are part of the hash, so a key with background set explicitly to 0.0 hashes
        // differently from one whose background was never set.
        result = prime * result + Arrays.hashCode(fieldHasBeenSet);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ElsfObservationKeyImpl)) {
            return false;
        }
        final ElsfObservationKeyImpl other = (ElsfObservationKeyImpl) obj;
        boolean equal = true;
        if (winAcPos != other.winAcPos) {
            equal = false;
        } else if (Double.compare(waveNumber, other.waveNumber) != 0) {
            equal = false;
        } else if (distToLastCi != other.distToLastCi) {
            equal = false;
        } else if (Double.compare(acRate, other.acRate) != 0) {
            equal = false;
        } else if (Double.compare(alRate, other.alRate) != 0) {
            equal = false;
        } else if (Double.compare(background, other.background) != 0) {
            equal = false;
        } else if (Double.compare(srcElectrons, other.srcElectrons) != 0) {
            equal = false;
        } else if (Double.compare(srcAcLoc, other.srcAcLoc) != 0) {
            equal = false;
        } else if (!Arrays.equals(fieldHasBeenSet, other.fieldHasBeenSet)) {
            equal = false;
        }
        return equal;
    }
}
