/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.empiricallsf.dm;

public interface EmpiricalLsfLibraryWithErrors extends gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary {
}
