/*
 * Models the charge one neighbouring gate, identified by its along- and across-scan lags,
 * receives, as fitted parameters multiplied by basis coefficients. The signal charge nc and each
 * secondary coordinate are first mapped linearly onto [-1, 1] using their ranges, then evaluated
 * with Legendre polynomials of degree one and up, with derivatives kept in pp. The constructor
 * sizes the basis and params from secDepOrders and incSaturation; params starts at zero, so
 * setParams must fill it before getChargeRedistribution gives useful values.
 */
package gaia.cu5.caltools.elsf.slc.model;

import org.apache.commons.math4.legacy.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math4.legacy.analysis.polynomials.PolynomialsUtils;

/**
 * parameterization of the charge redistribution in a single neighbouring gate, 
 * including its dependencies on the signal charge and any other specified variable such
 * as gate parity, signal charge, etc.
 */
public class Neighbour implements Comparable<Neighbour> {

	// simplify coefficients by including secondary dependence cross terms
	// like 'gate parity x phase angle'?
	final static boolean INCLUDE_SECONDARY_DEPENDENCE_CROSS_TERMS = true;

	// use high order Legendre polynomials as basis functions?
	final static boolean USE_LEGENDRE_POLYNOMIALS = true;

	private final int dAl;
	private final int dAc;
	private final double[][] depVariableRanges;
	private final boolean[][] secDepOrders;
	private final boolean incSaturation;
	private final double[] params;
	private final int nParSecondaryDeps;
	private final double sf;
	private final double[] norm;

	PolynomialFunction[] p;
	PolynomialFunction[] pp;

	public Neighbour(int dAl, int dAc, double[][] depVariableRanges,
			boolean[][] secDepOrders, boolean incSaturation) {
		this.dAl = dAl;
		this.dAc = dAc;
		this.depVariableRanges = depVariableRanges;
		this.secDepOrders = secDepOrders;
		this.incSaturation = incSaturation;
		this.nParSecondaryDeps = nParSecondaryDeps();

		norm = new double[] { -1, 1 };
		// Because norm sends the range ends to -1 and 1, sf is 2 / (upper - lower), the chain-rule
		// factor for derivatives in nc; a charge range of [0, 100000] gives sf = 2e-5.
		sf = (norm(depVariableRanges[0][1], depVariableRanges[0], norm) - norm(
				depVariableRanges[0][0], depVariableRanges[0], norm))
				/ (depVariableRanges[0][1] - depVariableRanges[0][0]);

		// At least two polynomials are kept because the primary dependence always uses degrees one
		// and two; a true flag at index k needs degree k+1, so flags {true, false, true} raise the
		// count to 3.
		int polyOrderMax = 2;
		for (boolean[] dep : secDepOrders)
			for (int order = 0; order < dep.length; order++)
				if (dep[order])
					polyOrderMax = Math.max(polyOrderMax, order + 1);

		p = new PolynomialFunction[polyOrderMax];
		pp = new PolynomialFunction[polyOrderMax];

		for (int pIdx = 0; pIdx < polyOrderMax; pIdx++) {
			p[pIdx] = PolynomialsUtils.createLegendrePolynomial(pIdx + 1);
			pp[pIdx] = p[pIdx].polynomialDerivative();
		}

		params = new double[nPar()];
	}

	public int getAlLag() {
		return this.dAl;
	}

	public int getAcLag() {
		return this.dAc;
	}

	public double[] getChargeRedistribution(double nc, double[] coords,
			boolean incDerivs) {
		double[][] coeffs = getCoeffs(nc, coords, incDerivs);
		double value = 0;

		for (int pIdx = 0; pIdx < params.length; pIdx++)
			value += coeffs[0][pIdx] * params[pIdx];
		if (incDerivs) {
			double deriv = 0;
			for (int pIdx = 0; pIdx < params.length; pIdx++)
				deriv += coeffs[1][pIdx] * params[pIdx];
			return new double[] { value, deriv };
		} else
			return new double[] { value };
	}

	/**
	 * For primary index i and secondary index j, the cross term is stored at i*nSec + j and the
	 * pure primary terms follow at nPrim*nSec + i, giving params.length entries; with nPrim 2 and
	 * nSec 5, slots 0 to 9 hold cross terms and 10, 11 the primary terms.
	 */
	public double[][] getCoeffs(double nc, double[] coords, boolean incDerivs) {
		double[][] coeffs = null;
		if (incDerivs) {
			coeffs = new double[2][params.length];
		} else {
			coeffs = new double[1][params.length];
		}

		double x = norm(nc, depVariableRanges[0], norm);
		double[][] primaryCoeffs = getPrimaryDependenceCoefficients(x, incDerivs);
		double[] secDepCoeffs = getSecondaryDependencesCoefficients(coords);

		for (int primaryCoeffIdx = 0; primaryCoeffIdx < primaryCoeffs[0].length; primaryCoeffIdx++) {
			coeffs[0][primaryCoeffs[0].length * secDepCoeffs.length
					+ primaryCoeffIdx] = primaryCoeffs[0][primaryCoeffIdx];
			for (int c2Idx = 0; c2Idx < secDepCoeffs.length; c2Idx++) {
				coeffs[0][primaryCoeffIdx * secDepCoeffs.length
						+ c2Idx] = secDepCoeffs[c2Idx]
						* primaryCoeffs[0][primaryCoeffIdx];
			}
		}
		if (incDerivs) {
			for (int primaryCoeffIdx = 0; primaryCoeffIdx < primaryCoeffs[0].length; primaryCoeffIdx++) {
				coeffs[1][primaryCoeffs[0].length * secDepCoeffs.length
						+ primaryCoeffIdx] = primaryCoeffs[1][primaryCoeffIdx];
				for (int c2Idx = 0; c2Idx < secDepCoeffs.length; c2Idx++) {
					coeffs[1][primaryCoeffIdx * secDepCoeffs.length
							+ c2Idx] = secDepCoeffs[c2Idx]
							* primaryCoeffs[1][primaryCoeffIdx];
				}
			}
		}

		return coeffs;
	}

	/**
	 * coords[i] is normalised with depVariableRanges[i + 1], since row 0 is the charge range, and
	 * expanded with secDepOrders[i]. Each dependence adds products of its terms with all earlier
	 * terms, then its own terms; one term a followed by two terms b1, b2 gives a, a*b1, a*b2, b1,
	 * b2.
	 */
	private double[] getSecondaryDependencesCoefficients(double[] coords) {
		double[] secDepCoeffs = new double[nParSecondaryDeps];
		int cIdx = 0;

		for (int depIdx = 0; depIdx < coords.length; depIdx++) {
			double x = norm(coords[depIdx], depVariableRanges[depIdx + 1], norm);
			double[] secondaryCoeffs = getCoefficients(x, secDepOrders[depIdx]);

			// cross terms with all previously computed secondary coefficients
			int tmp = cIdx;
			for (double coeff : secondaryCoeffs)
				for (int c2Idx = 0; c2Idx < tmp; c2Idx++)
					secDepCoeffs[cIdx++] = secDepCoeffs[c2Idx] * coeff;

			for (double coeff : secondaryCoeffs)
				secDepCoeffs[cIdx++] = coeff;
		}

		return secDepCoeffs;
	}

	private static double norm(double x, double[] rangeIn, double[] rangeOut) {
		return rangeOut[0] + (x - rangeIn[0]) * (rangeOut[1] - rangeOut[0])
				/ (rangeIn[1] - rangeIn[0]);
	}

	private static int numTrue(boolean[] array) {
		int numTrue = 0;
		for (boolean el : array)
			if (el)
				numTrue++;
		return numTrue;
	}

	private double[] getCoefficients(double x, boolean[] order) {
		double[] coeffs = new double[numTrue(order)];
		int cIdx = 0;
		for (int oIdx = 0; oIdx < order.length; oIdx++)
			if (order[oIdx]) {
				coeffs[cIdx++] = p[oIdx].value(x);
			}
		return coeffs;
	}

	/**
	 * With saturation, x >= 1 freezes both Legendre terms at their x = 1 values and adds x - 1,
	 * which is zero at x = 1, so the curve stays continuous; only that third term then has a
	 * derivative, sf. Without incDerivs the second row stays zero.
	 */
	private double[][] getPrimaryDependenceCoefficients(double x,
			boolean incDerivs) {
		double[][] primaryCoeffs = null;

		if (incSaturation) {
			primaryCoeffs = new double[2][3];

			if (x < norm[1]) {
				primaryCoeffs[0] = new double[] { p[0].value(x), p[1].value(x),
						0 };
				if (incDerivs)
					primaryCoeffs[1] = new double[] { pp[0].value(x) * sf,
							pp[1].value(x) * sf, 0 };
			} else {
				primaryCoeffs[0] = new double[] { p[0].value(norm[1]),
						p[1].value(norm[1]), x - norm[1] };
				if (incDerivs)
					primaryCoeffs[1] = new double[] { 0, 0, 1 * sf };
			}
		} else {
			primaryCoeffs = new double[2][2];
			primaryCoeffs[0] = new double[] { p[0].value(x), p[1].value(x) };
			if (incDerivs)
				primaryCoeffs[1] = new double[] { pp[0].value(x) * sf,
						pp[1].value(x) * sf };
		}
		return primaryCoeffs;
	}

	/**
	 * Yields the product of (1 + true flags) over all dependencies, minus one: flag counts 1 then
	 * 2 give 1, then 1 + 2*1 + 2 = 5.
	 */
	private int nParSecondaryDeps() {
		int nPar = 0;
		for (boolean[] order : secDepOrders) {
			nPar += numTrue(order) * nPar;
			nPar += numTrue(order);
		}
		return nPar;
	}

	private int nPar() {
		int nPar = nParSecondaryDeps();
		int nCoeffsPrimaryDependence = getPrimaryDependenceCoefficients(0,
				false)[0].length;

		nPar *= nCoeffsPrimaryDependence;
		nPar += nCoeffsPrimaryDependence;

		return nPar;
	}

	/**
	 * Copies into the existing array; an input longer than nPar throws IndexOutOfBoundsException,
	 * and a shorter one leaves the remaining parameters unchanged.
	 */
	public void setParams(double[] params) {
		System.arraycopy(params, 0, this.params, 0, params.length);
	}

	public double[] getParams() {
		return params;
	}
	
	@Override
	public int compareTo(Neighbour o) {
		int diff = ((Integer) dAl).compareTo(o.dAl);
		if (diff==0) diff = ((Integer) dAc).compareTo(o.dAc);
		return diff;
	}
}
