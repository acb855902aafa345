package gaia.cu5.caltools.biasnonuniformity.function.model02;

import gaia.cu5.caltools.numeric.lma.functions.LmaMultiDimFunction;

/**
 * <p>
 *   Class that implements the Function to be used to describe the Glitch
 *   in Model02 of Gaia BiasNU calibration.
 *
 */
public final class GlitchFunction02 extends LmaMultiDimFunction {

   /**
    * <p>
    *  Method that returns the desired y value for the given set of parameters.
    * </p>
    * @param x Variables used in the model.
    *  x[0] = NgateCat (gate time constant)
    *  x[1] = median Ngatecat per Ac between glitch occurence and 1/2 flush point 
    *  x[2] = tWait (time elapsed between glitch occurence and observation)
    * @param a fitting parameters.
    *  a[0] = decay amplitude
    *  a[1] = flush amplitude
    *  a[2] = offset
    *  a[3] = flush time constant
    *  a[4] = trapping time acrossgate regression coefficient
    *  a[5] = reference value
    *  a[6] = gate time constant regression coeffcient
    * 
    * @return The model value for the corresponding set of given parameters.
    */
   @Override
   public double getY(final double[] x, final double[] a) {

      // NaN is returned for negative x[2], so such points give NaN in the model.
      double value = Double.NaN;

      /** First check assures that the model is only calculated for valid x[2] values */
      if (x[2] >= 0) {

         // a[4] scales the distance of x[1] from the reference a[5]; with a[4] = 0.5, a[5] = 10,
         // x[1] = 8, a[0] = 3 the bracket is 4.
         double bracketedTerm = a[4] * (a[5] - x[1]) + a[0];

         // The flush term only contributes from x[2] >= 1 onwards
         if (x[2] >= 1)
            bracketedTerm += a[1] * Math.exp(-(x[2] - 1) / a[3]);      

         // The whole bracket is damped by e^(-x[0]/a[6]); x[0] = a[6] scales it by about 0.37.
         value = bracketedTerm * Math.exp(-x[0] / a[6]);

         //Offset is enabled here
         value += a[2];
      }

      return value;

   }

   /**
    * <p>
    *  Method that returns the partial derivative for the given parameter index, 
    *  for the given set of parameters.
    * </p>
    * @param x Variables used in the model.
    *  x[0] = NgateCat (gate time constant)
    *  x[1] = median Ngatecat per Ac between glitch occurence and 1/2 flush point 
    *  x[2] = tWait (time elapsed between glitch occurence and observation)
    * @param a fitting parameters.
    *  a[0] = decay amplitude
    *  a[1] = flush amplitude
    *  a[2] = offset
    *  a[3] = flush time constant
    *  a[4] = trapping time acrossgate regression coefficient
    *  a[5] = reference value
    *  a[6] = gate time constant regression coeffcient
    * @param index Index of the given parameter for which the derivative should be returned.
    * 
    * @return The model partial derivate in respect to parameter a[index].
    */
   @Override
   public double getPartialDerivative(final double[] x, final double[] a, final int index, final boolean[] f) {

      // Unlike getY, negative x[2] still yields finite derivatives here, because the x[2] >= 0
      // check is absent.
      double value = Double.NaN;

      if (f[index]) {
         value = 0;
      }
      else {

         switch(index) {
            case 0: 
               value = Math.exp(-x[0] / a[6]);
               break;

            case 1: 
               if (x[2] >= 1)
                  value =  Math.exp(-(x[2] - 1) / a[3]) * Math.exp(-x[0] / a[6]);
               else
                  value = 0;

               break;

            case 2: 
               value = 1;
               break;

            case 3: 
               // d/da3 of a1 e^(-(t-1)/a3) is a1 (t-1) e^(-(t-1)/a3) / a3^2, times the gate
               // damping factor.
               if (x[2] >= 1)
                  value = a[1] * (x[2] - 1) * (Math.exp(-(x[2] - 1) / a[3]) / (a[3]*a[3])) * Math.exp(-x[0] / a[6]);
               else
                  value = 0;

               break;

            case 4: 
               value = (a[5] - x[1]) * Math.exp(-x[0] / a[6]);
               break;

            // d/da6 of B e^(-x0/a6) is B x0 e^(-x0/a6) / a6^2, where B is the full bracket
            // including the flush term when it applies.
            case 6: 
               //a[1] term should only be present when glitches flush
               double a1Term = 0.0;
               if (x[2] >= 1) {
                  a1Term = a[1] * Math.exp(-(x[2] - 1) / a[3]);
               }

               //gate time constant
               value = (a[4] * (a[5] - x[1]) + a[0] + a1Term) * Math.exp(-x[0] / a[6]) * x[0] / (a[6]*a[6]);
               break;

            // Index 5 (reference value) falls here, so a[5] always has a zero derivative and is
            // not fitted.
            default : 
               value = 0; 
               break;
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
      double[][] jac = new double[x.length][a.length];
      for (int i = 0; i < x.length; i++) {
         for (int j = 0; j < a.length; j++) {
            jac[i][j] = this.getPartialDerivative(x[i], a, j, f);
         }
      }
      return jac;
   }
}
