/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.interm.dm;

public interface BiasRecordDt extends gaia.cu1.mdb.cu3.id.dm.BiasRecordDt {
}
