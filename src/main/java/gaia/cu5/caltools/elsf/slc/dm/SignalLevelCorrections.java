/*
 * Holds the setup and fitted parameters of one signal level correction solution for a single
 * combination of field of view, CCD row, strip, gate and window class, as a serialisable solution
 * record. Each field is read and written only through its own getter and setter. Array fields are
 * stored and returned as the same references, so a caller that changes an array after passing it
 * in also changes the stored solution. The dependent-variable ranges, order flags and saturation
 * switch have the same types as the arguments Neighbour takes to build its basis. The four
 * operations inherited for component amplitudes and the optical correction id throw instead of
 * storing anything.
 */
package gaia.cu5.caltools.elsf.slc.dm;

import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ElectronicCorrections;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.SolutionImpl;
import gaia.cu1.tools.exception.GaiaRuntimeException;

import java.io.Serializable;

/**
 * @description simple data model for the SignalLevelCorrections
 */
public class SignalLevelCorrections extends SolutionImpl implements ElectronicCorrections, Serializable {

    private static final long serialVersionUID = -7303796289219791462L;

    /** Data model version information. */
    public static final String dmVersion = "CalToolsInternal";
    /**
     * Message for the GaiaRuntimeException thrown by each of the four inherited operations this
     * class does not support.
     */
    private static final String NOT_IMPLEMENTED = "Not implemented!";

    private byte fov;
    private byte ccdRow;
    private byte ccdStrip;
    private byte ccdGate;
    private byte winClass;
    /**
     * Names of the secondary dependencies; no code here checks that its length matches the rows of
     * secDepOrders or dependentVariableRanges.
     */
    private String[] secDepNames;
    
    private double[][] dependentVariableRanges;
    private boolean[][] secDepOrders;
    private boolean incSaturation;
    private int[][] chargeRedistributionNeighbourhood;
    private double[][] perNeighbourChargeRedistributionParameters;
    
    /**
     * @return the fov
     */
    public byte getFov() {
        return fov;
    }

    /**
     * @param fov
     *            the fov to set
     */
    public void setFov(byte fov) {
        this.fov = fov;
    }

    /**
     * @return the ccdRow
     */
    public byte getCcdRow() {
        return ccdRow;
    }

    /**
     * @param ccdRow
     *            the ccdRow to set
     */
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }

    /**
     * @return the ccdStrip
     */
    public byte getCcdStrip() {
        return ccdStrip;
    }

    /**
     * @param ccdStrip
     *            the ccdStrip to set
     */
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }

    /**
     * @return the ccdGate
     */
    public byte getGate() {
        // Reads the ccdGate field, although this accessor pair is named getGate and setGate rather
        // than after the field.
        return ccdGate;
    }

    /**
     * @param ccdGate
     *            the gate to set
     */
    public void setGate(byte ccdGate) {
        this.ccdGate = ccdGate;
    }

    /**
     * @return the winClass
     */
    public byte getWinClass() {
        return winClass;
    }

    /**
     * @param winClass
     *            the winClass to set
     */
    public void setWinClass(byte winClass) {
        this.winClass = winClass;
    }

    public String[] getSecDepNames() {
        return secDepNames;
    }

    public void setSecDepNames(String[] secDepNames) {
        this.secDepNames = secDepNames;
    }

    public double[][] getDependentVariableRanges() {
        return dependentVariableRanges;
    }

    public void setDependentVariableRanges(double[][] dependentVariableRanges) {
        this.dependentVariableRanges = dependentVariableRanges;
    }

    public boolean[][] getSecDepOrders() {
        return secDepOrders;
    }

    public void setSecDepOrders(boolean[][] secDepOrders) {
        this.secDepOrders = secDepOrders;
    }
    
    public boolean getIncSaturation() {
        return incSaturation;
    }

    public void setIncSaturation(boolean incSaturation) {
        this.incSaturation = incSaturation;
    }

    public int[][] getChargeRedistributionNeighbourhood() {
        return chargeRedistributionNeighbourhood;
    }

    public void setChargeRedistributionNeighbourhood(int[][] chargeRedistributionNeighbourhood) {
        this.chargeRedistributionNeighbourhood = chargeRedistributionNeighbourhood;
    }

    public double[][] getPerNeighbourChargeRedistributionParameters() {
        return perNeighbourChargeRedistributionParameters;
    }

    public void setPerNeighbourChargeRedistributionParameters(double[][] perNeighbourChargeRedistributionParameters) {
        this.perNeighbourChargeRedistributionParameters = perNeighbourChargeRedistributionParameters;
    }

    /**
     * Always throws, so callers cannot read or store component amplitude solutions through this
     * class; the setter below also throws rather than ignoring its argument.
     */
    @Override
    public ComponentAmplitudeSolution[] getComponentAmplitudeSolutions() {
        throw new GaiaRuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public void setComponentAmplitudeSolutions(ComponentAmplitudeSolution[] componentAmplitudeSolutions) {
        throw new GaiaRuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Both optical correction id accessors throw on every call, including when no value was ever
     * set.
     */
    @Override
    public long getOptCorId() {
        throw new GaiaRuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public void setOptCorId(long optCorId) {
        throw new GaiaRuntimeException(NOT_IMPLEMENTED);
    }

}
