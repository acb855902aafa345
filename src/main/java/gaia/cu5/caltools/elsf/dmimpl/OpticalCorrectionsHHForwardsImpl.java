package gaia.cu5.caltools.elsf.dmimpl;

import gaia.cu5.caltools.elsf.dm.OpticalCorrectionsHHForwards;
import gaia.cu5.du10.empiricallsfv2.householder.dmimpl.OpticalCorrectionsHHImpl;

/**
 * Class that holds the forward corrections of the continuous ELSF.
 */
public class OpticalCorrectionsHHForwardsImpl extends OpticalCorrectionsHHImpl implements OpticalCorrectionsHHForwards {

    /**
     * Kept at 1 so that serialized instances stay compatible while no fields are added.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The data version of this class.
     */
    public static final String dmVersion = "CalToolsInternal";
}
