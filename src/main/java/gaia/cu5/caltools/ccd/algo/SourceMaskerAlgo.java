/*
 * Marks which samples of a fixed-length window exceed a background level by more than kSigma times
 * the read noise. Callers set samples, optionally bias and kSigma, call invoke, then read the
 * mask; reset clears samples, mask and bias but keeps kSigma and read noise.
 */
package gaia.cu5.caltools.ccd.algo;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.infra.Algorithm;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceMaskerAlgo implements Algorithm {

    /** Logger */
    protected static Logger logger = LoggerFactory.getLogger(SourceMaskerAlgo.class);
    
    private static final String VERSION = "1.0.0";

    private static final String NAME = "Source Masker Algorithm";

    private final double[] inputSamples;

    private final boolean[] srcMask;

    private double kSigma = 3.0;

    private double readNoise = Double.NaN;

    private double bias = Double.NaN;

    /**
     * The array length is fixed here for the object's lifetime.
     */
    public SourceMaskerAlgo(int numSamples, double readNoise) {
        this.inputSamples = new double[numSamples];
        this.srcMask = new boolean[numSamples];
        this.readNoise = readNoise;
    }

    @Override
    public String getAlgorithmName() {
        return NAME;
    }

    @Override
    public String getAlgorithmVersion() {
        return VERSION;
    }

    /**
     * Flags every sample whose bias-subtracted value exceeds kSigma times the
     * read noise. If no bias has been set, the minimum input sample is used.
     *
     * @throws GaiaException Exception
     */
    @Override
    public void invoke() throws GaiaException {

        // The derived minimum is stored in bias, so later invokes reuse it until reset.
        if (Double.isNaN(this.bias)) {
            this.bias = ArrayUtil.minArray(this.inputSamples);
        }

        for (int i = 0; i < this.inputSamples.length; i++) {
            // The comparison is strict: with readNoise 2 and kSigma 3 the threshold is 6, so
            // samples {10,14,17} give bias 10 and only 17 is flagged.
            srcMask[i] = (inputSamples[i] - this.bias) > (this.kSigma * this.readNoise);
        }
    }

    @Override
    public void reset() {
        Arrays.fill(this.inputSamples, 0);
        Arrays.fill(this.srcMask, false);

        this.bias = Double.NaN;
    }

    public boolean[] getSrcMask() {
        // Returns a copy, so callers cannot alter the internal mask.
        return (boolean[]) this.srcMask.clone();
    }

    public void setInputSamples(int[] samples) {
        // An array longer than numSamples throws ArrayIndexOutOfBoundsException; a shorter one
        // leaves the trailing entries unchanged.
        for (int i = 0; i < samples.length; i++) {
            this.inputSamples[i] = samples[i];
        }
    }

    public void setKSigma(double kSigma) {
        this.kSigma = kSigma;
    }

    public void setBias(double bias) {
        this.bias = bias;
    }

}
