/*
 * Checks that a message collector and a message sender end up with the same queue settings when
 * read from one configuration. The test writes conf/ata.cf and cert/ into a temporary folder. It
 * then starts this class's main in a JVM of its own with that folder as its working directory,
 * because a running JVM cannot change its own working directory. The child calls init on an
 * IBDBThread and on an IBNetThread and prints one summary line for each. The test reads those two
 * lines back and compares them.
 */
package biz.elberio.worker;

import static org.junit.Assert.assertEquals;

import biz.elberio.constant.BgmsConst;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IBThreadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins the SMS and then the MMS use flags and queue counts into one line, so that the
	 * collector's and the sender's settings can be compared as plain strings.
	 */
	private static String queues(IBThread t) {
		return "sms " + t.cfUseSmsVeryFast + "/" + t.cfUseSmsFast + " " + t.cfSmsVeryFastCnt + "/" + t.cfSmsFastCnt + "/" + t.cfSmsNormalCnt
				+ ", mms " + t.cfUseMmsVeryFast + "/" + t.cfUseMmsFast + " " + t.cfMmsVeryFastCnt + "/" + t.cfMmsFastCnt + "/" + t.cfMmsNormalCnt;
	}

	/** Run in the test's folder (conf/ata.cf, cert/): prints the queues of a collector and of a sender. */
	public static void main(String[] args) throws Exception {
		BgmsConst.BS_ID = "t";
		IBDBThread collector = new IBDBThread() {
		};
		IBNetThread sender = new IBNetThread() {
		};
		collector.init();
		sender.init("");
		System.out.println(queues(collector));
		System.out.println(queues(sender));
	}

	@Test
	public void senderPollsTheQueuesTheCollectorFills() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "conf").mkdir();
		new File(dir, "cert").mkdir();
		// Sets only the two MMS fast-queue keys; every other queue keeps whatever init gives it
		// when no key is present.
		Files.write(new File(dir, "conf/ata.cf").toPath(), "que.use.mmsmt.fast = 1\nque.cnt.mmsmt.fast = 3\n".getBytes());
		Files.write(new File(dir, "cert/t_pri.der").toPath(), new byte[] { 1 });

		// Uses the java binary of the JVM running the test, and passes the same class path so the
		// child can load IBThreadTest.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), IBThreadTest.class.getName())
				.directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
		// Reads exactly two lines, collector first. The child's errors go to the test's stderr,
		// and a line the child never prints comes back as null, which fails the asserts.
		String collector = out.readLine();
		String sender = out.readLine();
		child.waitFor();

		// no key for sms and for the very fast mms queues: only the normal ones, on both sides
		assertEquals("sms false/false 999999/5/1, mms false/true 999999/3/1", collector);
		// The sender must hold exactly the collector's settings, whatever they are.
		assertEquals(collector, sender);
	}
}
