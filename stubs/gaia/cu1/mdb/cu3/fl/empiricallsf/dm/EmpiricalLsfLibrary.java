/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.empiricallsf.dm;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibrary;

public interface EmpiricalLsfLibrary extends ODCLibrary {
}
