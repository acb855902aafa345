/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

/** The IDU astrophysical-background record: the same content as the id record, as the IDU type. */
public class ApBackgroundRecordDtImpl extends gaia.cu1.mdb.cu3.id.dmimpl.ApBackgroundRecordDtImpl
        implements gaia.cu1.mdb.cu3.idu.dm.ApBackgroundRecordDt {
}
