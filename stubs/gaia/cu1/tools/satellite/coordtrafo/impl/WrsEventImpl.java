/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo.impl;

import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.SrsEvent;
import gaia.cu1.tools.satellite.coordtrafo.WrsEvent;
import gaia.cu1.tools.satellite.definitions.FOV;

public class WrsEventImpl implements WrsEvent, java.io.Serializable {
    public WrsEventImpl(long p0, FOV p1, byte p2, byte p3, byte p4, double p5, byte p6, double p7, double p8, boolean p9, double p10, double p11, short p12, GaiaCoordinateCentral p13) {
        // TODO
    }
    private byte ccdRowNumber;
    private double mu;
    private long obmt;
    public byte getCcdRowNumber() {
        return ccdRowNumber;
    }
    public double getMu() {
        return mu;
    }
    public long getObmt() {
        return obmt;
    }
    public SrsEvent toSrs() {
        throw new UnsupportedOperationException("not yet");
    }
}
