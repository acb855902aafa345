/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.dm;

public interface VpuMode extends VpuParameter {
}
