/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface PreScan extends GaiaRoot {
    int getBinn1();
    int getBinn2();
    byte getCcdRow();
    byte getCcdStrip();
    int[] getData();
    short getDuration();
    short getSample1();
    short getSample2();
    byte getTdi6Phase();
    long getTime();
}
