/*
 * Binds the running solution validation statistics implementation to the backwards interface,
 * adding no fields or behaviour.
 */
package gaia.cu5.caltools.elsf.val.dmimpl;

import gaia.cu5.caltools.elsf.val.dm.RunningSolutionValidationStatisticsBackwards;

/**
 * Only the implicit no-argument constructor exists here, so instances start empty and are filled
 * through inherited setters.
 */
public class RunningSolutionValidationStatisticsBackwardsImpl extends RunningSolutionValidationStatisticsImpl implements RunningSolutionValidationStatisticsBackwards
{
    /** Serial UID */
    private static final long serialVersionUID = 1L;

    /** DM version number. */
    public static final String dmVersion = "CalToolsInternal";

}
