/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dmimpl;

import gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dm.SifPemObservation;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class SifPemObservationImpl extends GaiaRootImpl implements SifPemObservation {
    private static final long serialVersionUID = 1L;
    private byte[][] acBinning;
    private short[][] acCoordinates;
    private byte ccdRow;
    private boolean[] chargeInjectionCommand;
    private int[] gateCommand;
    private int nAcSamples;
    private int nAlSamples;
    private long obmtFirstSample;
    private int[][] rawPemData;
    private int sifContentDataTypeIndex;
    public byte[][] getAcBinning() {
        return acBinning;
    }
    public void setAcBinning(byte[][] acBinning) {
        this.acBinning = acBinning;
    }
    public short[][] getAcCoordinates() {
        return acCoordinates;
    }
    public void setAcCoordinates(short[][] acCoordinates) {
        this.acCoordinates = acCoordinates;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public boolean[] getChargeInjectionCommand() {
        return chargeInjectionCommand;
    }
    public void setChargeInjectionCommand(boolean[] chargeInjectionCommand) {
        this.chargeInjectionCommand = chargeInjectionCommand;
    }
    public int[] getGateCommand() {
        return gateCommand;
    }
    public void setGateCommand(int[] gateCommand) {
        this.gateCommand = gateCommand;
    }
    public int getNAcSamples() {
        return nAcSamples;
    }
    public void setNAcSamples(int nAcSamples) {
        this.nAcSamples = nAcSamples;
    }
    public int getNAlSamples() {
        return nAlSamples;
    }
    public void setNAlSamples(int nAlSamples) {
        this.nAlSamples = nAlSamples;
    }
    public long getObmtFirstSample() {
        return obmtFirstSample;
    }
    public void setObmtFirstSample(long obmtFirstSample) {
        this.obmtFirstSample = obmtFirstSample;
    }
    public int[][] getRawPemData() {
        return rawPemData;
    }
    public void setRawPemData(int[][] rawPemData) {
        this.rawPemData = rawPemData;
    }
    public int getSifContentDataTypeIndex() {
        return sifContentDataTypeIndex;
    }
    public void setSifContentDataTypeIndex(int sifContentDataTypeIndex) {
        this.sifContentDataTypeIndex = sifContentDataTypeIndex;
    }
}
