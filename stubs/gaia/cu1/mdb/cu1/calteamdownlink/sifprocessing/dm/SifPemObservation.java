/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface SifPemObservation extends GaiaRoot {
    byte[][] getAcBinning();
    short[][] getAcCoordinates();
    byte getCcdRow();
    boolean[] getChargeInjectionCommand();
    int[] getGateCommand();
    int getNAcSamples();
    int getNAlSamples();
    long getObmtFirstSample();
    int[][] getRawPemData();
    int getSifContentDataTypeIndex();
}
