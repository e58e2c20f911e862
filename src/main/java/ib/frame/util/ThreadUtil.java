package ib.frame.util;

public class ThreadUtil {

	/** Sleeps; an interrupt ends the sleep and stays set for the caller's loop to see. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, because catching InterruptedException cleared it.
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepWithInterrupt(long ms) {
		sleep(ms);
	}
}
