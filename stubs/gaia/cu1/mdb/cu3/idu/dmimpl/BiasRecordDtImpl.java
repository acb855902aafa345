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
    public void setDataMax(float dataMax) {
        this.dataMax = dataMax;
    }
    public void setDataMean(float dataMean) {
        this.dataMean = dataMean;
    }
    public void setDataMin(float dataMin) {
        this.dataMin = dataMin;
    }
    public void setMaxDev(int maxDev) {
        this.maxDev = maxDev;
    }
    public void setNumIterations(short numIterations) {
        this.numIterations = numIterations;
    }
}
