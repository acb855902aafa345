/*
 * Orders observations by ascending transit id; Long.compare returns the sign directly, so ids far
 * apart cannot overflow as a subtraction could.
 */
package gaia.cu5.caltools.util.sort;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;

import java.io.Serializable;
import java.util.Comparator;

public class ObservationComparatorByTransit implements Comparator<BasicObservation>, Serializable{

    private static final long serialVersionUID = 37365563565617585L;

    @Override
    public int compare(BasicObservation o1, BasicObservation o2) {       
        return Long.compare(o1.getTransitId(), o2.getTransitId());
    }
}
