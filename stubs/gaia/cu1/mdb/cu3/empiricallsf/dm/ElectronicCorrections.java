/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dm;

public interface ElectronicCorrections extends Solution {
    long getOptCorId();
    void setOptCorId(long optCorId);
}
