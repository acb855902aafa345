package gaia.cu5.caltools.elsf.dmimpl;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.OpticalCorrectionsImpl;
import gaia.cu5.caltools.elsf.dm.OpticalCorrectionsLibSnapshot;

/**
 * Snapshot of the optical transform corrections.
 */
public class OpticalCorrectionsLibSnapshotImpl extends OpticalCorrectionsImpl implements OpticalCorrectionsLibSnapshot {

    /**
     * Kept at 1 so that serialized instances stay compatible while no fields are added.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The data version of this class.
     */
    public static final String dmVersion = "CalToolsInternal";
}
