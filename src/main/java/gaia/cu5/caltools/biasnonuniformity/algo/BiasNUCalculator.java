package gaia.cu5.caltools.biasnonuniformity.algo;

import gaia.cu5.caltools.infra.Algorithm;

/**
 * An abstract base class for Bias NU model calculators, which compute bias NU
 * parameters from a set of calibrators.
 */
public abstract class BiasNUCalculator implements Algorithm {

}
