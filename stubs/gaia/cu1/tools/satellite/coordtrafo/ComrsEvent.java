/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo;

import gaia.cu1.tools.satellite.definitions.FOV;

public interface ComrsEvent {
    WrsEvent toWrs(FOV p0, byte p1, byte p2, byte p3, byte p4, double p5, double p6, boolean p7, double p8, double p9, short p10);
}
