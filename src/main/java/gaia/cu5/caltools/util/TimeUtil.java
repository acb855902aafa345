package gaia.cu5.caltools.util;

import gaia.cu1.params.BasicParam;

public abstract class TimeUtil {

	// nominal TDI period converted to nanoseconds
	public static final long TDI_TO_NANOSEC = Math.round(BasicParam.Satellite.CCD_TDIPERIOD*1e6);
	public static final long OBMT_TO_NANOSEC = 1; // OBMT is counted in nanoseconds
	public static final long TDI_TO_OBMT = OBMT_TO_NANOSEC * TDI_TO_NANOSEC; 


	// 2.16E13 ns is the nominal 6 hour revolution
	public static double getObmtRev(double obmt) {
		// Revolution count is OBMT divided by 2.16E13 ns, so OBMT 4.32E13 gives revolution 2.0.
		return obmt / 2.16E13;
	}


	/**
	 * Returns an approximate obmt in ns from an obmt in revolutions,
	 * assuming the nominal revolution period.
	 */
	public static long getApproxObmtNsFromRev(double obmtRev) {
		// The cast truncates toward zero, so fractional nanoseconds are dropped.
		return (long) (obmtRev * 2.16E13);
	}

}
