/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

/** The IDU bias record: the id record plus the statistics of the prescan data it was fitted to. */
public class BiasRecordDtImpl extends gaia.cu1.mdb.cu3.id.dmimpl.BiasRecordDtImpl
        implements gaia.cu1.mdb.cu3.idu.dm.BiasRecordDt {
    private float dataMax;
    private float dataMean;
    private float dataMin;
    private int maxDev;
    private short numIterations;
    public float getDataMax() {
        return dataMax;
    }
    public float getDataMean() {
        return dataMean;
    }
    public float getDataMin() {
        return dataMin;
    }
    public int getMaxDev() {
        return maxDev;
    }
    public short getNumIterations() {
        return numIterations;
    }
    public void setDataMax(float p0) {
        this.dataMax = p0;
    }
    public void setDataMean(float p0) {
        this.dataMean = p0;
    }
    public void setDataMin(float p0) {
        this.dataMin = p0;
    }
    public void setMaxDev(int p0) {
        this.maxDev = p0;
    }
    public void setNumIterations(short p0) {
        this.numIterations = p0;
    }
}
