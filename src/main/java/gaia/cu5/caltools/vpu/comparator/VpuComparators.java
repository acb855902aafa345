/*
 * Holds Comparators for ordering Command objects. One sorts by several keys at once, and the other
 * sorts by AC start position alone. The AC-only comparator is what getCommandsByTdiLine sorts with
 * before it groups commands.
 */
package gaia.cu5.caltools.vpu.comparator;

import gaia.cu5.caltools.dm.Command;

import java.util.Comparator;

public class VpuComparators {

    /**
     * Used for sorting in increasing TdiLine value, then decreasing priority,
     * then increasing TrueACPos (sampleAcStart), then decreasing FoV.
     */
    public static final Comparator<Command> COMMAND_COMPARATOR_INCR_TIME_DECR_PRIORITY_INCR_ACPOS_DECR_FOV = new Comparator<Command>() {

	@Override
	public int compare(Command o1, Command o2) {

	    int returnVal = Double.compare(o1.getCommandTdiIndex(), o2.getCommandTdiIndex());

	    if (returnVal == 0) {
		// Negating the -1, 0 or 1 result of Double.compare reverses the order, so a higher
		// priority sorts first. Later keys are consulted only when the earlier ones tie.
		returnVal = -Double.compare(o1.getPriority(), o2.getPriority());
		if (returnVal == 0) {
		    returnVal = Double.compare(o1.getSampleAcStart(),o2.getSampleAcStart());
		    if (returnVal == 0) {
			returnVal = -Double.compare(o1.getFov(), o2.getFov());
		    }
		}

	    }

	    return returnVal;
	}
    };

    /**
     * Used for sorting in increasing trueACPos
     */
    public static final Comparator<Command> COMMAND_COMPARATOR_INCR_ACPOS = new Comparator<Command>() {
    	@Override
    	public int compare(Command o1, Command o2) {
    	    // Equal AC starts return 0, so a stable sort such as Collections.sort keeps tied
    	    // commands in their input order.
    	    int rtn = 0;
    	    if (o1.getSampleAcStart() < o2.getSampleAcStart())
    	    	rtn = -1;
    	    else if (o1.getSampleAcStart() > o2.getSampleAcStart())
    	    	rtn = 1;
    		return rtn;
    	}
        };
}
