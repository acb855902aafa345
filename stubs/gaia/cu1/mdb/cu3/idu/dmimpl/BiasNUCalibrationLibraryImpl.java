/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

/** The IDU bias non-uniformity library: the same content as the fl one, as the IDU type. */
public class BiasNUCalibrationLibraryImpl extends gaia.cu1.mdb.cu3.fl.dmimpl.BiasNUCalibrationLibraryImpl
        implements gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary {
}
