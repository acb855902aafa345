package gaia.cu5.caltools.ccd.dm;

/**
 * One sample of a window: its AL and AC index within the window and its level [e-]. Samples sort
 * by descending level, so the first of a sorted list is the peak of a {@link Source}.
 */
public class Sample implements Comparable<Sample> {

    private final int al;

    private final int ac;

    private final double level;

    public Sample(final int al, final int ac, final double level) {
        this.al = al;
        this.ac = ac;
        this.level = level;
    }

    public int getAl() {
        return al;
    }

    public int getAc() {
        return ac;
    }

    public double getLevel() {
        return level;
    }

    /**
     * Orders by descending level; equal levels keep AL then AC order, so the order is total.
     */
    @Override
    public int compareTo(final Sample that) {
        // The arguments are swapped (that before this) so higher levels sort first. Double.compare
        // ranks NaN above every number, so a NaN level sorts ahead of all others.
        int cmp = Double.compare(that.level, this.level);
        if (cmp == 0) {
            // On equal levels the order falls back to ascending AL, then AC. Two samples compare
            // equal only when index and level both match.
            cmp = Integer.compare(this.al, that.al);
        }
        if (cmp == 0) {
            cmp = Integer.compare(this.ac, that.ac);
        }
        return cmp;
    }

    @Override
    public String toString() {
        return "[AL " + al + " AC " + ac + " level " + level + "]";
    }
}
