/*
 * Starts a daemon in a separate JVM running this class's main and stops it from the test JVM
 * through IBDaemonManager. The test then checks that shutdown ran exactly once, that the child
 * exited with 0 and that its control file was removed. A second test expects shutdownDaemon to
 * throw SysException when no daemon of that class is running.
 */
package ib.frame.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ib.frame.exception.SysException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IBDaemonManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes one line per shutdown() call to the file named by the system property. */
	public static class TinyDaemon implements IBDaemon {
		@Override
		public boolean start() {
			return true;
		}

		@Override
		public boolean shutdown() {
			try {
				FileWriter out = new FileWriter(System.getProperty("tiny.log"), true);
				out.write("shutdown\n");
				out.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return true;
		}
	}

	/** The daemon process: the stop path ends it with System.exit. */
	public static void main(String[] args) throws Exception {
		IBDaemonManager.getInstance(TinyDaemon.class).startDaemon();
	}

	@Test
	public void stopFromAnotherProcessCallsShutdownOnce() throws Exception {
		File log = tmp.newFile("tiny.log");
		// A relative path: both JVMs share the working directory, because the child is started
		// without a directory of its own.
		File ctl = new File("TinyDaemon.ctl");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process child = new ProcessBuilder(java, "-Dtiny.log=" + log.getPath(), "-cp",
				System.getProperty("java.class.path"), IBDaemonManagerTest.class.getName()).inheritIO().start();
		try {
			// Waits up to 200 × 50 ms, which is 10 seconds, for the child to write its control
			// file.
			for (int i = 0; i < 200 && ctl.length() == 0; i++) {
				Thread.sleep(50);
			}
			IBDaemonManager.getInstance(TinyDaemon.class).shutdownDaemon();
			assertTrue(child.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
			// Exactly one line proves that shutdown was called once, not twice.
			assertEquals("shutdown\n", new String(Files.readAllBytes(log.toPath())));
			assertFalse(ctl.exists());
		} finally {
			// destroy and delete also clean up after a failed assertion.
			child.destroy();
			ctl.delete();
		}
	}

	@Test
	public void stopWithoutRunningDaemonFails() {
		try {
			IBDaemonManager.getInstance(ShutdownOnly.class).shutdownDaemon();
			fail();
		} catch (SysException e) {
			// expected: no control file
		}
	}

	/**
	 * Adds nothing to TinyDaemon; getInstance only receives a different class.
	 */
	public static class ShutdownOnly extends TinyDaemon {
	}
}
