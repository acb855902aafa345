/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dm;

public interface BiasRecordDt extends gaia.cu1.mdb.cu3.id.dm.BiasRecordDt {
    void setDataMax(float p0);
    void setDataMean(float p0);
    void setDataMin(float p0);
    void setIsMeasured(boolean p0);
    void setMaxDev(int p0);
    void setNumIterations(short p0);
}
