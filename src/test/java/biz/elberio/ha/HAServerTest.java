/*
 * Runs two HAServer instances in this JVM on one free port and watches the static ATA.doWork flag.
 * The standby sets the flag while no primary is reachable and clears it while one is.
 */
package biz.elberio.ha;

import static org.junit.Assert.assertTrue;

import biz.elberio.main.ATA;

import java.net.ServerSocket;

import org.junit.Test;

public class HAServerTest {

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, and reports whether the flag reached the expected
	 * value.
	 */
	private static boolean waitForDoWork(boolean expected) throws InterruptedException {
		for (int i = 0; i < 100 && ATA.doWork != expected; i++) {
			Thread.sleep(50);
		}
		return ATA.doWork == expected;
	}

	@Test
	public void standbyWorksOnlyWhilePrimaryIsUnreachable() throws Exception {
		ServerSocket free = new ServerSocket(0);
		String address = "127.0.0.1:" + free.getLocalPort();
		free.close();

		// The flag is static and shared within the JVM, so it is cleared both before the test and
		// in finally.
		ATA.doWork = false;
		HAServer standby = new HAServer(false, address, 100);
		standby.startHAWorker();
		try {
			assertTrue("no primary: the standby works", waitForDoWork(true));

			HAServer primary = new HAServer(true, address, 100);
			primary.startHAWorker();
			assertTrue("primary up: the standby stops", waitForDoWork(false));

			primary.showdownHAWorker();
			assertTrue("primary gone: the standby works again", waitForDoWork(true));
		} finally {
			standby.showdownHAWorker();
			ATA.doWork = false;
		}
	}
}
