/*
 * Binds the running solution validation statistics implementation to the forwards interface,
 * adding no fields or behaviour.
 */
package gaia.cu5.caltools.elsf.val.dmimpl;

import gaia.cu5.caltools.elsf.val.dm.RunningSolutionValidationStatisticsForwards;

/**
 * The superclass's all-properties constructor is not available here; build with the implicit
 * no-argument constructor, then call the inherited setters.
 */
public class RunningSolutionValidationStatisticsForwardsImpl extends RunningSolutionValidationStatisticsImpl implements RunningSolutionValidationStatisticsForwards
{
    /** Serial UID */
    private static final long serialVersionUID = 1L;

    /** DM version number. */
    public static final String dmVersion = "CalToolsInternal";

}
