package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.infra.exceptions.GaiaFailure;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.ccd.util.GainTDNUtil;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfProfileStats;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.cdb.RangedSwsManager;
import gaia.cu5.caltools.util.cdb.SwsKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math4.legacy.analysis.UnivariateFunction;
import org.apache.commons.math4.legacy.analysis.integration.SimpsonIntegrator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes shape statistics (FWHM, CRLB and moments) of along-scan LSF models drawn from one
 * library, evaluated at the library start time.
 */
public class ElsfStatsUtil {
	protected Logger logger = LoggerFactory.getLogger(ElsfStatsUtil.class);
	private final ElsfManager elsfManager;
	private final RangedSwsManager swsManager;
	private final long libStartObmtNs;

	// Integration bounds for the moment integrals; the ends of the domain are
	// kept close to the mean (taken to be zero)
	private static final double MINBOUND = -9.0;
	private static final double MAXBOUND = 9.0;
	// Maximum number of evaluations for each integration
	private static final int MAXEVAL = 1000000;
	// Convergence tolerance and iteration limit for the FWHM bisection searches
	private static final double FWHM_TOL = 1e-12;
	private static final int FWHM_MAX_ITER = 100;
	// Source G magnitude used for the CRLB estimate
	private static final double GMAG = 19;
	// Number of background electrons per AL sample
	private static final double BKG_E_PER_SAMPLE = 40;

	/**
	 * ELSFStats constructor
	 *
	 * @param elsfLib
	 * @throws GaiaException
	 */
	public ElsfStatsUtil(EmpiricalLsfLibrary elsfLib) throws GaiaException {
		// The manager takes a list of libraries, so the single library is wrapped in a one-element
		// list.
		List<EmpiricalLsfLibrary> libs = new ArrayList<EmpiricalLsfLibrary>();
		libs.add(elsfLib);
		this.libStartObmtNs = elsfLib.getStartTime();
		this.elsfManager = ElsfFactory.getNewElsfManager(libs);
		// SWS lookups are restricted to the library's own validity interval.
		this.swsManager = new RangedSwsManager(elsfLib.getStartTime(), elsfLib.getEndTime());
	}

	/**
	 * Get some statistics of a given (strip, FoV, AC offset) along-scan profile
	 * 
	 * @param solKey
	 * @param obsKey
	 * @return
	 * @throws GaiaException
	 */
	public ElsfProfileStats getProfileStatistics(ElsfSolutionKey solKey, ElsfObservationKey obsKey)
			throws GaiaException {
		SimpsonIntegrator integrator = new SimpsonIntegrator();

		ELSFSampler elsfSampler = null;
		// Access to the shared manager is serialised so that concurrent callers of this instance
		// do not query it at the same time.
		synchronized (elsfManager) {
			elsfSampler = elsfManager.getAlongScanLSF(solKey, obsKey, libStartObmtNs);
		}

		// Of course, since computing FWHM only requires evaluations of the model,
		// can do that without integration
		double fwhm = computeFwhm(elsfSampler);

		// Also need SWS info for CRLB calculations
		boolean isWide = !solKey.getCcdStrip().isAf1();
		SwsKey swsKey = new SwsKey(solKey.getCcdRow(), solKey.getCcdStrip(), solKey.getSolutionKeyFoV(),
				solKey.getWinClass(), isWide);
		SwsInfo swsInfo = swsManager.getSwsInfo(swsKey, libStartObmtNs);

		double crlb = computeCrlb(elsfSampler, swsInfo, solKey.getCcdRow(), solKey.getCcdStrip(), libStartObmtNs);

		// With exponent 1 and mean 0 the integrand is x times the LSF, so this gives the first raw
		// moment, which is used as the centre for every central moment below.
		double mean = integrator.integrate(MAXEVAL, new LsfFunction(elsfSampler, 1, 0), MINBOUND, MAXBOUND);

		// LsfFunction applies a LSF model to a x value, and scales and powers the
		// result accordingly
		double centralMomentZero = integrator.integrate(MAXEVAL, new LsfFunction(elsfSampler, 0, mean), MINBOUND,
				MAXBOUND);

		// First central moment, expected to be close to zero
		double centralMomentOne = integrator.integrate(MAXEVAL, new LsfFunction(elsfSampler, 1, mean), MINBOUND,
				MAXBOUND);
		// ...leave 1st moment here, though, in case need to double-check result
		double centralMomentTwo = integrator.integrate(MAXEVAL, new LsfFunction(elsfSampler, 2, mean), MINBOUND,
				MAXBOUND);
		double centralMomentThree = integrator.integrate(MAXEVAL, new LsfFunction(elsfSampler, 3, mean), MINBOUND,
				MAXBOUND);
		double centralMomentFour = integrator.integrate(MAXEVAL, new LsfFunction(elsfSampler, 4, mean), MINBOUND,
				MAXBOUND);

		// Since I already have variance, give sigma and skewness in terms of sigma
		double sigma = Math.sqrt(centralMomentTwo);
		// Skewness and kurtosis are not divided by the sum, so they are standardised only if the
		// LSF integrates to about one over the bounds.
		double skewness = centralMomentThree / Math.pow(sigma, 3d);
		double kurtosis = centralMomentFour / Math.pow(sigma, 4d);

		// Make a POJO to hold all this
		ElsfProfileStats stats = new ElsfProfileStats();

		stats.setFwhm(fwhm);
		stats.setCrlb(crlb);
		stats.setMean(mean);
		stats.setSum(centralMomentZero);
		stats.setCentralMomentOne(centralMomentOne);
		stats.setVariance(centralMomentTwo);
		stats.setSkewness(skewness);
		stats.setKurtosis(kurtosis);

		return stats;
	}

	/**
	 * Computes the FWHM of an along-scan LSF by using an iterative techinque to
	 * sample successively smaller portions of the domain; the resolution (way we
	 * stop iterating) is set by {@link #FWHM_TOL}
	 * 
	 * @param sampler
	 * @return
	 * @throws GaiaException
	 */
	private double computeFwhm(ELSFSampler sampler) throws GaiaException {

		// Search bounds are expressed in samples of this many pixels, so the peak is sought in
		// [-2, 2] and the half-max points in [-5, 5].
		int pixPerSampleAl = 1;

		double min = -2 * pixPerSampleAl;
		double max = 2 * pixPerSampleAl;

		// Take a mid-point and evaluate the derivative at that sample; if
		// positive, then the maximum lies in the interval between the midpoint
		// and max; if negative, the maximum lies between min and the midpoint
		// Then set a new midpoint to the average between max and min and repeat...
		double mid = (min + max) / 2;

		// Check the first derivative (meaning order = 1)
		double deriv = sampler.computeValueAndFirstDerivative(mid, 1)[1];

		// Iterate until we have been very close to zero
		int nIter = 0;
		// This bisection assumes that the peak lies inside the initial bracket and that the
		// derivative changes sign only once there.
		while (Math.abs(deriv) > FWHM_TOL) {
			if (deriv > 0) {
				min = mid;
			} else {
				max = mid;
			}
			mid = (min + max) / 2;

			deriv = sampler.computeValueAndFirstDerivative(mid, 1)[1];

			// Give up after FWHM_MAX_ITER iterations
			if ((nIter++ > FWHM_MAX_ITER)) {
				throw new GaiaException("Couldn't locate maximum;"
						+ " check LSF model");
			}
		}
		double xmax = mid;

		// Evaluate the maximum function value and set the half-max level
		double halfMax = sampler.computeValueAndFirstDerivative(xmax,
				1)[0] / 2;

		// Now iterate to find the ex-values corresponding to halfMax by bracketing
		// the value
		min = -5 * pixPerSampleAl;
		// The lower half-max point is sought between -5 and the peak, where the LSF is expected to
		// rise; a positive diff means mid is still below half-max, so the bracket moves right.
		max = xmax;
		mid = (min + max) / 2;

		double diff = halfMax - sampler.computeValueAndFirstDerivative(mid,
				1)[0];

		nIter = 0;
		while (Math.abs(diff) > FWHM_TOL) {
			if (diff > 0) {
				min = mid;
			} else {
				max = mid;
			}
			mid = (min + max) / 2;

			diff = halfMax - sampler.computeValueAndFirstDerivative(mid,
					1)[0];

			// Give up after FWHM_MAX_ITER iterations
			if ((nIter++ > FWHM_MAX_ITER)) {
				throw new GaiaException("Couldn't locate half-max on negative side;"
						+ " check LSF model");
			}
		}
		double xlower = mid;

		// Repeat the bracket search for x > xmax
		min = xmax;
		// On the falling side the bracket update is reversed: a positive diff means mid is already
		// past the half-max point, so max moves in.
		max = 5 * pixPerSampleAl;
		mid = (min + max) / 2;

		diff = halfMax - sampler.computeValueAndFirstDerivative(mid,
				1)[0];
		nIter = 0;
		while (Math.abs(diff) > FWHM_TOL) {
			if (diff > 0) {
				max = mid;
			} else {
				min = mid;
			}
			mid = (min + max) / 2;

			diff = halfMax - sampler.computeValueAndFirstDerivative(mid,
					1)[0];

			// Give up after FWHM_MAX_ITER iterations
			if ((nIter++ > FWHM_MAX_ITER)) {
				throw new GaiaException("Couldn't locate half-max on positive side;"
						+ " check LSF model");
			}
		}
		double xupper = mid;

		// Take the difference!
		double fwhm = xupper - xlower;

		return fwhm;
	}

	/**
	 * Compute an estimate of the photon-noise limited precision in a single
	 * measurement for placing the source at some fixed location
	 * 
	 * @param sampler
	 * @param swsInfo
	 * @param ccdRow
	 * @param ccdStrip
	 * @param obmtNs
	 * @return
	 */
	private double computeCrlb(ELSFSampler sampler, SwsInfo swsInfo, CCD_ROW ccdRow, CCD_STRIP ccdStrip, long obmtNs) {
		return computeCrlb(sampler, swsInfo, ccdRow, ccdStrip, obmtNs, GMAG, BKG_E_PER_SAMPLE);
	}

	/**
	 * Compute an estimate of the photon-noise limited precision in a single
	 * measurement for placing the source at some fixed location for given source
	 * and background levels
	 * <p>
	 * <i>*** No gloss on AC gate considerations at this point! ***</i>
	 * 
	 * 
	 * @param sampler
	 * @param swsInfo
	 * @param ccdRow
	 * @param ccdStrip
	 * @param obmtNs
	 * @param srcG
	 * @param bkgPerSample
	 * @return
	 */
	private double computeCrlb(ELSFSampler sampler, SwsInfo swsInfo, CCD_ROW ccdRow, CCD_STRIP ccdStrip, long obmtNs,
			double srcG, double bkgPerSample) {

		// The source flux for the given magnitude is multiplied by the ungated integration time to
		// give the total number of electrons.
		double srcE = GMag.getGFluxWithNominalGpdbZeroPoint(srcG) * CCD_GATE.NOGATE.getIntegrationTimeAsSecs();

		double[] samples = sampler.getModelSamples(swsInfo);
		// Model samples are scaled by the total electrons, so the normalised LSF becomes expected
		// signal per sample.
		samples = ArrayUtil.scale(samples, srcE);

		double[] bkg = ArrayUtil.fillArray(samples.length, bkgPerSample);

		double ron = Double.NaN;
		try {
			ron = GainTDNUtil.getCalToolsTDN(ccdRow, ccdStrip, obmtNs);
		} catch (GaiaException ge) {
			// The checked TDN exception is rethrown as an unchecked failure, so this method
			// declares no throws clause.
			throw new GaiaFailure("Exception getting TDN: ", ge);
		}

		double[] crlb = CramerRaoUtil.computeSigmaEtaObsAndRelativeCramerRao(ccdStrip, swsInfo,
				CramerRaoUtil.TYPE.LEFT, samples, bkg, ron);

		// Only the second element of the Cramer-Rao result is returned, which is the relative
		// CRLB.
		return crlb[1];
	}

	/**
	 * This class makes an ELSF model into a simple {@link UnivariateFunction} so
	 * that it can be easily used with Apache Commons integration and optimization
	 * utilities
	 */
	private static class LsfFunction implements UnivariateFunction {

		/** The LSF model being propagated through the function */
		private final ELSFSampler lsfModel;
		/** The exponent of (x minus mean) */
		private final int n;
		/**
		 * The mean value that should be subtracted from the arguments x for given
		 * central moments
		 */
		private final double mean;

		/**
		 * Constructor
		 * 
		 * @param sampler To evaluate the sampled ELSF at off-sampling bin centers
		 * @param n       The integer power of the central moment
		 * @param mean    The mean value that should be subtracted (zero for first
		 *                moment)
		 */
		public LsfFunction(ELSFSampler sampler, int n, double mean) {
			this.n = n;
			this.mean = mean;
			lsfModel = sampler;
		}

		/**
		 * Calculate the function value at the given point, which, when integrated over
		 * all values of x, gives the corresponding moment
		 */
		@Override
		public double value(double x) {
			// Integrating this over x gives the n-th moment about mean, for example n=2 gives the
			// variance.
			return Math.pow(x - mean, n) * lsfModel.computeValue(new double[] { x }, 1)[0];
		}
	}
}
