/*
 * Maps a value to a cube-helix colour by its position on a base-10 log scale between a lower and
 * an upper bound, clamping values outside the range to the two ends of the scale.
 */
package gaia.cu5.caltools.ipd.detipd.test.testing.plot;

import gaia.cu1.tools.graphics.util.CubeHelixColorScale;
import gaia.cu1.tools.graphics.util.PaintGradient;

import java.awt.Paint;

public class CubeHelixLogPaintGradient extends PaintGradient {

    private static final long serialVersionUID = 1L;

    private double lowerBound = Double.MAX_VALUE;
    private double upperBound = Double.MIN_VALUE;
    private final double logRange, logLowerBound;
    private final CubeHelixColorScale cubeGrad = new CubeHelixColorScale();

    /**
     * Creates a CubeHelixLogPaintGradient with a range between lo and hi (lo <
     * hi).
     * 
     * @param lo
     *            the lower bound.
     * @param hi
     *            the upper bound.
     * @exception IllegalArgumentException
     *                if lo >= hi.
     */
    public CubeHelixLogPaintGradient(double lo, double hi) {
        super();
        if (lo >= hi) {
            throw new IllegalArgumentException("The lower bound must be lower than the upper bound.");
        }
        lowerBound = lo;
        upperBound = hi;
        logLowerBound = Math.log10(lo);
        // With lo=10 and hi=1000, logLowerBound is 1 and logRange 2; lo must be positive for these
        // logs to be finite.
        logRange = Math.log10(hi) - logLowerBound;
    }


    @Override
    public Paint getPaint(double d) {
        if (d > upperBound) {
            return cubeGrad.getPaint(1f);
        } else if (d < lowerBound) {
            return cubeGrad.getPaint(0f);
        }
        // With those bounds, d=100 gives (2-1)/2 = 0.5, the middle of the colour scale.
        float f = (float) ((Math.log10(d) - logLowerBound) / logRange);
        return cubeGrad.getPaint(f);
    }

}
