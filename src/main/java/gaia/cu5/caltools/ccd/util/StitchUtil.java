package gaia.cu5.caltools.ccd.util;

import java.util.TreeMap;

public abstract class StitchUtil {
    /**
     * Block widths sum to 2016 over the nine blocks; the eight stitches lie at 122, 372, 622, 872,
     * 1122, 1372, 1622 and 1872.
     */
    private static final int[] BLOCK_LENGTHS = {108,250,250,250,250,250,250,250,108};
    /**
     * Built once in the static block and returned without copying, so callers can alter the shared
     * map.
     */
    private static TreeMap<Integer,Integer> BLOCK_BY_START;
    static {
        // find stitching pixels
        int[] stitches = new int[BLOCK_LENGTHS.length-1];
        int ac = gaia.cu5.caltools.ccd.util.SampleMaskUtil.FIRSTCOL;
        for (int i=0; i<stitches.length; i++){
            ac += BLOCK_LENGTHS[i];
            stitches[i] = ac;
        }

        // fill stitching pixel list with block IDX
        BLOCK_BY_START = new TreeMap<Integer,Integer>();
        // The first block starts at key 8, six columns before FIRSTCOL, so the phase is counted
        // from there.
        BLOCK_BY_START.put(gaia.cu5.caltools.ccd.util.SampleMaskUtil.FIRSTCOL - 6, 0);
        for (int blockIdx = 0; blockIdx < stitches.length; blockIdx++) {
            BLOCK_BY_START.put(stitches[blockIdx], blockIdx + 1);
        }
    }

    /**
     * Get the tree map giving, for a stitching pixel, its stitching block. The key is the
     * stitching pixel start.
     * @return BLOCK_BY_START
     */
    public static TreeMap<Integer,Integer> getBlockIndexByStart() {
        return BLOCK_BY_START;
    }

    /**
     * Determine the stitching phase (k) given the active pixel position (ac).
     * The active pixel position is the value of AC within a full window, active pixels are AC €[14;1979] 
     * It is used to predict the shape of the stitch-test expected in a block
     * 
     * @param ac
     * @return the 17-column phase
     */
    public static int getSeventeenColumnPhase(int ac){ // 17-col phase
        // floorEntry returns null for ac below 8, which throws here.
        int blockStart = BLOCK_BY_START.floorEntry(ac).getKey(); 
        // Phase restarts at each stitch; e.g. ac 140 lies in the block starting at 122, giving 18
        // % 17 = 1.
        int k = (ac - blockStart) % 17; // 17-column phase
        return k;
    }
}
