package ib.frame.util;

/** Starts timing when made; getEllapsed gives the milliseconds since. */
public class StopWatch {

	/**
	 * Wall-clock time, so a clock change shifts the result, even below zero.
	 */
	private final long start = System.currentTimeMillis();

	public long getEllapsed() {
		return System.currentTimeMillis() - start;
	}
}
