/*
 * Checks MMTDBHandler's select-and-mark step on the mmt_tran table with real rows. setUp gets the
 * handler for database 0, connects it and creates the table. It also opens a JDBC connection of
 * its own for inserting and reading rows, and a file queue in the temporary folder that receives
 * the selected messages. Each test inserts rows tagged with template_code 'test_mmt', runs
 * selectMmtTable once or twice, and then checks the row's status and what reached the queue.
 */
package biz.elberio.db.mariadb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.elberio.db.MMTDBHandler;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.conf.BIZConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the MMT collector's select and update against db0 of conf/db.cf: the local MariaDB with
 * sql/mariadb/schema.sql loaded (.ci/run sets it up).
 */
public class MariaDBMMTDBHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MMTDBHandler handler;
	private Connection db;
	private IBFlexNIOQue que;

	@Before
	public void setUp() throws Exception {
		// The test only goes on if the factory returns the MariaDB implementation for database 0.
		handler = MMTDBHandler.getDBHander(0, tmp.getRoot().getPath());
		assertTrue(handler instanceof MariaDBMMTDBHandler);
		assertTrue(handler.connect());
		handler.createMmtTable();

		BIZConfiguration conf = BIZConfiguration.getInstance("db.cf");
		db = DriverManager.getConnection(conf.get("db0.url"), conf.get("db0.user"), conf.get("db0.password"));
		// The queue's files live in the per-test temporary folder, so every test starts with an
		// empty queue.
		que = new IBFlexNIOQue(tmp.getRoot().getPath(), "mmt");
	}

	@After
	public void tearDown() throws Exception {
		// All rows the tests insert carry this template code, so this one delete removes them
		// whatever mt_pr values they received.
		db.createStatement().executeUpdate("DELETE FROM mmt_tran WHERE template_code = 'test_mmt'");
		db.close();
		que.close();
		handler.close();
	}

	/** Inserts a waiting AlimTalk row of very fast priority and returns its mt_pr. */
	private long insert(String senderKey, String recipient) throws Exception {
		PreparedStatement ps = db.prepareStatement("INSERT INTO mmt_tran (priority, msg_type, sender_key, template_code,"
				+ " content, callback, recipient_num) VALUES ('VF', '1008', ?, 'test_mmt', 'hello', '0212345678', ?)",
				Statement.RETURN_GENERATED_KEYS);
		ps.setString(1, senderKey);
		ps.setString(2, recipient);
		ps.executeUpdate();
		ResultSet rs = ps.getGeneratedKeys();
		rs.next();
		return rs.getLong(1);
	}

	/** msg_status and report_code of the row, e.g. "2/". */
	private String state(long mtPr) throws Exception {
		// mt_pr is a long, so concatenating it into the SQL yields a plain number literal.
		ResultSet rs = db.createStatement().executeQuery("SELECT msg_status, report_code FROM mmt_tran WHERE mt_pr = " + mtPr);
		rs.next();
		// A null report_code becomes an empty string, so a handed-over row with no code reads
		// "2/".
		return rs.getString(1) + "/" + (rs.getString(2) == null ? "" : rs.getString(2));
	}

	@Test
	public void queuesAWaitingRowAndMarksItHandedOver() throws Exception {
		long mtPr = insert("sender_key_1", "01012345678");

		// The priority "VF" matches the priority of the inserted row, so exactly that row is
		// selected.
		assertEquals(1, handler.selectMmtTable(que, "VF", " "));

		assertEquals("2/", state(mtPr));
		// Exactly one entry reached the queue: the first read returns it and the second finds the
		// queue empty.
		assertNotNull(que.getFromHead(0));
		assertNull(que.getFromHead(0));
		// a row already handed over is not selected again
		assertEquals(0, handler.selectMmtTable(que, "VF", " "));
	}

	@Test
	public void marksARowWithAnInvalidSenderKeyFailedWithItsCode() throws Exception {
		long mtPr = insert("bad key!", "01087654321");

		// The return count is not checked here; only the row's final state matters.
		handler.selectMmtTable(que, "VF", " ");

		// Selecting the row does not queue it; instead it is set to status 3 with the code E924.
		assertEquals("3/E924", state(mtPr));
	}
}
