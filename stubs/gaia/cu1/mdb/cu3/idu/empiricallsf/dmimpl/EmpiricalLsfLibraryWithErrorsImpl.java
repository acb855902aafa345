/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibraryWithErrors;

public class EmpiricalLsfLibraryWithErrorsImpl extends EmpiricalLsfLibraryImpl implements EmpiricalLsfLibraryWithErrors {
}
