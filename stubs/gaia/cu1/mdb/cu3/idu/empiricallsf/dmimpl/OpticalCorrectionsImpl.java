/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl;

/** The IDU optical corrections: the same content as the empiricallsf ones, as the IDU type. */
public class OpticalCorrectionsImpl extends gaia.cu1.mdb.cu3.empiricallsf.dmimpl.OpticalCorrectionsImpl
        implements gaia.cu1.mdb.cu3.idu.empiricallsf.dm.OpticalCorrections {
}
