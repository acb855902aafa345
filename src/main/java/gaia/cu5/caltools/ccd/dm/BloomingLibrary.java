package gaia.cu5.caltools.ccd.dm;

import gaia.cu5.caltools.dm.DumbGaiaRoot;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Blooming library.
 */
public class BloomingLibrary extends DumbGaiaRoot {
    

    private static final long serialVersionUID = 1L;

    /** Data model version */
    public static final String dmVersion = "CalToolsInternal"; 
    
    /**
     * Blooming entries grouped by CCD row, strip and gate. Lookups depend on CcdLibSolutionKey
     * equality, which compares all three fields.
     */
    private Map<CcdLibSolutionKey, List<BloomingData>> dataByKey;

    public Map<CcdLibSolutionKey, List<BloomingData>> getDataByKey() {
        return dataByKey;
    }

    public void setDataByKey(Map<CcdLibSolutionKey, List<BloomingData>> dataByKey) {
        this.dataByKey = dataByKey;
    }
    

    /**
     * An immutable record of one blooming column. All fields are set once, in the constructor.
     */
    public static class BloomingData implements Serializable {

        private static final long serialVersionUID = 1L;
        
        /**The AC column (0-1965) which blooms. */        
        private final short ac;
        /**
         * Relative  AL location of blooming start. The "AL" column for which signal starts
         * to be above a threshold in the window under observation, when the PSF is centered 
         * on the "nominal" pixel row. "nominal" refers to the row from the 1-pixel-wide PSF box. 
         * The parameter is meant only for bright sources, hence can be from -3 to +3. 
         */
        private final byte relAl;
        /** Relative  AC location of blooming start. The AC column in the transient window where
         * the blooming starts. Can be 0,1,2 or 3 in relation to the "main" AC of the 
         * blooming field [ac, ac+1] */
        private final byte relAc;
        /** The blooming threshold in ADU above which the observed windows are 
         * flagged as bloomed. */
        private final int thresAdu;
        
        /**
         * Constructor of "blooming data". 
         * @param ac The AC column which blooms
         * @param relAl Relative  AL location of blooming start
         * @param relAc Relative  AC location of blooming start
         * @param thresAdu The blooming threshold in ADU 
         */
        public BloomingData(short ac, byte relAl, byte relAc, int thresAdu) {
            // Values are stored as given. The documented ranges (ac 0-1965, relAl -3 to +3, relAc
            // 0-3) are not checked here.
            super();
            this.ac = ac;
            this.relAl = relAl;
            this.relAc = relAc;
            this.thresAdu = thresAdu;
        }

        /**
         * The AC column (0-1965) which blooms.
         */
        public short getAc() {
            return ac;
        }

        /**
         * Relative  AL location of blooming start. The "AL" column for which signal starts
         * to be above a threshold in the window under observation, when the PSF is centered 
         * on the "nominal" pixel row. "nominal" refers to the row from the 1-pixel-wide PSF box. 
         * The parameter is meant only for bright sources, hence can be from -3 to +3. 
         */
        public byte getRelAl() {
            return relAl;
        }
        
        /**
         * Relative  AC location of blooming start. The AC column in the transient window where
         * the blooming starts. Can be 0,1,2 or 3 in relation to the "main" AC of the 
         * blooming field [ac, ac+1]
         */
        public byte getRelAc() {
            return relAc;
        }

        /** The blooming threshold in ADU above which the observed windows are 
         * flagged as bloomed. */
        public int getThresAdu() {
            return thresAdu;
        }
        

    }
    
}
