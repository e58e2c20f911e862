package biz.elberio.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ib.frame.conf.BIZConfiguration;
import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.KeyUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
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
 * folder holding a copy of conf/ with auth.target RS and the stand-ins' ports; the stand-ins run in
 * this JVM. The database is db0 of conf/db.cf (the local MariaDB, see .ci/run).
 */
public class RsPathJobsTest {

	private static final String BANNED = "01099990000";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private RsServer rs;
	private final List<Long> smsRows = new ArrayList<Long>();
	private final List<Long> mmtRows = new ArrayList<Long>();

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot();
		Properties p = new Properties();
		p.setProperty("auth.port", "0");
		p.setProperty("rs.port", "0");
		p.setProperty("key.dir", new File(dir, "rs-keys").getPath());
		rs = new RsServer(p);
		rs.start();
		new File(dir, "conf").mkdir();
		for (String name : new String[] { "ata.cf", "db.cf", "log4j.properties" }) {
			Files.copy(new File("conf", name).toPath(), new File(dir, "conf/" + name).toPath());
		}
		// later lines override earlier ones
		conf("auth.target = RS", "auth.port = " + rs.getAuthPort(), "retry.interval = 1");
	}

	@After
	public void tearDown() throws Exception {
		rs.stop();
		if (smsRows.isEmpty() && mmtRows.isEmpty()) {
			return;
		}
		Connection db = db();
		for (long mtPr : smsRows) {
			db.createStatement().executeUpdate("DELETE FROM smt_tran WHERE mt_pr = " + mtPr);
		}
		for (long mtPr : mmtRows) {
			db.createStatement().executeUpdate("DELETE FROM mmt_tran WHERE mt_pr = " + mtPr);
		}
		db.close();
	}

	private void conf(String... lines) throws Exception {
		File ata = new File(dir, "conf/ata.cf");
		StringBuilder sb = new StringBuilder(new String(Files.readAllBytes(ata.toPath()), "UTF-8"));
		for (String line : lines) {
			sb.append('\n').append(line);
		}
		Files.write(ata.toPath(), sb.append('\n').toString().getBytes("UTF-8"));
	}

	/** Starts a main class in dir with its output in dir/out.txt. */
	private Process start(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main);
		for (String arg : args) {
			cmd.add(arg);
		}
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
	}

	/** Runs a main class in dir to its end and gives its output. */
	private String run(String main, String... args) throws Exception {
		Process p = start(main, args);
		assertTrue(main + " did not end", p.waitFor(120, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), "UTF-8");
	}

	private static Connection db() throws Exception {
		BIZConfiguration conf = BIZConfiguration.getInstance("db.cf");
		return DriverManager.getConnection(conf.get("db0.url"), conf.get("db0.user"), conf.get("db0.password"));
	}

	/** A key pair registered with the auth stand-in, the private key where the agent reads it. */
	private void registerKey() throws Exception {
		IBKeyPairGenerator gen = new IBKeyPairGenerator();
		gen.generateKeyPair();
		KeyUtil.saveBuf(new File(dir, "cert/ataclient_pri.der").getPath(), gen.getPrivate());
		KeyUtil.saveBuf(new File(dir, "rs-keys/ataclient_pub.der").getPath(), gen.getPublic());
	}

	@Test
	public void keyRegisterSavesThePrivateKeyAndAWrongPasswordIsRefused() throws Exception {
		String out = run("biz.elberio.main.KeyRegister");
		File pri = new File(dir, "cert/ataclient_pri.der");
		assertTrue(out, pri.isFile());
		assertTrue(new File(dir, "rs-keys/ataclient_pub.der").isFile());
		byte[] key = Files.readAllBytes(pri.toPath());

		conf("auth.password = wrong");
		out = run("biz.elberio.main.KeyRegister");
		assertTrue(out, out.contains("Password do not match."));
		assertArrayEquals(key, Files.readAllBytes(pri.toPath()));
	}

	private long insert(Connection db, String sql, String... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < values.length; i++) {
			ps.setString(i + 1, values[i]);
		}
		ps.executeUpdate();
		ResultSet keys = ps.getGeneratedKeys();
		keys.next();
		return keys.getLong(1);
	}

	/** msg_status and report_code of the row, e.g. "3/1000". */
	private static String state(Connection db, String table, long mtPr) throws Exception {
		ResultSet r = db.createStatement().executeQuery("SELECT msg_status, report_code FROM " + table + " WHERE mt_pr = " + mtPr);
		r.next();
		return r.getString(1) + "/" + r.getString(2);
	}

	@Test
	public void ataSendsSmsUrlAndMmtRowsThroughTheRelayServerAndBansTheListedRecipient() throws Exception {
		registerKey();
		conf("process.use.smtcollector = 1", "process.use.mmtcollector = 1", "process.use.mtsender = 1", "process.use.mtreceiver = 1",
				"process.use.mtdistributor = 1");
		Connection db = db();
		String sms = "INSERT INTO smt_tran (service_type, callback, content, recipient_num) VALUES (?, '0212345678', ?, ?)";
		smsRows.add(insert(db, sms, "0", "rs path sms", "01012340001"));
		smsRows.add(insert(db, sms, "1", "http://example.com/rs", "01012340002"));
		smsRows.add(insert(db, sms, "0", "rs path banned", BANNED));
		mmtRows.add(insert(db, "INSERT INTO mmt_tran (msg_type, sender_key, template_code, content, callback, recipient_num)"
				+ " VALUES ('1008', 'rs_path_key', 'T1', ?, '0212345678', ?)", "rs path alimtalk", "01012340003"));

		Process ata = start("biz.elberio.main.ATA");
		try {
			String[] got = new String[4];
			for (int i = 0; i < 600; i++) {
				for (int r = 0; r < 3; r++) {
					got[r] = state(db, "smt_tran", smsRows.get(r));
				}
				got[3] = state(db, "mmt_tran", mmtRows.get(0));
				if (got[0].startsWith("3") && got[1].startsWith("3") && got[2].startsWith("3") && got[3].startsWith("3")) {
					break;
				}
				assertTrue(ata.isAlive());
				Thread.sleep(100);
			}
			assertArrayEquals(new String[] { "3/1000", "3/1000", "3/E916", "3/1000" }, got);
			File ban = new File(dir, "ban/auth/ataclient.block.20260101");
			assertTrue(ban.isFile());
			assertTrue(new String(Files.readAllBytes(ban.toPath()), "UTF-8").contains("smt:" + BANNED));
		} finally {
			ata.destroy();
			ata.waitFor(10, TimeUnit.SECONDS);
			db.close();
		}
	}

	@Test
	public void sysCheckPrintsOkForRunningServersAndNokForAStoppedOne() throws Exception {
		registerKey();
		Properties p = new Properties();
		p.setProperty("auth.port", "0");
		p.setProperty("msg.port", "0");
		p.setProperty("report.port", "0");
		p.setProperty("upload.port", "0");
		p.setProperty("key.dir", new File(dir, "bgw-keys").getPath());
		BgwGateway bgw = new BgwGateway(p);
		bgw.start();
		try {
			conf("bgms.auth.port = " + bgw.getAuthPort());
			String out = run("biz.elberio.main.SysCheck", "verbose");
			for (String line : new String[] { "DB[" + BIZConfiguration.getInstance("db.cf").get("db0.url") + "] Check [OK]",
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
			bgw.stop();
		}
	}
}
