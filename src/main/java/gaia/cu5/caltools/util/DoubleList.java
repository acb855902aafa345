package gaia.cu5.caltools.util;

import java.util.ArrayList;

/**
 * List of double implementation that can be used when encapsulation 
 * of primitives is needed.
 * 
 *
 */
public class DoubleList extends ArrayList<Double> {

    /**
     * SUID
     */
    private static final long serialVersionUID = 1L;
    
}
