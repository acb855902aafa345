package gaia.cu5.caltools.elsf.dmimpl;

import gaia.cu5.caltools.elsf.dm.OpticalCorrectionsHHBackwards;
import gaia.cu5.du10.empiricallsfv2.householder.dmimpl.OpticalCorrectionsHHImpl;

/**
 * Class that holds the backward corrections of the continuous ELSF.
 */
public class OpticalCorrectionsHHBackwardsImpl extends OpticalCorrectionsHHImpl implements
        OpticalCorrectionsHHBackwards {

    /**
     * Kept at 1 so that serialized instances stay compatible while no fields are added.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The data version of this class.
     */
    public static final String dmVersion = "CalToolsInternal";

}
