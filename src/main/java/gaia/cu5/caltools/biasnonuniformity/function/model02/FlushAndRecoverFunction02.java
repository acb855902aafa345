package gaia.cu5.caltools.biasnonuniformity.function.model02;

import gaia.cu5.caltools.numeric.lma.functions.LmaMultiDimFunction;

/**
 * <p>
 *   Class that implements the Function to be used to describe the Flush and 
 *   recovery part of the Glitch in Model02 of Gaia BiasNU calibration.
 *
 */
public final class FlushAndRecoverFunction02 extends LmaMultiDimFunction {

   /**
    * <p>
    *  Method that returns the desired y value for the given set of parameters.
    * </p>
    * @param x Variables used in the model.
    *  x[0] = Tflush (time elapsed between commanded glitch time and observation)
    *  x[1] = Total decay and flush amplitude during the glitch (computed in flushModel)
    *  x[2] = Trecover (time elapsed between glitch recovery time and observation)
    *  x[3] = median Ngatecat per Ac between glitch occurence and 1/2 flush point 
    * @param a fitting parameters.
    *  a[0] = NgateCat slope
    *  a[1] = flush amplitude
    *  a[2] = flush time constant; the flush is (a[0] * (a[4] - NgateCat) + a[1])*(1-e^(-2*tFlush/a[2]))
    *  a[3] = recovery time constant
    *  a[4] = reference NgateCat value
    * 
    * @return The model value for the corresponding set of given parameters.
    */
   @Override
   public double getY(final double[] x, final double[] a) {

      double value = 0.;

      // Branches are chosen only by x[0] and x[2]; a negative time in either falls through to the
      // final branch and adds both terms.
      if ((x[0] == 0) && (x[2] == 0)) {
         // The point is out of flush and recovery: set to total decay and flush amplitude during the glitch
         value += x[1];
      }
      else if ((x[0] > 0) && (x[2] == 0)) {
         // The point is within the flush only
         value += this.calculateFlushValue(x, a);
      }
      else if ((x[0] == 0) && (x[2] > 0)) {
         // The point is within the recovery only
         value += this.calculateRecoveryValue(x, a);
      }
      else {
         //The point is within flush AND recovery
         value += this.calculateFlushValue(x, a);
         value += this.calculateRecoveryValue(x, a);
      }
      return value;
      
   }
   
   /**
    * Method that calculates the Recovery value for this flux (the time since 
    * recovery will be from the model).
    * @param x
    * @param a
    * @return The recovery value of the glitch.
    */
   private double calculateRecoveryValue(double[] x, double[] a) {
      
      // The recovery decays the glitch amplitude x[1] towards zero: with x[1] = 10, x[2] = a[3]
      // the result is 10 * e^-1, about 3.68.
      double result = x[1] * Math.exp(-x[2] / a[3]);
      
      return result;
   }

   /**
    * Method that calculates the Flush contribution for this flux.
    * 
    * @param x
    * @param a
    * @return The flush value of the glitch.
    */
   private double calculateFlushValue(final double[] x, final double[] a) {
      
      double refNgateCat = a[4];
      // The factor 2 makes the flush reach half its full value at x[0] = a[2] * ln2 / 2; with a[2]
      // = 4 and x[0] = 2 the factor is 1 - e^-1, about 0.63.
      double result = (a[0] * (refNgateCat - x[3]) + a[1]) * (1. - Math.exp(-2. * x[0] / a[2]));
      
      return result;
   }

   /**
    * <p>
    *  Method that returns the partial derivative for the given parameter index, 
    *  for the given set of parameters.
    * </p>
    * @param x Variables used in the model.
    *  x[0] = Tflush (time elapsed between commanded glitch time and observation)
    *  x[1] = Total decay and flush amplitude during the glitch (computed in flushModel)
    *  x[2] = Trecover (time elapsed between glitch recovery time and observation)
    *  x[3] = median Ngatecat per Ac between glitch occurence and 1/2 flush point 
    * @param a fitting parameters.
    *  a[0] = NgateCat slope
    *  a[1] = flush amplitude
    *  a[2] = flush time constant; the flush is (a[0] * (a[4] - NgateCat) + a[1])*(1-e^(-2*tFlush/a[2]))
    *  a[3] = recovery time constant
    * @param index Index of the given parameter for which the derivative should be returned.
    * 
    * @return The model partial derivate in respect to parameter a[index].
    */
   @Override
   public double getPartialDerivative(final double[] x, final double[] a, final int index, final boolean[] f) {

      // Fixed parameters (f[index] true) get a zero derivative so the fitter leaves them
      // unchanged.
      double value = 0.;
      if (f[index]) {
         value = 0;
      }
      else {
         switch(index) {
            case 0 : 
               // The flush derivatives are zero when x[0] is zero or negative, while getY still
               // adds the flush term for a negative x[0] with x[2] nonzero.
               if (x[0] > 0) {
                   value = (a[4] - x[3]) * (1 - Math.exp(-2 * x[0] / a[2]));
               }     
               
               break;
            case 1 : 
               if (x[0] > 0) {
                  value = 1 - Math.exp(-2 * x[0] / a[2]);
               }
               
               break;
            case 2 : 
               if (x[0] > 0) {
               // Derivative of (1 - e^(-2t/a2)) with respect to a2 is -2t e^(-2t/a2) / a2^2, times
               // the bracketed amplitude.
               value = -1 * (a[0] * (a[4] - x[3]) + a[1]) * 2 * x[0]
                     * Math.exp(-2 * x[0] / a[2]) / (a[2] * a[2]);
               }
               
               break;
            case 3 :
            
               if (x[2] > 0) {
                  // d/da3 of x1 e^(-x2/a3) is x1 x2 e^(-x2/a3) / a3^2; this is zero when x[2] is
                  // not positive, matching getY's branches for x[2] >= 0.
                  value = x[1] * x[2] * Math.exp(-x[2] / a[3]) / (a[3]*a[3]);
               }
            
               break;
            case 4 :
               // The reference value a[4] gets no derivative here although the flush depends on
               // it, so it is held constant by the fit.
               value = 0;
               break;
            
            default : 
               value = 0; 
         }
      }
      return value;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public double[] getModel(double[][] x, double[] a) {
      double[] model = new double[x.length];
      for (int i = 0; i < x.length; i++) {
         model[i] = this.getY(x[i], a);
      }
      return model;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public double[][] getJacobian(double[][] x, double[] a, boolean[] f) {
      // One row per data point and one column per parameter; a.length must not exceed f.length or
      // getPartialDerivative indexes past f.
      double[][] jac = new double[x.length][a.length];
      for (int i = 0; i < x.length; i++) {
         for (int j = 0; j < a.length; j++) {
            jac[i][j] = this.getPartialDerivative(x[i], a, j, f);
         }
      }
      return jac;
   }
}
