package gaia.cu5.caltools.elsf.farpsf.algoimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.QuadTreePsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.QuadTreePsfNode;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderCommonLeastSquares;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.farpsf.util.QuadTreePsfNodeUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Evaluates the QuadTreePsf model at implicitly specified evaluation coordinates.
 * 
 * 
 * <p><b>Important Note</b>: It is absolutely crucial that the al/ac coordinate system used in the QuadTree
 * model is identical to the AL/AC coordinate system used in the data (e.g. windows from multiple CCDs).
 * <br>
 * This is guaranteed via the following attributes of this class:
 * -- <i>alLocation</i>: Offset along the AL direction
 * -- <i>acLocation</i>: idem along the AC direction
*/

public class QuadTreePsfSampler implements EPSFSampler {

	/** Error message: only specific sample size is allowed. */
	private static final String ERR_SAMPLESIZE = "Sample size ALxAC = [%dx%d] not supported; only ALxAC = [%dx%d] is available";
	/** Error message: covariance is not available. */
	private static final String ERR_COVARIANCE = "Variance/covariance estimation is not supported!";
	
	/** QuadTree PSF model. */
	private final QuadTreePsf qt;
	
	/** Current observation key. */
	private ElsfObservationKey obsKey;
	
	/** Data shift along the AL axis (pixels). */ 
	private double alLocation;
	/** Data shift along the AC axis (pixels). */ 
	private double acLocation;
	
	/**
	 * Constructor.
	 * @param qt QuadTree PSF model
	 * @param obsKey observation key
	 */
	public QuadTreePsfSampler(final QuadTreePsf qt, final ElsfObservationKey obsKey) {
		
		this.qt = qt;
		setObsKey(obsKey);
		
		// Shift along AL/AC axes not yet initialized
		setALLocation(0.0);
		setACLocation(0.0);
	}

	/** {@inheritDoc} */
	public void setObsKey(final ElsfObservationKey obsKey) {
	
		// Observation key used by the model
		this.obsKey = obsKey;
	}
	
	/**
	 * Gets the leaf node at the specified location.
	 * @param al CCD scanning coordinate
	 * @param ac CCD across-scan coordinate
	 * @return the leaf node containing the specified location; return <code>null</code>, if no such node is found
	 */
	public QuadTreePsfNode getLeafNode(final double al, final double ac) {
		
		// The sampler's AL/AC location is subtracted so that data coordinates map into the model
		// frame. Every lookup in this class must apply the same shift, or masks and samples would
		// refer to different nodes.
		final double adjAl = al - alLocation;
		final double adjAc = ac - acLocation;
		
		// No leaf node is found if requested coordinates are outside domain
		if (((adjAl < qt.getRoot().getAlMin()) || (adjAl > qt.getRoot().getAlMax()))
				|| ((adjAc < qt.getRoot().getAcMin()) || (adjAc > qt.getRoot().getAcMax()))) {
			return null;
		
		} else {
			return QuadTreePsfNodeUtil.getLeafNode(qt.getRoot(), adjAl, adjAc);
		}
	}
	
	/**
	 * Gets a {@link QuadTreePsfNode} at the specified depth.
	 * @param al CCD scanning coordinate
	 * @param ac CCD across-scan coordinate
	 * @param depth node depth: 0 = root, 1 = first level, etc.
	 * @return the node containing the specified location; return <code>null</code>, if no such node is found
	 */
	public QuadTreePsfNode getNode(double al, double ac, int depth) {
		
		// The shift and bounds test here are identical to getLeafNode, so node lookups stay
		// consistent with PSF evaluation.
		final double adjAl = al - alLocation;
		final double adjAc = ac - acLocation;
		
		// No node is found if requested coordinates are outside domain
		if (((adjAl < qt.getRoot().getAlMin()) || (adjAl > qt.getRoot().getAlMax()))
				|| ((adjAc < qt.getRoot().getAcMin()) || (adjAc > qt.getRoot().getAcMax()))) {
			return null;
		
		} else {			
			return QuadTreePsfNodeUtil.getNodeAtDepth(qt.getRoot(), adjAl, adjAc, depth);
		}
	}
	
	/**
	 * Gets all the leaf nodes on the QuadTree.
	 * @return list of all leaf nodes
	 */
	public List<QuadTreePsfNode> getLeafNodes() {
		return QuadTreePsfNodeUtil.getLeafNodes(qt.getRoot());
	}
	
	/**
	 * Counts all leaf nodes on the QuadTree.
	 * @return integer number of leaf nodes
	 */
	public int countLeafNodes() {
		return QuadTreePsfNodeUtil.countLeafNodes(qt.getRoot());
	}
	
	/**
	 * Nodes at the specified depth.
	 * @param depth depth at which nodes need to be found; 0 = root, 
	 * 1 = depth one, etc
	 * @return nodes at the specified depth
	 */
	public List<QuadTreePsfNode> getNodesAtDepth(final int depth) {
		return QuadTreePsfNodeUtil.getNodesAtDepth(qt.getRoot(), depth);
	}
	
	/**
	 * Returns the value of the QuadTree PSF at given AL/AC coordinates.
	 * @param al CCD scanning coordinate
	 * @param ac CCD across-scan coordinate
	 * @param incDerivs true for derivatives
	 * @return the PSF value, or <code>null</code> if the coordinates are outside the domain or the
	 * leaf node has no PSF. If <code>incDerivs=true</code>, returns derivs wrt al/ac too.
	 */
	public double[] getPsf(final double al, final double ac, final boolean incDerivs) {
		
		final double adjAl = al - alLocation;
		final double adjAc = ac - acLocation;
		
		// No PSF is returned if requested coordinates are outside domain
		if (((adjAl < qt.getRoot().getAlMin()) || (adjAl > qt.getRoot().getAlMax()))
				|| ((adjAc < qt.getRoot().getAcMin()) || (adjAc > qt.getRoot().getAcMax()))) {
			return null;
		
		} else {
			final QuadTreePsfNode node = QuadTreePsfNodeUtil.getLeafNode(qt.getRoot(), adjAl, adjAc);
			// Inside the domain a leaf is expected to exist, because the root bounds were just
			// checked. Some leaves carry no PSF, and they are reported like out-of-domain points
			// so that callers see a single null case.
			if (node.getPsf() == null) return null;
			
			// The wavenumber and row come from the current observation key, so setObsKey must be
			// called before sampling another observation.
			return computePsfPatchModel(node, adjAl, adjAc, obsKey.getWaveNumber(), obsKey.getWinAcPos(), incDerivs);
		}
	}
	
	/**
	 * Computes the PSF patch model in a given QuadTree node and returns the evaluated value at the specified node.
	 * @param node QuadTree node
	 * @param al AL coordinate
	 * @param ac AC coordinate
	 * @param nuEff effective wavenumber
	 * @param mu CCD readout row
	 * @param incDerivs <code>true</code> for derivatives wrt al/ac too
	 * @return the computed value PSF, the derivatives wrt AL/AC
	 */
	private double[] computePsfPatchModel(final QuadTreePsfNode node, final double al, final double ac, 
			final double nuEff, final double mu, final boolean incDerivs) {		
		
		// Compute normalized (0:1) coordinates in node
		final double dAl = node.getAlMax() - node.getAlMin();
		final double dAc = node.getAcMax() - node.getAcMin();
		
		// Maps the node to the unit square: for a node spanning AL 10..14, al = 11 gives als =
		// 0.25. A degenerate node with zero width would produce an infinite or NaN coordinate.
		final double als = (al - node.getAlMin()) / dAl;
		final double acs = (ac - node.getAcMin()) / dAc;
		
		// Centres the effective wavenumber on the mission default and scales it by 1000, so a
		// value 0.002 above the default becomes 2.0. The stored coefficients only make sense under
		// this same scaling.
		final double nuEffs = (nuEff - BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT) * 1000;
		// Maps the CCD readout row to a normalized polynomial argument: row 13 maps to 0 and row
		// 1978 maps to 1, so row 995.5 gives 0.5. Changing 13 or 1965 changes every PSF value
		// unless the stored coefficients are refitted with the same mapping.
		final double mus = (mu - 13.0) / 1965.0;

		// Compute Fc and gradient
		final double f = HouseholderCommonLeastSquares.dotQuick(node.getPsf(), getCoeffsArray(als, acs, nuEffs, mus));
		double dfdx = 0;
		double dfdy = 0;
		
		if (incDerivs) {
			// The basis derivative is taken with respect to the normalized coordinate, so dividing
			// by the node width gives the derivative in pixels. With a width of 4, a basis slope
			// of 2 becomes 0.5 per pixel.
			dfdx = HouseholderCommonLeastSquares.dotQuick(node.getPsf(), 
					getCoeffsArrayDerivWrtAl(als, acs, nuEffs, mus)) / dAl;
			dfdy = HouseholderCommonLeastSquares.dotQuick(node.getPsf(), 
					getCoeffsArrayDerivWrtAc(als, acs, nuEffs, mus)) / dAc;
		}
		
		// The result always has three entries. When derivatives are not requested, the last two
		// are 0 rather than absent.
		return new double[] { f, dfdx, dfdy };
	}
	
	/**
	 * Array of PSF coefficients (Chebyshev grid) for the specified coordinates in the node.
	 * @param al normalized along-scan coordinate along the node
	 * @param ac normalized across-scan coordinate along the node
	 * @param nuEff centred effective wavenumber
	 * @param mu normalized row number on the CCD
	 * @return Chebyshev coefficients for the PSF patch model in a node
	 */
	private double[] getCoeffsArray(final double al, final double ac, final double nuEff, final double mu) {
		return QuadTreePsfNodeUtil.getCoeffsArray(al, ac, nuEff, mu,
				qt.getAlOrders(), qt.getAcOrders(),
				qt.getNuEffOrders(), qt.getMuOrders());
	}
	
	/**
	 * First derivatives w.r.t. al of the coefficient array at the specified coordinates in the node.
	 * @param al normalized along-scan coordinate along the node
	 * @param ac normalized across-scan coordinate along the node
	 * @param nuEff centred effective wavenumber
	 * @param mu normalized row number on the CCD
	 * @return Chebyshev coefficients for the PSF patch model derivatives in a node
	 */
	private double[] getCoeffsArrayDerivWrtAl(final double al, final double ac, final double nuEff, 
			final double mu) {
		return QuadTreePsfNodeUtil.getCoeffsArrayDerivWrtAl(al, ac, nuEff, mu,
				qt.getAlOrders(), qt.getAcOrders(),
				qt.getNuEffOrders(), qt.getMuOrders());
	}
	
	/**
	 * First derivatives w.r.t. ac of the coefficient array at the specified coordinates in the node.
	 * @param al normalized along-scan coordinate along the node
	 * @param ac normalized across-scan coordinate along the node
	 * @param nuEff centred effective wavenumber
	 * @param mu normalized row number on the CCD
	 * @return Chebyshev coefficients for the PSF patch model derivatives in a node
	 */
	private double[] getCoeffsArrayDerivWrtAc(final double al, final double ac, final double nuEff, 
			final double mu) {
		return QuadTreePsfNodeUtil.getCoeffsArrayDerivWrtAc(al, ac, nuEff, mu,
				qt.getAlOrders(), qt.getAcOrders(),
				qt.getNuEffOrders(), qt.getMuOrders());
	}
	
	/**
	 * Checks the validity of the subwindow parameters.
	 * @param swsInfo SWS Information
	 * @param alOffset Offset in AL
	 * @param numAlSamplesSubWindow Number of AL samples
	 * @throws IllegalArgumentException if the input arguments are out of the valid AL range
	 */
	protected void checkSubWindow(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {

		// The subwindow [alOffset,numAlSamplesSubWindow] must fit in the AL range.
		if (alOffset < 0 || alOffset >= swsInfo.getAlSamples() || numAlSamplesSubWindow < 0
				|| numAlSamplesSubWindow > swsInfo.getAlSamples() - alOffset) {
			throw new IllegalArgumentException(
					"Illegal sub-window configuration [" + alOffset + "," + numAlSamplesSubWindow +
					"]; AL samples = " + swsInfo.getAlSamples());
		}
	}

	@Override
	public void setALLocation(double alLocation) {
		this.alLocation = alLocation;
	}

	@Override
	public double getALLocation() {
		return alLocation;
	}

	@Override
	public void setACLocation(double acLocation) {
		this.acLocation = acLocation;
	}

	@Override
	public double getACLocation() {
		return acLocation;
	}

	@Override
	public String getModelName() {
		return "QuadTreePsf";
	}

	@Override
	public boolean getObsParamsAreClamped() {
		// Not implemented
		return false;
	}

	@Override
	public ElsfObservationKey getClampedObsKey() {
		// Parameters are never clamped, so the key that was set is returned unchanged.
		return obsKey;
	}

	@Override
	public double[] computeValueAndFirstDerivatives(double al, double ac, int pixPerSampleAl, 
			int pixPerSampleAc) {
		
		// The model exists only for its own AL/AC sample size. Any other binning is rejected
		// instead of being resampled.
		if (pixPerSampleAl != qt.getAlSampleSize() ||  pixPerSampleAc != qt.getAcSampleSize()) {
			throw new UnsupportedOperationException(String.format(ERR_SAMPLESIZE, pixPerSampleAl, pixPerSampleAc,
					qt.getAlSampleSize(), qt.getAcSampleSize()));
		} 
		
		final double[] psf = getPsf(al, ac, true);
		
		// NaN might be returned to signal the request coordinates are outside range 
		if (psf == null) {
			return new double[] { Double.NaN, Double.NaN, Double.NaN };
		}
		
		return psf;
	}

	@Override
	public double[][] computeValueAndFirstDerivatives(double[] als, double[] acs, int pixPerSampleAl,
			int pixPerSampleAc) {
		
		if (pixPerSampleAl != qt.getAlSampleSize() ||  pixPerSampleAc != qt.getAcSampleSize()) {
			throw new UnsupportedOperationException(String.format(ERR_SAMPLESIZE, pixPerSampleAl, pixPerSampleAc,
					qt.getAlSampleSize(), qt.getAcSampleSize()));
		} 
		
		// The result has one row for the value and one each for the AL and AC derivatives. Samples
		// are AL-major, so sample (alIdx, acIdx) sits at alIdx * acs.length + acIdx. Empty input
		// arrays give zero-length rows.
		final double[][] sampledPsf = new double[3][als.length * acs.length];
		
		for (int alIdx = 0; alIdx < als.length; alIdx++) {
			final double al = als[alIdx];
			
			for (int acIdx = 0; acIdx < acs.length; acIdx++) {
				final double ac = acs[acIdx];
				
				final int sIdx = alIdx * acs.length + acIdx;
				
				final double[] psf = getPsf(al, ac, true);
				
				// NaN might be returned to signal the request coordinates are outside range 
				if (psf == null) {
					sampledPsf[0][sIdx] = Double.NaN;
					sampledPsf[1][sIdx] = Double.NaN;
					sampledPsf[2][sIdx] = Double.NaN;

				} else {
					sampledPsf[0][sIdx] = psf[0];
					sampledPsf[1][sIdx] = psf[1];
					sampledPsf[2][sIdx] = psf[2];
				}
			}
		}
		
		return sampledPsf;
	}

	@Override
	public double[] computeValue(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc) {
		
		if (pixPerSampleAl != qt.getAlSampleSize() ||  pixPerSampleAc != qt.getAcSampleSize()) {
			throw new UnsupportedOperationException(String.format(ERR_SAMPLESIZE, pixPerSampleAl, pixPerSampleAc,
					qt.getAlSampleSize(), qt.getAcSampleSize()));
		} 
		
		// Uses the same AL-major flattening as the derivative variant, so the two outputs line up
		// sample for sample.
		final double[] sampledPsf = new double[als.length * acs.length];
		
		for (int alIdx = 0; alIdx < als.length; alIdx++) {
			final double al = als[alIdx];
			
			for (int acIdx = 0; acIdx < acs.length; acIdx++) {
				final double ac = acs[acIdx];
				
				final int sIdx = alIdx * acs.length + acIdx;
				
				final double[] psf = getPsf(al, ac, false);
				
				// NaN might be returned to signal the request coordinates are outside range 
				if (psf == null) {
					sampledPsf[sIdx] = Double.NaN;

				} else {
					sampledPsf[sIdx] = psf[0];
				}
			}
		}
		
		return sampledPsf;
	}

	@Override
	public double[][] computeCovariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc) {		
		throw new UnsupportedOperationException(ERR_COVARIANCE);
	}

	@Override
	public double[] computeVariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc) {
		throw new UnsupportedOperationException(ERR_COVARIANCE);
	}

	@Override
	public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo) {
		// With no sub-window given, the full AL extent is used, starting at offset 0.
		return getModelSamplesAndDerivatives(swsInfo, 0, swsInfo.getAlSamples());
	}

	@Override
	public double[] getModelSamples(SwsInfo swsInfo) {
		return getModelSamples(swsInfo, 0, swsInfo.getAlSamples());
	}

	@Override
	public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		// The sub-window is validated before the sample-size check, so a bad range is reported
		// with IllegalArgumentException even when the sample size also differs.
		checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
		
		if (swsInfo.getAlSampleSize() != qt.getAlSampleSize() ||  swsInfo.getAcSampleSize() != qt.getAcSampleSize()) {
			throw new UnsupportedOperationException(String.format(ERR_SAMPLESIZE, swsInfo.getAlSampleSize(), 
					swsInfo.getAcSampleSize(), qt.getAlSampleSize(), qt.getAcSampleSize()));
		}
		
		final double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
		// AC always covers every sample; only the AL axis can be restricted to a sub-window.
		final double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo.getAcSamples());
		
		return computeValueAndFirstDerivatives(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize());
	}

	@Override
	public double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
		
		if (swsInfo.getAlSampleSize() != qt.getAlSampleSize() ||  swsInfo.getAcSampleSize() != qt.getAcSampleSize()) {
			throw new UnsupportedOperationException(String.format(ERR_SAMPLESIZE, swsInfo.getAlSampleSize(), 
					swsInfo.getAcSampleSize(), qt.getAlSampleSize(), qt.getAcSampleSize()));
		}
				
		final double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
		final double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo.getAcSamples());
		
		return computeValue(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize());
	}

	@Override
	public double[] getModelVariance(SwsInfo swsInfo) {
		throw new UnsupportedOperationException(ERR_COVARIANCE);		
	}

	@Override
	public double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		throw new UnsupportedOperationException(ERR_COVARIANCE);
	}

	@Override
	public double[][] getModelCovariance(SwsInfo swsInfo) {
		throw new UnsupportedOperationException(ERR_COVARIANCE);	
	}

	@Override
	public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		throw new UnsupportedOperationException(ERR_COVARIANCE);
	}
	
	@Override
	public boolean[] getModelMask(SwsInfo swsInfo) {
		return getModelMask(swsInfo, 0, swsInfo.getAlSamples());
	}

	@Override
	public boolean[] getModelMask(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {	
		checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
		
		// As for every EPSFSampler, true marks a sample to ignore: those outside the sub-window, outside
		// the QuadTree PSF domain or in a leaf node without a PSF.
		final boolean[] mask = new boolean[swsInfo.getTotalSamples()];
		Arrays.fill(mask, true);
		
		final double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
		final double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo.getAcSamples());
		
		for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; alSampleIdx++) {
			for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {
				
				// The index here uses the absolute AL sample index, while als is indexed relative
				// to alOffset. That keeps the mask aligned with full-window sample positions.
				final int sampleIdx = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
				
				double alLoc = als[alSampleIdx - alOffset];
				double acLoc = acs[acSampleIdx];
				
				// The same shift and inclusive bounds as getPsf are applied, so a sample is
				// unmasked exactly when getPsf would return a value for it.
				alLoc -= alLocation;
				acLoc -= acLocation;

				// Check if current sample location is inside the domain.
				
				if ((alLoc < qt.getRoot().getAlMin()) || (alLoc > qt.getRoot().getAlMax())
						|| (acLoc < qt.getRoot().getAcMin()) || (acLoc > qt.getRoot().getAcMax())) {
					mask[sampleIdx] = true;
					
				} else {
					
					// Check the leaf node has a PSF.
					
					final QuadTreePsfNode node = QuadTreePsfNodeUtil.getLeafNode(qt.getRoot(), alLoc, acLoc);
					if (node.getPsf() == null) {
						mask[sampleIdx] = true;
					} else {
						mask[sampleIdx] = false;
					}
				}
			}
		}
		
		return mask;
	}

	@Override
	public double[] getAlAcShifts() {
		// This model applies no shifts of its own; any offset is carried by the AL/AC location
		// instead.
		return new double[] { 0.0, 0.0 };
	}

	@Override
	public void setSlcEnabled(boolean slcEnabled) {
		// Only disabling is accepted, so callers can switch SLC off without a special case.
		if (slcEnabled) {
			throw new GaiaRuntimeException("Signal Level Corrections are not supported by the " + getClass().getSimpleName());
		} else {
			// Do nothing.
		}
	}

	@Override
	public boolean getSlcEnabled() {
		return false;
	}

	@Override
	public boolean hasSlc() {
		return false;
	}
}
