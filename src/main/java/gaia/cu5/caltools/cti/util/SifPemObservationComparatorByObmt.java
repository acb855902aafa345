package gaia.cu5.caltools.cti.util;

import gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dm.SifPemObservation;

import java.util.Comparator;

/**
 * Comparator class to compare a couple of SifPemObservation objects based on their OBMT time
 */
public class SifPemObservationComparatorByObmt implements Comparator<SifPemObservation> {
    /**
     * Executes the comparison between two SifPemObservation objects based on their OBMT time
     *
     * @return -1 if SifPemObservation #1 happened before than #2, +1 if SifPemObservation #2 happened before than #1, 0 if they match or if they
     * have the same OBMT time
     */
    @Override
    public int compare(SifPemObservation o1, SifPemObservation o2) {
        // Sorts by first-sample OBMT in ascending order; Long.compare avoids the overflow that
        // subtracting the two times could cause.
        return Long.compare(o1.getObmtFirstSample(),o2.getObmtFirstSample());
    }
}
