package biz.elberio.db.postgresql;

import static org.junit.Assert.assertEquals;

import biz.elberio.AgentRun;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.bgw.BgwGateway;

/**
 * The KakaoTalk job against PostgreSQL: the agent with db0 of its conf/db.cf switched to type 5,
 * the local PostgreSQL with sql/postgresql/schema.sql loaded (.ci/run sets it up), and the gateway
 * stand-in in this JVM.
 */
public class PostgreSQLMMTJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BgwGateway gw;
	private AgentRun run;
	/**
	 * Starts as "0" so that the IN (...) lists in tearDown stay valid even if the test fails
	 * before inserting anything.
	 */
	private String rows = "0";

	@Before
	public void setUp() throws Exception {
		Properties p = new Properties();
		for (String port : new String[] { "auth.port", "msg.port", "report.port", "upload.port" }) {
			p.setProperty(port, "0");
		}
		p.setProperty("key.dir", new File(tmp.getRoot(), "bgw").getPath());
		gw = new BgwGateway(p);
		gw.start();
		run = new AgentRun(tmp.newFolder("ata"));
		run.set("db.cf", "db0.type", 5).set("db.cf", "db0.driver", "org.postgresql.Driver")
				.set("db.cf", "db0.url", "jdbc:postgresql://127.0.0.1:5432/ata");
		// Intervals of 1 keep the agent's retry and log transfer cycles short enough for the 30 s
		// poll below.
		run.set("ata.cf", "bgms.auth.port", gw.getAuthPort()).set("ata.cf", "retry.interval", 1).set("ata.cf", "logtransfer.interval", 1);
	}

	@After
	public void tearDown() throws Exception {
		gw.stop();
		pg("DELETE FROM mmt_tran WHERE mt_pr IN (" + rows + ")");
		pg("DELETE FROM mmt_tran_log WHERE mt_pr IN (" + rows + ")");
	}

	/** Runs sql on db0 of the agent's db.cf; the first column of the first row, or null. */
	private String pg(String sql) throws Exception {
		Properties db = run.conf("db.cf");
		Connection c = DriverManager.getConnection(db.getProperty("db0.url"), db.getProperty("db0.user"), db.getProperty("db0.password"));
		try {
			Statement st = c.createStatement();
			// execute returns false for statements without a result set, such as the DELETEs in
			// tearDown, and those give null.
			if (!st.execute(sql)) {
				return null;
			}
			ResultSet rs = st.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void kakaoTalkRowsAreSentAndTheirResultsMoveToTheLogTable() throws Exception {
		// Both rows are inserted in one statement, and string_agg returns their ids sorted and
		// comma-joined, for example "41,42". The second row has an empty sender_key.
		rows = pg("WITH r AS (INSERT INTO mmt_tran (msg_type, sender_key, template_code, content, callback, recipient_num)"
				+ " VALUES ('1008', 'pg_job_key', 'T1', 'pg alimtalk', '0212345678', '01012340005'),"
				+ " ('1008', '', 'T1', 'pg no sender key', '0212345678', '01012340006') RETURNING mt_pr)"
				+ " SELECT string_agg(mt_pr::text, ',' ORDER BY mt_pr) FROM r");
		// Gives one "status/report_code/rs_id present" entry per row in mt_pr order, with the last
		// part rendered as true or false.
		String query = "SELECT string_agg(msg_status || '/' || report_code || '/' || (rs_id IS NOT NULL), ',' ORDER BY mt_pr)"
				+ " FROM mmt_tran_log WHERE mt_pr IN (" + rows + ")";
		// The first row is sent with code 1000 and gets an rs_id; the row without a sender key
		// ends with E924 and has no rs_id.
		String expected = "3/1000/true,3/E924/false";
		run.start();
		String got = null;
		int exit;
		try {
			// Polls every 500 ms for up to 30 s, and got keeps the last result for the assertion.
			for (long end = System.currentTimeMillis() + 30000; !expected.equals(got = pg(query)) && System.currentTimeMillis() < end;) {
				Thread.sleep(500);
			}
		} finally {
			// Stopping in finally ends the agent process even if polling throws.
			exit = run.stop();
		}
		// The agent's output is the failure message, so a mismatch shows what the agent logged.
		assertEquals(run.output(), expected, got);
		assertEquals(0, exit);
		// Once results are in the log table, the rows must be gone from mmt_tran.
		assertEquals("0", pg("SELECT count(*) FROM mmt_tran WHERE mt_pr IN (" + rows + ")"));
	}
}
