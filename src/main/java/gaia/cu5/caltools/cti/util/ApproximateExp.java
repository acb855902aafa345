/*
 * Common contract for approximations that map x to roughly e^x.
 */
package gaia.cu5.caltools.cti.util;

public interface ApproximateExp {
    double value(double x);
}
