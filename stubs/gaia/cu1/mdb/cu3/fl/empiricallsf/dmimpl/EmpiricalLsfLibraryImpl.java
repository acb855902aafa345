/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.fl.dmimpl.ODCLibraryImpl;

public class EmpiricalLsfLibraryImpl extends ODCLibraryImpl implements gaia.cu1.mdb.cu3.fl.empiricallsf.dm.EmpiricalLsfLibrary {
}
