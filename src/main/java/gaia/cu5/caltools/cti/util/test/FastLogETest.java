package gaia.cu5.caltools.cti.util.test;

import gaia.cu5.caltools.cti.cdm.util.test.SerialCdmParameterLibraryUtilTest;
import gaia.cu5.caltools.cti.util.ApproxExpTaylor;
import gaia.cu5.caltools.cti.util.FastLogE;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fast calculation of the natural logarithm of on input value. 
 * Accuracy and timings for calculating the results for
 * a range of input values is tested.
 */
public class FastLogETest extends CalibrationToolsTestCase {
		/**
		 * The logger is keyed to SerialCdmParameterLibraryUtilTest, not this class, so output from
		 * these tests appears under that logger's name and level settings.
		 */
		private static final Logger LOGGER = LoggerFactory.getLogger(SerialCdmParameterLibraryUtilTest.class);
		/**
		 * A fixed seed makes every run draw the same inputs, so logged accuracies and timings can
		 * be compared between runs.
		 */
		private static final Random RNG = new Random(123456789);
		/**
		 * Ten million entries per array means each of the six arrays holds about 80 MB of doubles,
		 * roughly 480 MB per test instance, and the JVM heap must allow it.
		 */
		private static final int NUMBER_OF_TEST_VALUES = 10000000;
		private final double[] xValue = new double[NUMBER_OF_TEST_VALUES];  // Input value
		private final double[] fullPrecisionLogValue = new double[NUMBER_OF_TEST_VALUES];  // Output value from Math.log()
		private final double[] approximateLogValue = new double[NUMBER_OF_TEST_VALUES];  // Output value from FastLog()
		private final double[] accuracyFastLog = new double[NUMBER_OF_TEST_VALUES];
		private final double[] accuracyFastLogRelative = new double[NUMBER_OF_TEST_VALUES];
		private final double[] testValues = new double[NUMBER_OF_TEST_VALUES];
		/**
		 * Grid size passed to every FastLogE constructor here; changing it changes both the
		 * accuracy and the set-up cost measured by all tests.
		 */
		private final int nSamplesFastValue = 100000;  //Grid size for the predefined function values
	
		
		/**
		 * Compare double calculation of natural logarithm to default Math library.
		 * Test single input value.
		 */
		@Test
		public void testFastLogSingleInputValue(){
			// Calculate an interpolation grid of the required number of samples.
			FastLogE testFastExample = new FastLogE(nSamplesFastValue);

			// Generate a single input value:
			double inputArg = RNG.nextDouble() + 5.0; //Random value > 5.0
			
			// This test only logs both results and asserts nothing, so it cannot fail on an
			// inaccurate value.
			final double fastResult = testFastExample.evaluate(inputArg);
			
			// Check accuracy against full precision math library implementation:
			LOGGER.info("Calculated " + inputArg + " fastLog(x) values = " + fastResult);
			LOGGER.info("Math.log(x) of " + inputArg + " = " + Math.log(inputArg));
		}

		/**
		 * Test accuracy of FastLogE at values close to integers.
		 * Results from FastLogE are compared with Math.log().
		 */
		@Test
		public void testFastLogValuesNearIntegers() {
			// Calculate an interpolation grid of the required number of samples.
			FastLogE testFastLogC = new FastLogE(nSamplesFastValue);

			// The worst cases start at zero so the first nonzero error is logged; these are
			// maxima, not pass limits, and nothing is asserted.
			double accuracyUpperLimit = 0.0;  
			double relativeAccuracyUpperLimit = 0.0;
			
			// Walk through all integer values within range
			for(float f = 1.0F; f < 4096.0F; f += 1.0F){

				// epsLog10 scales all values by order of magnitude
				// Walk through values around the current integer value: 
				for(float epsLog10 = -5.0F; epsLog10 < 0.0F; epsLog10 += 1.0F)  {
					// The argument is built in float, so at large f the small offsets are lost;
					// near 4095 a float step is about 0.00024, so 1e-5 and 1e-4 round back to f
					// itself.
					float arg = f + (float)Math.pow(10.0, epsLog10);					
					double trueValue = Math.log( arg );			// Double Math precision value
					double approxFastLogCValue = testFastLogC.evaluate(arg);  // Approximated value
					double accuracy = Math.abs( trueValue - approxFastLogCValue );
					
					//Update worst case accuracy for current function values and print to commandline:
					if(accuracy > accuracyUpperLimit){
						accuracyUpperLimit = accuracy;
						LOGGER.info("Update worst case accuracy for input value = " + arg + " Accuracy = " + accuracyUpperLimit);
						LOGGER.info("Math.log(x) of " + arg + " = "    + trueValue);
						LOGGER.info("FastLogC(x) of " + arg + " = " + approxFastLogCValue);
					}
					// At f = 1 with epsLog10 = -1 this gives 0.9, and at the smallest offsets it
					// gives values just under 1, so arguments below 1 are also exercised.
					arg = f - (float)Math.pow(10.0, epsLog10);					
					trueValue = Math.log( arg );			// Double Math precision value
					approxFastLogCValue = testFastLogC.evaluate(arg);  // Approximated value
					accuracy = Math.abs( trueValue - approxFastLogCValue );
					
					//Update worst case accuracy for current function values and print to commandline:
					if(accuracy > accuracyUpperLimit){
						accuracyUpperLimit = accuracy;
						LOGGER.info("Update worst case accuracy for input value = " + arg + " Accuracy = " + accuracyUpperLimit);
						LOGGER.info("Math.log(x) of " + arg + " = "    + trueValue);
						LOGGER.info("FastLogC(x) of " + arg + " = " + approxFastLogCValue);
					}
					
				}
			}
			
			// Relative accuray is of interest, repeat the study:
			LOGGER.info("*****************************");
			LOGGER.info("Relative accuray calculations");
			
			// Walk through all integer values within range
			for(float f = 1.0F; f < 4096.0F; f += 1.0F){

				// epsLog10 scales all values by order of magnitude
				// Walk through values around the current integer value: 
				for(float epsLog10 = -5.0F; epsLog10 < 0.0F; epsLog10 += 1.0F)  {
					float arg = f + (float)Math.pow(10.0, epsLog10);					
					double trueValue = Math.log( arg );			// Double Math precision value
					double approxFastLogCValue = testFastLogC.evaluate(arg);  // Approximated value
					// Near f = 1 the true log is close to zero, so the relative error there can
					// become very large; at arg exactly 1 it would be a division by zero.
					double relativeAccuracy = Math.abs( (trueValue - approxFastLogCValue) / trueValue );
					
					//Update worst case accuracy for current function values and print to commandline:
					if(relativeAccuracy > relativeAccuracyUpperLimit){
						relativeAccuracyUpperLimit = relativeAccuracy;
						LOGGER.info("Update worst case relative accuracy for input value = " + arg + " Relative accuracy = " + relativeAccuracyUpperLimit);
						LOGGER.info("Math.log(x) of " + arg + " = "    + trueValue);
						LOGGER.info("FastLogC(x) of " + arg + " = " + approxFastLogCValue);
					}
					
					
					// When rounding makes arg exactly 1.0F, trueValue is 0 and relativeAccuracy
					// becomes NaN, and NaN never passes the greater-than check, so that point is
					// silently skipped.
					arg = f - (float)Math.pow(10.0, epsLog10);					
					trueValue = Math.log( arg );			// Double Math precision value
					approxFastLogCValue = testFastLogC.evaluate(arg);  // Approximated value
					relativeAccuracy = Math.abs( (trueValue - approxFastLogCValue) / trueValue );
					
					//Update worst case accuracy for current function values and print to commandline:
					if(relativeAccuracy > relativeAccuracyUpperLimit){
						relativeAccuracyUpperLimit = relativeAccuracy;
						LOGGER.info("Update worst case relative accuracy for input value = " + arg + " Relative accuracy = " + relativeAccuracyUpperLimit);
						LOGGER.info("Math.log(x) of " + arg + " = "    + trueValue);
						LOGGER.info("FastLogC(x) of " + arg + " = " + approxFastLogCValue);
					}
				}
			}
		}
			
		/**
		 * Compute NUMBER_OF_TEST_VALUES of natural logarithms. 
		 * Time consumed for Math.log and FastLog is compared
		 */
		@Test
		public void testFastLogSpeed(){
			// Initialize input values:
			for(int i = 0; i < NUMBER_OF_TEST_VALUES; i++){ xValue[i] = RNG.nextDouble() * 1e10; }
			
			//Compute value with full precision math library implementation:
			long startTime, endTime;
			// Wall-clock millisecond timing with no warm-up, so JIT compilation is counted in the
			// first loop, which distorts the comparison with the later loop.
			startTime = System.currentTimeMillis();  
			for(int i = 0; i < NUMBER_OF_TEST_VALUES; i++){ fullPrecisionLogValue[i] = Math.log( xValue[i] ); }
			endTime = System.currentTimeMillis();
			
			// Determine time taken in [ms] for full precision evaluation:
			long fullPrecisionTimeTaken = endTime - startTime;
			LOGGER.info("Set up " + NUMBER_OF_TEST_VALUES + " full precision values in " + fullPrecisionTimeTaken + " [ms].");
			

			// Calculate an interpolation grid of the required number of samples.
			FastLogE testFastExample = new FastLogE(nSamplesFastValue);
			
			// Compute approximate value:
			startTime = System.currentTimeMillis();
			// FastLogE is built before the timer starts, so its grid set-up is left out of the
			// FastLog timing.
			for(int i = 0; i < NUMBER_OF_TEST_VALUES; i++){
				approximateLogValue[i] = testFastExample.evaluate(xValue[i]);
			}
			endTime = System.currentTimeMillis();
			
			// Determine time taken in [ms] for FastLog evaluation:
			long approxPrecisionTimeTaken = endTime - startTime;
			LOGGER.info("Calculated " + NUMBER_OF_TEST_VALUES + " FastLog(x) values in " + approxPrecisionTimeTaken + " [ms].");
		}

		/**
		 * Compute NUMBER_OF_TEST_VALUES of natural logarithms. 
		 * Results from Math.log and FastLog is compared
		 */
		@Test 
		public void testFastLogAccuracy() {
			// Assign values to input array:
			for(int i = 0; i < NUMBER_OF_TEST_VALUES; i++){
				// Inputs run from 0.1 in steps of 0.1 up to about 1e6; index 9 gives 1.0 in exact
				// arithmetic, but 9*0.1+0.1 may not round to exactly 1.0.
				xValue[i] = i * 0.1 + 0.1;  // Array varying with small stepsize close to value of zero 
			}
			
			// Calculate an interpolation grid of the required number of samples.
			FastLogE testFastExample = new FastLogE(nSamplesFastValue);
			
			for(int i = 0; i < NUMBER_OF_TEST_VALUES; i++){
				fullPrecisionLogValue[i] = Math.log( xValue[i] ); 			// Compute full precision 
				approximateLogValue[i] = testFastExample.evaluate(xValue[i]);  // Compute approximation
				
				// Compute accuracy, and relative accuracy where the full precision value is not zero:
				accuracyFastLog[i] = Math.abs( fullPrecisionLogValue[i] - approximateLogValue[i] ); 
				
				// Forming relative accuracy for zero log values can cause an illegal operation:
				if(fullPrecisionLogValue[i] != 0.0){
					// Dividing by a log near zero magnifies small absolute errors, so the maximum
					// relative error tends to occur for inputs near 1.
					accuracyFastLogRelative[i] = Math.abs( (fullPrecisionLogValue[i] - approximateLogValue[i]) / fullPrecisionLogValue[i] );
				} else {
					LOGGER.info("Warning, input value is   " + xValue[i] + ", cannot compute relative accuray as Math.log() = " + fullPrecisionLogValue[i]);
					// Zero is written so the sort below still places a finite value here rather
					// than NaN or infinity.
					accuracyFastLogRelative[i] = 0.0;
				}
			}
			
			// Print out the maximum achieved accuracy of the values evaluated:
			Arrays.sort(accuracyFastLog); // Sort into increasing order
			// After the ascending sort, the last element is the largest error, as long as no NaN
			// is present; Arrays.sort places NaN last.
			double maxAccuracy = accuracyFastLog[accuracyFastLog.length-1]; // Should be the maximum accuracy
			LOGGER.info("Accuracy of tested values within  " + maxAccuracy);
			
			// Print out the maximum realetive accuracy achieved of the values evaluated:
			Arrays.sort(accuracyFastLogRelative); // Sort into increasing order
			double maxAccuracyRelative = accuracyFastLogRelative[accuracyFastLogRelative.length-1]; // Should be the maximum accuracy
			LOGGER.info("Relative accuracy of tested values within  "  + maxAccuracyRelative);

		}


	
		/**
		 * Timing test of FastLog along with the generation of a number random draws
		 * that are passed into a ApproxExpTaylor instances.
		 */
		@Test
		public void testValueTimingsAlongWithFastExps(){
			LOGGER.info("Test timing when also calling ApproxExpTaylor:");
			// Instatiate Taylor expansion exponential:
			ApproxExpTaylor aet = new ApproxExpTaylor(100.0, 1e-5);
			
			// Initialize input values:
			for(int i = 0; i < NUMBER_OF_TEST_VALUES; i++){ xValue[i] = RNG.nextDouble() * 1e10; }
			
			//Compute value with full precision math library implementation:
			long startTime, endTime;
			startTime = System.currentTimeMillis();  
			for(int i = 0; i < NUMBER_OF_TEST_VALUES; i++){ 
				fullPrecisionLogValue[i] = Math.log( xValue[i] ); 
				// The Gaussian draw and ApproxExpTaylor call are included in this loop too, so
				// both timed loops carry the same extra work and differ only in the log call.
				testValues[i] = aet.value(Math.abs( RNG.nextGaussian()));
			}
			endTime = System.currentTimeMillis();
			
			// Determine time taken in [ms] for full precision evaluation:
			long fullPrecisionTimeTaken = endTime - startTime;
			LOGGER.info("Calculated " + NUMBER_OF_TEST_VALUES + " full precision values in " + fullPrecisionTimeTaken + " [ms].");
						

			// Calculate an interpolation grid of the required number of samples.
			FastLogE testFastExample = new FastLogE(nSamplesFastValue);
			
			// Compute double precision FastLog and Taylor expansion values:
			startTime = System.currentTimeMillis();
			for(int i = 0; i < NUMBER_OF_TEST_VALUES; i++){
				approximateLogValue[i] = testFastExample.evaluate(xValue[i]);
				testValues[i] = aet.value(Math.abs( RNG.nextGaussian()));
			}
			endTime = System.currentTimeMillis();
			
			// Determine time taken in [ms] for FastLog and Taylor series evaluations:
			long approxPrecisionTimeTaken = endTime - startTime;
			LOGGER.info("Calculated " + NUMBER_OF_TEST_VALUES + " approximate log(x) values in " + approxPrecisionTimeTaken + " [ms].");
			
			// Check time required for Taylor values:
			startTime = System.currentTimeMillis();
			for(int i = 0; i < NUMBER_OF_TEST_VALUES; i++){
				testValues[i] = aet.value(Math.abs( RNG.nextGaussian()));
			}
			endTime = System.currentTimeMillis();
			// This Taylor-only time can be subtracted from the two earlier timings to estimate the
			// cost of the log calls alone.
			double approxExpTaylorOnlyTimeTaken = endTime - startTime;
			LOGGER.info("ApproxExpTaylor only for " + NUMBER_OF_TEST_VALUES + " values in " + approxExpTaylorOnlyTimeTaken + " [ms].");
		}
		

	}
