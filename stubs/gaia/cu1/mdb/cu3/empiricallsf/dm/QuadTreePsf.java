/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface QuadTreePsf extends GaiaRoot {
    boolean[] getAcOrders();
    int getAcSampleSize();
    boolean[] getAlOrders();
    int getAlSampleSize();
    byte getCcdRow();
    byte getCcdStrip();
    byte getFov();
    boolean[] getMuOrders();
    boolean[] getNuEffOrders();
    QuadTreePsfNode getRoot();
    long getStartTime();
}
