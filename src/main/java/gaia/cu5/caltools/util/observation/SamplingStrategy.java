package gaia.cu5.caltools.util.observation;

/**
 * The two sampling strategies / averaging strategies for AL image layouts.
 *
 *
 */
public enum SamplingStrategy {
    /** Acquired pixels */
    ACQUIRED,
    /** Transmitted pixels */
    TRANSMITTED;
}
