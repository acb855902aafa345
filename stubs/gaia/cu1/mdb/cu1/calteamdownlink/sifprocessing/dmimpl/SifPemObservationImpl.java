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
    public void setAcBinning(byte[][] p0) {
        this.acBinning = p0;
    }
    public short[][] getAcCoordinates() {
        return acCoordinates;
    }
    public void setAcCoordinates(short[][] p0) {
        this.acCoordinates = p0;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public boolean[] getChargeInjectionCommand() {
        return chargeInjectionCommand;
    }
    public void setChargeInjectionCommand(boolean[] p0) {
        this.chargeInjectionCommand = p0;
    }
    public int[] getGateCommand() {
        return gateCommand;
    }
    public void setGateCommand(int[] p0) {
        this.gateCommand = p0;
    }
    public int getNAcSamples() {
        return nAcSamples;
    }
    public void setNAcSamples(int p0) {
        this.nAcSamples = p0;
    }
    public int getNAlSamples() {
        return nAlSamples;
    }
    public void setNAlSamples(int p0) {
        this.nAlSamples = p0;
    }
    public long getObmtFirstSample() {
        return obmtFirstSample;
    }
    public void setObmtFirstSample(long p0) {
        this.obmtFirstSample = p0;
    }
    public int[][] getRawPemData() {
        return rawPemData;
    }
    public void setRawPemData(int[][] p0) {
        this.rawPemData = p0;
    }
    public int getSifContentDataTypeIndex() {
        return sifContentDataTypeIndex;
    }
    public void setSifContentDataTypeIndex(int p0) {
        this.sifContentDataTypeIndex = p0;
    }
}
