package biz.elberio.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.elberio.AgentRun;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.bgw.BgwGateway;

/**
 * Two ATA processes, primary and standby, each in a folder with its own conf/, against one database
 * and the gateway stand-in: the primary sends, the standby only after the primary has stopped.
 */
public class ActiveStandbyJobTest {

	/**
	 * No priority is given, so the row takes the column's default.
	 */
	private static final String INSERT = "INSERT INTO mmt_tran (msg_type, sender_key, template_code, callback, recipient_num, content)"
			+ " VALUES ('1008', 'ha_job_key', 'TPL_001', '0212345678', '01077790001', 'ha')";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both nodes receive the same ha.address; the status decides which side connects and which
	 * side listens.
	 */
	private AgentRun node(String status, String address) throws Exception {
		return new AgentRun(tmp.newFolder(status)).set("ata.cf", "retry.interval", 1).set("ata.cf", "logtransfer.interval", 1)
				.set("ata.cf", "ha.mode", "active-standby").set("ata.cf", "ha.status", status).set("ata.cf", "ha.address", address);
	}

	/** How often the node handed the message to the gateway. */
	private static int sent(AgentRun node, long mtPr) throws Exception {
		// The closing quote after the key stops a key such as 12 from also matching 123.
		Matcher m = Pattern.compile("plain json body data \\(bgms\\): .*\"clientMsgKey\":\"" + mtPr + "\"").matcher(node.output());
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	private static void waitUntil(String what, long ms, Check check) throws Exception {
		// The condition is checked before the deadline, so a check that passes late still
		// succeeds; otherwise the test fails with the given message.
		for (long end = System.currentTimeMillis() + ms; !check.ok();) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	@Test
	public void theStandbySendsOnlyAfterThePrimaryHasStopped() throws Exception {
		// Binding port 0 and closing the socket again yields a port that is free at that moment
		// for both nodes to use.
		ServerSocket free = new ServerSocket(0);
		final int haPort = free.getLocalPort();
		free.close();
		final AgentRun primary = node("primary", "127.0.0.1:" + haPort);
		final AgentRun standby = node("standby", "127.0.0.1:" + haPort);
		// gateway() also writes the gateway ports and the DEBUG log level into the primary's
		// configuration only, so the standby gets these settings by hand.
		BgwGateway gw = primary.gateway();
		standby.set("ata.cf", "bgms.auth.port", gw.getAuthPort())
				.set("log4j.properties", "log4j.logger.biz.elberio.net.bgms.BgmsNetSendHandler", "DEBUG");
		String rows = "0";
		// Stays null until the primary is stopped, so the finally block stops it only if the test
		// failed before that point.
		Integer primaryExit = null;
		int standbyExit;
		try {
			primary.start();
			// A successful connection shows the primary's HA listener is up, so the standby starts
			// with a primary to find.
			waitUntil("the primary listens on ha.address", 30000, new Check() {
				public boolean ok() {
					try {
						new Socket("127.0.0.1", haPort).close();
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			});
			standby.start();
			waitUntil("the standby starts", 30000, new Check() {
				public boolean ok() throws Exception {
					return standby.output().contains("ATA is normally started.");
				}
			});

			long first = AgentRun.insert(INSERT);
			rows += "," + first;
			// the primary starts its workers 30 s after its HA server
			assertEquals("1000", AgentRun.waitFor("SELECT report_code FROM mmt_tran_log WHERE mt_pr = " + first, "1000", 60000));
			primaryExit = primary.stop();

			long next = AgentRun.insert(INSERT);
			rows += "," + next;
			assertEquals("1000", AgentRun.waitFor("SELECT report_code FROM mmt_tran_log WHERE mt_pr = " + next, "1000", 30000));
			// Each message was handed over exactly once, and only by the node that was active at
			// that moment.
			assertEquals(1, sent(primary, first));
			assertEquals(0, sent(standby, first));
			assertEquals(1, sent(standby, next));
		} finally {
			if (primaryExit == null) {
				primary.stop();
			}
			standbyExit = standby.stop();
			gw.stop();
			AgentRun.update("DELETE FROM mmt_tran WHERE mt_pr IN (" + rows + ")");
			AgentRun.update("DELETE FROM mmt_tran_log WHERE mt_pr IN (" + rows + ")");
		}
		// primaryExit is set here, because reaching this point means the try block ran through the
		// primary.stop() call.
		assertEquals(0, primaryExit.intValue());
		assertEquals(0, standbyExit);
	}
}
