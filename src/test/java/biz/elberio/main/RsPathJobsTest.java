package biz.elberio.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.elberio.AgentRun;

import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.KeyUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.bgw.BgwGateway;
import stub.rs.RsServer;

/**
 * The auth server / relay server jobs as a user runs them: each program in its own JVM, from a
 * folder holding a copy of conf/ with auth.target RS and the stand-ins' ports (AgentRun); the
 * stand-ins run in this JVM. The database is db0 of conf/db.cf (the local MariaDB, see .ci/run).
 */
public class RsPathJobsTest {

	/**
	 * The test expects this recipient to end with E916 and to be written into the ban file.
	 */
	private static final String BANNED = "01099990000";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AgentRun ata;
	private RsServer rs;
	/**
	 * Comma-joined ids that start with "0", so the IN lists in tearDown stay valid when no row was
	 * inserted.
	 */
	private String smsRows = "0";
	private String mmtRows = "0";

	@Before
	public void setUp() throws Exception {
		ata = new AgentRun(tmp.getRoot());
		Properties p = new Properties();
		p.setProperty("auth.port", "0");
		p.setProperty("rs.port", "0");
		p.setProperty("key.dir", new File(ata.dir, "rs-keys").getPath());
		rs = new RsServer(p);
		rs.start();
		ata.set("ata.cf", "auth.target", "RS").set("ata.cf", "auth.port", rs.getAuthPort()).set("ata.cf", "retry.interval", 1);
	}

	@After
	public void tearDown() throws Exception {
		rs.stop();
		AgentRun.update("DELETE FROM smt_tran WHERE mt_pr IN (" + smsRows + ")");
		AgentRun.update("DELETE FROM smt_client WHERE mt_pr IN (" + smsRows + ")");
		AgentRun.update("DELETE FROM mmt_tran WHERE mt_pr IN (" + mmtRows + ")");
		// These four values are exactly the contents inserted by the ban list test.
		AgentRun.update("DELETE FROM ata_banlist WHERE content IN (?, ?, ?, ?)", "banlist words", "01012349001", "01012349002", "01012349003");
	}

	/** Runs a main class in the folder to its end and gives its output. */
	private String run(String main, String... args) throws Exception {
		// ata.out is appended to on every run, so taking the text after its current length returns
		// only this run's output; for example, 500 existing characters means substring(500).
		int from = new File(ata.dir, "ata.out").exists() ? ata.output().length() : 0;
		assertTrue(main + " did not end", ata.java(main, args).waitFor(120, TimeUnit.SECONDS));
		return ata.output().substring(from);
	}

	/** A key pair registered with the auth stand-in, the private key where the agent reads it. */
	private void registerKey() throws Exception {
		IBKeyPairGenerator gen = new IBKeyPairGenerator();
		gen.generateKeyPair();
		KeyUtil.saveBuf(new File(ata.dir, "cert/ataclient_pri.der").getPath(), gen.getPrivate());
		KeyUtil.saveBuf(new File(ata.dir, "rs-keys/ataclient_pub.der").getPath(), gen.getPublic());
	}

	@Test
	public void keyRegisterSavesThePrivateKeyAndAWrongPasswordIsRefused() throws Exception {
		File pri = new File(ata.dir, "cert/ataclient_pri.der");
		// The delete succeeding shows the key existed; KeyRegister then has to create it again.
		assertTrue(pri.delete());
		String out = run("biz.elberio.main.KeyRegister");
		assertTrue(out, pri.isFile());
		assertTrue(new File(ata.dir, "rs-keys/ataclient_pub.der").isFile());
		byte[] key = Files.readAllBytes(pri.toPath());

		ata.set("ata.cf", "auth.password", "wrong");
		out = run("biz.elberio.main.KeyRegister");
		assertTrue(out, out.contains("Password do not match."));
		// A refused registration leaves the saved private key byte-for-byte unchanged.
		assertArrayEquals(key, Files.readAllBytes(pri.toPath()));
	}

	/** msg_status and report_code of the row, e.g. "3/1000". */
	private static String state(String table, String mtPr) throws Exception {
		// COALESCE turns a null code into an empty string, so a row with status 3 and no code
		// reads "3/".
		return AgentRun.value("SELECT CONCAT(msg_status, '/', COALESCE(report_code, '')) FROM " + table + " WHERE mt_pr = ?", mtPr);
	}

	private String sms(String serviceType, String content, String recipient) throws Exception {
		String mtPr = String.valueOf(AgentRun.insert("INSERT INTO smt_tran (service_type, callback, content, recipient_num) VALUES (?, '0212345678', ?, ?)",
				serviceType, content, recipient));
		smsRows += "," + mtPr;
		return mtPr;
	}

	private String mmt(String content, String recipient) throws Exception {
		String mtPr = String.valueOf(AgentRun.insert("INSERT INTO mmt_tran (msg_type, sender_key, template_code, content, callback, recipient_num)"
				+ " VALUES ('1008', 'rs_path_key', 'T1', ?, '0212345678', ?)", content, recipient));
		mmtRows += "," + mtPr;
		return mtPr;
	}

	@Test
	public void ataSendsSmsUrlAndMmtRowsThroughTheRelayServerAndBansTheListedRecipient() throws Exception {
		registerKey();
		ata.set("ata.cf", "process.use.smtcollector", 1).set("ata.cf", "process.use.logtransfer", 0);
		// The rows are an ordinary SMS of type 0, a URL SMS of type 1, and an SMS to the banned
		// recipient.
		String[] sms = { sms("0", "rs path sms", "01012340001"), sms("1", "http://example.com/rs", "01012340002"), sms("0", "rs path banned", BANNED) };
		String mmt = mmt("rs path alimtalk", "01012340003");

		String[] got = new String[4];
		ata.start();
		try {
			// Waits for each row to reach status 3 before reading its full state, since the report
			// code is only final at that point.
			for (int i = 0; i < 3; i++) {
				got[i] = AgentRun.waitFor("SELECT msg_status FROM smt_tran WHERE mt_pr = ?", "3", 60000, sms[i]);
			}
			AgentRun.waitFor("SELECT msg_status FROM mmt_tran WHERE mt_pr = ?", "3", 60000, mmt);
			for (int i = 0; i < 3; i++) {
				got[i] = state("smt_tran", sms[i]);
			}
			got[3] = state("mmt_tran", mmt);
		} finally {
			// Stopping in finally still asserts a clean exit, even when waiting failed.
			assertEquals(0, ata.stop());
		}
		// Only the banned recipient fails, with E916; the rest are sent with 1000.
		assertArrayEquals(new String[] { "3/1000", "3/1000", "3/E916", "3/1000" }, got);
		File ban = new File(ata.dir, "ban/auth/ataclient.block.20260101");
		assertTrue(ban.isFile());
		assertTrue(new String(Files.readAllBytes(ban.toPath()), "UTF-8").contains("smt:" + BANNED));
	}

	@Test
	public void rowsListedInTheDatabaseBanListWithNEndWithE917AndWithYAreSent() throws Exception {
		registerKey();
		ata.set("ata.cf", "process.use.smtcollector", 1).set("ata.cf", "process.use.logtransfer", 0);
		// Bans a text and three recipients. Rows with send_yn N must end with E917, while the row
		// with Y is sent but logged.
		String ban = "INSERT INTO ata_banlist (service_type, ban_type, content, send_yn) VALUES (?, ?, ?, ?)";
		AgentRun.update(ban, "0", "T", "banlist words", "N");
		AgentRun.update(ban, "2", "R", "01012349001", "N");
		AgentRun.update(ban, "2", "R", "01012349002", "Y");
		AgentRun.update(ban, "0", "R", "01012349003", "N");
		String[] rows = { sms("0", "some banlist words", "01012340001"), mmt("banlist alimtalk", "01012349001"), mmt("banlist alimtalk", "01012349002"),
				String.valueOf(AgentRun.insert("INSERT INTO smt_tran (broadcast_yn, callback, content) VALUES ('Y', '0212345678', 'banlist broadcast')")) };
		// Added by hand because it is inserted without sms(), so tearDown also removes its
		// smt_client rows.
		smsRows += "," + rows[3];
		String client = "INSERT INTO smt_client (mt_pr, mt_seq, recipient_num) VALUES (?, ?, ?)";
		AgentRun.update(client, rows[3], 1, "01012349003");
		AgentRun.update(client, rows[3], 2, "01012340004");
		String[] got = new String[4];
		ata.start();
		try {
			AgentRun.waitFor("SELECT msg_status FROM smt_tran WHERE mt_pr = ?", "3", 60000, rows[0]);
			AgentRun.waitFor("SELECT COUNT(*) FROM mmt_tran WHERE msg_status = '3' AND mt_pr IN (?, ?)", "2", 60000, rows[1], rows[2]);
			// Both client rows must finish, the banned one and the ordinary one.
			AgentRun.waitFor("SELECT COUNT(*) FROM smt_client WHERE msg_status = '3' AND mt_pr = ?", "2", 60000, rows[3]);
			got[0] = state("smt_tran", rows[0]);
			got[1] = state("mmt_tran", rows[1]);
			got[2] = state("mmt_tran", rows[2]);
			// Lists the codes in mt_seq order, for example "E917,1000" for the banned first
			// recipient and the sent second one.
			got[3] = AgentRun.value("SELECT GROUP_CONCAT(report_code ORDER BY mt_seq) FROM smt_client WHERE mt_pr = ?", rows[3]);
		} finally {
			assertEquals(0, ata.stop());
		}
		assertArrayEquals(new String[] { "3/E917", "3/E917", "3/1000", "E917,1000" }, got);
		assertTrue(ata.output().contains("SPAM DB recipient: 01012349002"));
	}

	@Test
	public void aBroadcastTheTransformCallbackRefusesEndsWithE918AndLaterRowsAreSent() throws Exception {
		registerKey();
		// The agent JVM loads this callback class by name from the test class path that AgentRun
		// passes to it.
		ata.set("ata.cf", "process.use.smtcollector", 1).set("ata.cf", "process.use.logtransfer", 0)
				.set("ata.cf", "callback.use.mtt", 1).set("ata.cf", "callback.class.mtt", RejectingMTTCallback.class.getName());
		String refused = String.valueOf(AgentRun.insert("INSERT INTO smt_tran (broadcast_yn, callback, content) VALUES ('Y', '0212345678', 'rejected')"));
		smsRows += "," + refused;
		AgentRun.update("INSERT INTO smt_client (mt_pr, mt_seq, recipient_num) VALUES (?, 1, '01012340005')", refused);
		String later = sms("0", "after the refused broadcast", "01012340006");
		String[] got = new String[2];
		ata.start();
		try {
			// Only the later row is waited for; its reaching status 3 shows that the refused
			// broadcast did not hold it back.
			AgentRun.waitFor("SELECT msg_status FROM smt_tran WHERE mt_pr = ?", "3", 60000, later);
			got[0] = state("smt_tran", refused);
			got[1] = state("smt_tran", later);
		} finally {
			assertEquals(0, ata.stop());
		}
		assertArrayEquals(new String[] { "3/E918", "3/1000" }, got);
	}

	@Test
	public void sysCheckPrintsOkForRunningServersAndNokForAStoppedOne() throws Exception {
		registerKey();
		BgwGateway bgw = ata.gateway();
		try {
			// In verbose mode every check is printed. BGW MSG and BGW REPORT are matched only by
			// their prefix.
			String out = run("biz.elberio.main.SysCheck", "verbose");
			for (String line : new String[] { "DB[" + ata.conf("db.cf").getProperty("db0.url") + "] Check [OK]",
					"BGW AUTH[127.0.0.1] Check [OK]", "BGW MSG[", "BGW REPORT[", "\nAUTH[127.0.0.1] Check [OK]",
					"RS[127.0.0.1:" + rs.getRsPort() + "] Check [OK]" }) {
				assertTrue(line + " in\n" + out, out.contains(line));
			}
			assertFalse(out, out.contains("[NOK]"));

			rs.stop();
			out = run("biz.elberio.main.SysCheck");
			assertTrue(out, out.contains("BGW AUTH[127.0.0.1] Check [OK]"));
			assertTrue(out, out.contains("\nAUTH[127.0.0.1] Check [NOK]"));
			assertTrue(out, out.contains("ATA Running Count["));
		} finally {
			// The gateway is stopped here; tearDown stops rs again.
			bgw.stop();
		}
	}
}
