package gaia.cu5.caltools.biasnonuniformity.util;

/**
 * Class that holds utility functions for bias non-uniformity model 2.
 */
public class BiasNonUniformityModel02Utils {	
	
	
	/**
	 * Calculate the model02 common baseline for the given bias AC (1-based)
	 * @param coeffs the polynomial coefficients, highest power first
	 * @param binAc the 1-based AC column number
	 * @param covar covariance matrix of the coeffs or null
	 * @return u=coeffs[0]*(binAc-1)^(ncoeffs-1) + coeffs[1]*(binAc-1)^(ncoeffs-2)+...coeffs[ncoeffs-1] and the uncertainty or NaN if covar is null
	 */
	public static double[] calculateModel02CommonBaseline(double[] coeffs, double binAc, double[][] covar) {
		int ncoeffs = coeffs.length;
		double[] result = new double[2];
		
		// Polynomial evaluation in (binAc - 1)
		if(ncoeffs>0) {
			// The last coefficient is the constant term. For example, coeffs {2,3,5} at binAc 3
			// gives x=2 and 5+3*2+2*4=19.
			result[0] = coeffs[ncoeffs-1];
			// if coeffs.len is 1 the Common baseline right now is only a single value and not phase-dependent
			if(ncoeffs != 1) {
				double x = binAc-1.;
				// x holds the power of (binAc-1) for coeffs[i], growing by one power per step from
				// the end of the array.
				for(int i = ncoeffs-2; i >= 0; i--) {
					result[0] += coeffs[i] * x;
					x *= (binAc-1);
				}
			}
		
			if(covar != null) {
				double sig2 = 0.0;
				for(int i=0; i<ncoeffs; i++) {
					// Sensitivity of the result to coeffs[i] is (binAc-1)^(ncoeffs-1-i), so the
					// variance is the quadratic form of these with the covariance.
					double pdai = Math.pow(binAc-1., ncoeffs-1.-i);
					double pdaj;
					for(int j=0; j<ncoeffs; j++) {
						pdaj = Math.pow(binAc-1., ncoeffs-1.-j);
						sig2 += pdai*pdaj*covar[i][j];
					}
				}
				result[1] = Math.sqrt(sig2);
			} else {
				result[1] = Double.NaN;
			}
			
		} else {
			// problem / empty matrix
			result[0] = coeffs[0];
			// Reached only when coeffs is empty, and the read of coeffs[0] above then throws
			// ArrayIndexOutOfBoundsException before this line.
			if(covar != null) {
				result[1] = Math.sqrt(covar[0][0]);
			} else {
				result[1] = Double.NaN;
			}
		}
		
		
		return result;
	}

}
