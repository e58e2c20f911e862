/*
 * Runs one agent for both tests with the RCS collector and RCS file sender switched on. Setup
 * inserts an rcs_file row pointing at a temporary file and a 4001 message before the agent starts.
 * The file test waits for the upload, then inserts a 4003 message carrying the download key the
 * agent wrote back. Teardown stops the agent, stops the gateway and deletes the rows of both
 * messages and the file group.
 */
package biz.elberio.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.elberio.AgentRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.bgw.BgwGateway;

/**
 * The RCS jobs in one run of the agent (AgentRun) against the gateway stand-in: a 4001 message,
 * and a file the RCS file sender uploads whose key then goes out in a 4003 message. Both end in
 * rcs_tran_log with their status and report code.
 */
public class RcsJobsTest {

	private static final String TRAN = "INSERT INTO rcs_tran (msg_type, brand_id, format_id, callback, recipient_num, content_info)"
			+ " VALUES (?, 'rcs_job_brand', ?, '0212345678', ?, ?)";
	private static final String DONE = "SELECT CONCAT_WS('/', msg_status, report_code) FROM rcs_tran_log WHERE mt_pr = ?";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static BgwGateway gw;
	private static AgentRun ata;
	private static final byte[] CARD = { 'P', 'N', 'G', 0, 1, 2, (byte) 0xFF, '\r', '\n' };
	private static int group;
	/**
	 * card stays 0 until the file test inserts its message, so teardown's delete is still well
	 * formed if that test fails early.
	 */
	private static long text, card;

	@BeforeClass
	public static void start() throws Exception {
		ata = new AgentRun(tmp.newFolder("ata"));
		gw = ata.gateway();
		ata.set("ata.cf", "process.use.rcscollector", 1).set("ata.cf", "process.use.rcsfilesender", 1).set("ata.cf", "logtransfer.interval", 1);

		File file = tmp.newFile("card.png");
		Files.write(file.toPath(), CARD);
		// Takes the next free group number, so this test's rcs_file row does not join a group
		// already in the table. For example, with a current maximum of 41 it uses 42, and with an
		// empty table it uses 1.
		group = Integer.parseInt(AgentRun.value("SELECT COALESCE(MAX(attach_file_group_key), 0) + 1 FROM rcs_file"));
		AgentRun.update("INSERT INTO rcs_file (attach_file_group_key, attach_file_seq, attach_file_path) VALUES (?, 1, ?)", group, file.getAbsolutePath());
		text = AgentRun.insert(TRAN, "4001", "SS000000", "01077790001", "{\"template\":{\"description\":\"Hello\"}}");
		ata.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (ata != null) {
				// Asserting the exit code in finally's try means the gateway is still stopped and
				// the rows are still deleted when stop fails.
				assertEquals("ATA -stop ends the daemon", 0, ata.stop());
			}
		} finally {
			gw.stop();
			for (String table : new String[] { "rcs_tran", "rcs_tran_log" }) {
				AgentRun.update("DELETE FROM " + table + " WHERE mt_pr IN (?, ?)", text, card);
			}
			AgentRun.update("DELETE FROM rcs_file WHERE attach_file_group_key = ?", group);
		}
	}

	@Test
	public void messageEndsWithItsReport() throws Exception {
		assertEquals("3/1000", AgentRun.waitFor(DONE, "3/1000", 60000, text));
	}

	@Test
	public void fileIsUploadedAndAMessageWithItsKeyEndsWithItsReport() throws Exception {
		// The test order is not fixed, so this test waits for the upload on its own rather than
		// relying on the other test's wait.
		assertEquals("1", AgentRun.waitFor("SELECT attach_file_status FROM rcs_file WHERE attach_file_group_key = ?", "1", 60000, group));
		String key = AgentRun.value("SELECT attach_file_download_key FROM rcs_file WHERE attach_file_group_key = ?", group);
		// The uploaded copy under the agent's uploads folder must match CARD byte for byte.
		assertArrayEquals(CARD, Files.readAllBytes(new File(ata.dir, "uploads/" + key).toPath()));

		card = AgentRun.insert(TRAN, "4003", "SMwThT00", "01077790002", "{\"template\":{\"description\":\"Card\",\"media\":\"" + key + "\"}}");
		assertEquals("3/1000", AgentRun.waitFor(DONE, "3/1000", 60000, card));
		// content_info is sent as a JSON string inside the gateway body, so its quotes arrive
		// escaped as \" around both the media name and the key.
		assertTrue(ata.sent(card), ata.sent(card).contains("\\\"media\\\":\\\"" + key + "\\\""));
	}
}
