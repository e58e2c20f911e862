package biz.elberio;

import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.KeyUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.bgw.BgwGateway;

/**
 * Runs the agent as a user does: a working folder holding a copy of the project's conf/ and a
 * client key in cert/, "ATA" started in a JVM of its own there and ended with "ATA -stop".
 */
public class AgentRun {

	public final File dir;
	private Process ata;

	public AgentRun(File dir) throws Exception {
		this.dir = dir;
		new File(dir, "conf").mkdirs();
		for (String name : new String[] { "ata.cf", "db.cf", "log4j.properties" }) {
			// These files are read from conf/ relative to the test's working directory, so tests
			// must run from the project root. Existing copies are replaced, so a reused folder
			// starts from the project's settings again.
			Files.copy(new File("conf", name).toPath(), new File(dir, "conf/" + name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		IBKeyPairGenerator keys = new IBKeyPairGenerator();
		keys.generateKeyPair();
		// The key file is named after auth.id in the fresh copy of ata.cf. This runs before any
		// set() call, so it is "<project auth.id>_pri.der".
		KeyUtil.saveBuf(new File(dir, "cert/" + conf("ata.cf").getProperty("auth.id") + "_pri.der").getPath(), keys.getPrivate());
	}

	/** Sets key in conf/file: the line of the key is replaced, or the line is added. */
	public AgentRun set(String file, String key, Object value) throws Exception {
		File f = new File(dir, "conf/" + file);
		List<String> lines = new ArrayList<String>();
		boolean found = false;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			// The key is quoted, so dots in it match only dots. Leading spaces are allowed, and
			// "\s*=" must follow, so "a.b" does not match "a.bc". Every matching line is rewritten
			// as "key = value".
			if (line.matches("\\s*" + java.util.regex.Pattern.quote(key) + "\\s*=.*")) {
				line = key + " = " + value;
				found = true;
			}
			lines.add(line);
		}
		if (!found) {
			lines.add(key + " = " + value);
		}
		Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
		return this;
	}

	/**
	 * Starts the gateway stand-in on free ports, its keys in bgw/ and its uploads in uploads/ of the
	 * folder, and points the agent at it, with the JSON it sends logged (see sent).
	 */
	public BgwGateway gateway() throws Exception {
		Properties p = new Properties();
		for (String port : new String[] { "auth.port", "msg.port", "report.port", "upload.port" }) {
			p.setProperty(port, "0");
		}
		p.setProperty("key.dir", new File(dir, "bgw").getPath());
		p.setProperty("upload.dir", new File(dir, "uploads").getPath());
		BgwGateway gw = new BgwGateway(p);
		// It must be started before the agent is pointed at it, because the ports are only known
		// after start.
		gw.start();
		set("ata.cf", "bgms.auth.port", gw.getAuthPort()).set("ata.cf", "ata.port.fileupload.mms", gw.getUploadPort())
				.set("ata.cf", "ata.port.fileupload.rcs", gw.getUploadPort())
				.set("log4j.properties", "log4j.logger.biz.elberio.net.bgms.BgmsNetSendHandler", "DEBUG");
		return gw;
	}

	public Properties conf(String file) throws Exception {
		Properties p = new Properties();
		p.load(Files.newBufferedReader(new File(dir, "conf/" + file).toPath(), StandardCharsets.UTF_8));
		return p;
	}

	/** Starts mainClass with args in the folder, on the test's class path; the output goes to ata.out. */
	public Process java(String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		// The child uses the test's class path, so test classes such as RejectingMTTCallback can
		// be loaded by the agent.
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		for (String a : args) {
			cmd.add(a);
		}
		// Output is appended, so every run in a folder adds to ata.out. Callers that want one
		// run's output take the text after an earlier length.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "ata.out"))).start();
	}

	public void start() throws Exception {
		ata = java("biz.elberio.main.ATA");
	}

	/** "ATA -stop" from a second process; returns the daemon's exit code. */
	public int stop() throws Exception {
		java("biz.elberio.main.ATA", "-stop").waitFor();
		// Waits up to 300 × 100 ms = 30 s for the daemon to exit, then kills it and returns -1.
		// start() must have been called first.
		for (int i = 0; i < 300 && ata.isAlive(); i++) {
			Thread.sleep(100);
		}
		if (ata.isAlive()) {
			ata.destroyForcibly().waitFor();
			return -1;
		}
		return ata.exitValue();
	}

	public String output() throws Exception {
		return new String(Files.readAllBytes(new File(dir, "ata.out").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The JSON the agent sent the gateway for message key mtPr, or "" (needs
	 * log4j.logger.biz.elberio.net.bgms.BgmsNetSendHandler = DEBUG in log4j.properties).
	 */
	public String sent(long mtPr) throws Exception {
		// Finds the first line logged for this key. "." does not cross line ends, so group 1 is
		// the rest of that line.
		Matcher m = Pattern.compile("plain json body data \\(bgms\\): (.*\"clientMsgKey\":\"" + mtPr + "\".*)").matcher(output());
		return m.find() ? m.group(1) : "";
	}

	/** Database 0 of the project's conf/db.cf. */
	public static Connection db() throws Exception {
		Properties p = new Properties();
		p.load(Files.newBufferedReader(new File("conf/db.cf").toPath(), StandardCharsets.UTF_8));
		// This reads the project's conf/db.cf, not the folder's copy, so set("db.cf", ...) has no
		// effect here.
		return DriverManager.getConnection(p.getProperty("db0.url"), p.getProperty("db0.user"), p.getProperty("db0.password"));
	}

	/** The first column of the first row of query (its ? bound to params), or null. */
	public static String value(String query, Object... params) throws Exception {
		Connection c = db();
		try {
			ResultSet rs = prepare(c, query, params).executeQuery();
			// Null stands for no row and also for an SQL NULL in the first column.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			c.close();
		}
	}

	public static int update(String sql, Object... params) throws Exception {
		Connection c = db();
		try {
			return prepare(c, sql, params).executeUpdate();
		} finally {
			c.close();
		}
	}

	/** Runs the INSERT sql and returns the key it generated. */
	public static long insert(String sql, Object... params) throws Exception {
		Connection c = db();
		try {
			PreparedStatement ps = prepare(c, sql, params);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			// The statement must generate at least one key, otherwise getLong throws.
			keys.next();
			return keys.getLong(1);
		} finally {
			c.close();
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws Exception {
		// Every statement asks for generated keys so insert() can read them. Parameters are bound
		// in order, starting at index 1.
		PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** Waits up to ms for query to give expected; returns what it gave last. */
	public static String waitFor(String query, String expected, long ms, Object... params) throws Exception {
		String got = value(query, params);
		// This polls every 500 ms and may overrun ms by one poll. A null expected becomes "null",
		// which never equals a null result, so the wait then runs the whole ms.
		for (long end = System.currentTimeMillis() + ms; !String.valueOf(expected).equals(got) && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
			got = value(query, params);
		}
		return got;
	}
}
