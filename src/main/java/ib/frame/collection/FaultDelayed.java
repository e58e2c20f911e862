package ib.frame.collection;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A fault record (code, value, source) for the fault queue; available as soon as it is added, taken
 * in the order of creation.
 */
public class FaultDelayed implements Delayed {

	private final int faultCode;
	private final int faultValue;
	private final String faultSrc;
	private final long created = System.nanoTime();

	public FaultDelayed(int faultCode, int faultValue, String faultSrc) {
		this.faultCode = faultCode;
		this.faultValue = faultValue;
		this.faultSrc = faultSrc;
	}

	public int getFaultCode() {
		return faultCode;
	}

	public int getFaultValue() {
		return faultValue;
	}

	public String getFaultSrc() {
		return faultSrc;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// created is never later than now, so the delay is zero or negative and the record is
		// always ready.
		return unit.convert(created - System.nanoTime(), TimeUnit.NANOSECONDS);
	}

	@Override
	public int compareTo(Delayed o) {
		// Older records have the more negative delay and sort first, giving creation order; e.g.
		// -5 ms comes before -2 ms.
		return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
	}
}
