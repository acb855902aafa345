/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dm;

public interface BiasRecordDt extends gaia.cu1.mdb.cu3.id.dm.BiasRecordDt {
    void setDataMax(float dataMax);
    void setDataMean(float dataMean);
    void setDataMin(float dataMin);
    void setIsMeasured(boolean isMeasured);
    void setMaxDev(int maxDev);
    void setNumIterations(short numIterations);
}
