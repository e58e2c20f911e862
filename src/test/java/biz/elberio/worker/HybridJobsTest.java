/*
 * Starts one agent run against its gateway before all tests, after inserting the hybrid rows that
 * each test then waits on. start enables the hybrid collector, the file sender, broadcast and a
 * log transfer interval of 1, writes one photo and its file row, and inserts the five messages.
 * Each test polls a log table through AgentRun.waitFor until the expected status and report code
 * appear or its time limit passes. stop checks that the agent exits with 0, stops the gateway and
 * deletes the rows the run added.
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
 * The hybrid MT jobs in one run of the agent (AgentRun) against the gateway stand-in: a text
 * message, a broadcast to three recipients, a message with a file the file sender uploads first, one
 * whose file group has no file and one whose file cannot be uploaded. Each ends in the log tables
 * with its status and report code.
 */
public class HybridJobsTest {

	/**
	 * Parameters in order: msg_type, broadcast_yn, recipient_num, content and
	 * attach_file_group_key. Subject and callback are fixed.
	 */
	private static final String TRAN = "INSERT INTO ata_hybrid_mt_tran (msg_type, broadcast_yn, subject, callback, recipient_num, content,"
			+ " attach_file_group_key) VALUES (?, ?, 'Hybrid', '0212345678', ?, ?, ?)";
	/** status/report code of a finished message */
	private static final String DONE = "SELECT CONCAT_WS('/', msg_status, report_code) FROM ata_hybrid_mt_tran_log WHERE mt_pr = ?";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static BgwGateway gw;
	private static AgentRun ata;
	/**
	 * Holds a zero byte, 0xFF and CR LF, which the byte-for-byte check after upload must find
	 * unchanged.
	 */
	private static final byte[] PHOTO = { 'J', 'P', 'G', 0, 1, 2, (byte) 0xFF, '\r', '\n', '-', '-' };
	/**
	 * Next free file group key. group + 1 is left without files, and group + 2 points at a missing
	 * file.
	 */
	private static int group;
	/**
	 * Row keys of the five messages, which stop also uses to delete them.
	 */
	private static long single, broadcast, withFile, noFile, lostFile;

	@BeforeClass
	public static void start() throws Exception {
		ata = new AgentRun(tmp.newFolder("ata"));
		gw = ata.gateway();
		// Config values are set before start, so the run has them from its first cycle.
		ata.set("ata.cf", "process.use.hybridmtcollector", 1).set("ata.cf", "process.use.filesender", 1)
				.set("ata.cf", "ata.mt.broadcast.use", 1).set("ata.cf", "logtransfer.interval", 1);

		File photo = tmp.newFile("photo.jpg");
		Files.write(photo.toPath(), PHOTO);
		// MAX + 1 over the existing rows, or 1 on an empty table through COALESCE.
		group = Integer.parseInt(AgentRun.value("SELECT COALESCE(MAX(attach_file_group_key), 0) + 1 FROM ata_hybrid_mt_file"));
		AgentRun.update("INSERT INTO ata_hybrid_mt_file (attach_file_group_key, attach_file_seq, attach_file_path) VALUES (?, 1, ?)",
				group, photo.getAbsolutePath());
		single = AgentRun.insert(TRAN, "3001", "N", "01077780001", "Hello", null);
		// A broadcast row has no recipient of its own. Its recipients come from the broadcast
		// table below, and the test checks the change_word that is sent for the first of them.
		broadcast = AgentRun.insert(TRAN, "3001", "Y", null, "Hello %CHANGEWORD1%", null);
		// Three recipients at mt_seq 10, 20 and 30; only the first has a replace word.
		AgentRun.update("INSERT INTO ata_hybrid_mt_broadcast (mt_pr, mt_seq, recipient_num, change_word1) VALUES (?, 10, '01077780002', 'Kim'),"
				+ " (?, 20, '01077780003', NULL), (?, 30, '01077780004', NULL)", broadcast, broadcast, broadcast);
		withFile = AgentRun.insert(TRAN, "3002", "N", "01077780005", "See the picture", group);
		// group + 1 has no file row, which the test expects to end as E311.
		noFile = AgentRun.insert(TRAN, "3002", "N", "01077780006", "No picture", group + 1);
		// The path is under the temp folder, but no file is ever written there.
		AgentRun.update("INSERT INTO ata_hybrid_mt_file (attach_file_group_key, attach_file_seq, attach_file_path) VALUES (?, 1, ?)",
				group + 2, new File(tmp.getRoot(), "gone.jpg").getAbsolutePath());
		lostFile = AgentRun.insert(TRAN, "3002", "N", "01077780007", "Lost picture", group + 2);
		// Started only after every row is in place.
		ata.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (ata != null) {
				assertEquals("ATA -stop ends the daemon", 0, ata.stop());
			}
		} finally {
			gw.stop();
			for (String table : new String[] { "ata_hybrid_mt_tran", "ata_hybrid_mt_tran_log", "ata_hybrid_mt_broadcast", "ata_hybrid_mt_broadcast_log" }) {
				// Each message table is cleared by the five keys, whether or not a test reached
				// its row.
				AgentRun.update("DELETE FROM " + table + " WHERE mt_pr IN (?, ?, ?, ?, ?)", single, broadcast, withFile, noFile, lostFile);
			}
			// group + 1 never had a file row, so only these two groups are deleted.
			AgentRun.update("DELETE FROM ata_hybrid_mt_file WHERE attach_file_group_key IN (?, ?)", group, group + 2);
		}
	}

	@Test
	public void textMessageEndsWithItsReport() throws Exception {
		// The message must reach status 3 with report code 1000 within 60000 ms.
		assertEquals("3/1000", AgentRun.waitFor(DONE, "3/1000", 60000, single));
	}

	@Test
	public void broadcastEndsWithAReportPerRecipientAndSendsTheReplaceWords() throws Exception {
		// One entry per recipient, ordered by mt_seq, each at 3/1000.
		assertEquals("10:3/1000,20:3/1000,30:3/1000", AgentRun.waitFor("SELECT GROUP_CONCAT(mt_seq, ':', msg_status, '/', report_code ORDER BY mt_seq)"
				+ " FROM ata_hybrid_mt_broadcast_log WHERE mt_pr = ?", "10:3/1000,20:3/1000,30:3/1000", 60000, broadcast));
		// the message row stays at 2: its recipients carry the results
		assertEquals("2", AgentRun.waitFor("SELECT msg_status FROM ata_hybrid_mt_tran_log WHERE mt_pr = ?", "2", 10000, broadcast));
		// The sent payload numbers recipients from 1 while keeping mt_seq as broadcast_mt_seq, and
		// carries Kim as the first recipient's change_word.
		assertTrue(ata.sent(broadcast), ata.sent(broadcast).contains("\"recipientInfos\":[{\"recipient_num\":\"01077780002\",\"change_word\":\"Kim\","
				+ "\"recipient_order\":1,\"broadcast_mt_seq\":10},{\"recipient_num\":\"01077780003\""));
	}

	@Test
	public void fileIsUploadedThenTheMessageGoesOutWithItsKey() throws Exception {
		assertEquals("3/1000", AgentRun.waitFor(DONE, "3/1000", 60000, withFile));
		// Status 1 marks the uploaded file, whose row then holds its download key.
		String key = AgentRun.value("SELECT attach_file_download_key FROM ata_hybrid_mt_file WHERE attach_file_group_key = ? AND attach_file_status = 1", group);
		// The upload is stored under uploads/<key> in the agent folder, and its bytes must equal
		// PHOTO exactly.
		assertArrayEquals(PHOTO, Files.readAllBytes(new File(ata.dir, "uploads/" + key).toPath()));
		// The message goes out carrying that same key.
		assertTrue(ata.sent(withFile), ata.sent(withFile).contains("\"attach_file_download_key\":\"" + key + "\""));
	}

	@Test
	public void fileGroupWithoutFileEndsWithE311() throws Exception {
		assertEquals("3/E311", AgentRun.waitFor(DONE, "3/E311", 60000, noFile));
	}

	@Test
	public void fileThatCannotBeUploadedEndsWithE922AndItsMessageWithE314() throws Exception {
		assertEquals("3/E314", AgentRun.waitFor(DONE, "3/E314", 60000, lostFile));
		// The file row itself ends with status 3 and code E922, while its message ended with E314.
		assertEquals("3/E922", AgentRun.value("SELECT CONCAT_WS('/', attach_file_status, report_code) FROM ata_hybrid_mt_file WHERE attach_file_group_key = ?", group + 2));
	}
}
