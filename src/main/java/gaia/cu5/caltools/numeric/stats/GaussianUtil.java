package gaia.cu5.caltools.numeric.stats;

public class GaussianUtil{ 
    
    /**
     * Return the value of the gaussian function as: g(x,u,sigma2) = 1 / sqrt(2 * PI * sigma2) * 
     * exp(-(x-u)^2 / (2 * sigma2)); and the first derivative as:
     * dg/dx(x,u,sigma2) = -(x-u) / sigma2 * g(x, u, sigma2);
     * 
     * @param x
     * @param u
     * @param sigma2
     * @return
     */
    public static double[] getGaussianValueAndFirstDerivative(double x, double u, double sigma2) {
    
        double[] result = new double[2];
        
        double xp = x - u;
        // A zero sigma2 gives a non-finite result; sigma2 is the variance, not the standard
        // deviation.
        result[0] = Math.exp(-0.5*xp*xp/sigma2) / Math.sqrt(2 * Math.PI * sigma2);//gaussian value
        result[1] = -xp/sigma2*result[0] ;   //gaussian first derivative
        
        return result;   
    }
}
