/*
 * Runs the job, statistics and user schedulers, one per test, each in a fresh agent with its own
 * temporary folder. Every test inserts its rows through insert, which collects their ids in rows.
 * tearDown then deletes those rows from mmt_tran and mmt_tran_log and stops the gateway. The
 * schedulers are set to start at an HH:mm time worked out from the clock, and each test waits for
 * the effect that scheduler leaves behind.
 */
package biz.elberio.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.elberio.AgentRun;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.bgw.BgwGateway;

/**
 * The job, statistics and user schedulers as a user switches them on in conf/ata.cf; ATA runs in a
 * JVM of its own (AgentRun) against the gateway stand-in. A job start time of the current minute has
 * already passed and runs the job at once; the statistics and user scheduler tests wait for the next
 * minute.
 */
public class SchedulerJobsTest {

	private static final String MMT = "INSERT INTO mmt_tran (msg_type, sender_key, template_code, callback, recipient_num, content";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BgwGateway gw;
	private AgentRun ata;
	/**
	 * Starts as "0" so the IN list in tearDown is never empty; after two inserts it reads, for
	 * example, "0,17,18".
	 */
	private String rows = "0";

	@Before
	public void setUp() throws Exception {
		ata = new AgentRun(tmp.newFolder("ata"));
		gw = ata.gateway();
	}

	@After
	public void tearDown() throws Exception {
		gw.stop();
		AgentRun.update("DELETE FROM mmt_tran WHERE mt_pr IN (" + rows + ")");
		AgentRun.update("DELETE FROM mmt_tran_log WHERE mt_pr IN (" + rows + ")");
	}

	/**
	 * Formats local time to hours and minutes, the form used for the runtime.*.start keys.
	 */
	private static String minute(long time) {
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	private long insert(String values) throws Exception {
		long mtPr = AgentRun.insert(MMT + values);
		rows += "," + mtPr;
		return mtPr;
	}

	@Test
	public void jobSchedulerMovesRowsPastTheirTimeAndDeletesOldLogFiles() throws Exception {
		// One row requested two days ago and one requested a day ahead; only the first is expected
		// to move to mmt_tran_log.
		long past = insert(", date_client_req) VALUES ('1008', 'sched_job_key', 'TPL_001', '0212345678', '01077780001', 'old', NOW() - INTERVAL 2 DAY)");
		long later = insert(", date_client_req) VALUES ('1008', 'sched_job_key', 'TPL_001', '0212345678', '01077780002', 'later', NOW() + INTERVAL 1 DAY)");
		File oldLog = new File(ata.dir, "log/ata.log.20200101");
		File newLog = new File(ata.dir, "log/ata.log.yesterday");
		oldLog.getParentFile().mkdirs();
		assertTrue(oldLog.createNewFile() && newLog.createNewFile());
		// With log.file.duration set to 1, the file modified two days ago is expected to be
		// deleted, and the one modified half a day ago is expected to stay.
		oldLog.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		newLog.setLastModified(System.currentTimeMillis() - 86400000L / 2);
		ata.set("ata.cf", "process.use.jobscheduler", 1).set("ata.cf", "log.file.delete", 1).set("ata.cf", "log.file.duration", 1)
				.set("ata.cf", "runtime.jobscheduler.start", minute(System.currentTimeMillis()));
		String moved;
		int exit;
		ata.start();
		try {
			moved = AgentRun.waitFor("SELECT COUNT(*) FROM mmt_tran_log WHERE mt_pr = " + past, "1", 30000);
		} finally {
			exit = ata.stop();
		}
		assertEquals(0, exit);
		assertEquals("1", moved);
		assertEquals("0", AgentRun.value("SELECT COUNT(*) FROM mmt_tran WHERE mt_pr = " + past));
		assertEquals("1", AgentRun.value("SELECT COUNT(*) FROM mmt_tran WHERE mt_pr = " + later));
		assertFalse(oldLog.exists());
		assertTrue(newLog.exists());
	}

	@Test
	public void statisticsSchedulerCreatesTheTableAndCountsTodayAndYesterday() throws Exception {
		String values = ", msg_status, report_code, date_mt_sent) VALUES ('1008', 'sched_job_key', 'TPL_001', '0212345678', '0107778000";
		insert(values + "3', 'x', '3', 'T10', NOW())");
		insert(values + "4', 'x', '3', 'T10', NOW())");
		insert(values + "5', 'x', '3', 'T10', NOW() - INTERVAL 1 DAY)");
		// Dropping the table makes the scheduler create it, which the first wait checks for.
		AgentRun.update("DROP TABLE IF EXISTS ata_stat");
		// Rounds up to the start of the next minute: at 12:34:20.500 it floors to 12:34 and adds
		// one minute, giving 12:35:00.000.
		long due = (System.currentTimeMillis() / 60000 + 1) * 60000;
		ata.set("ata.cf", "process.use.statscheduler", 1).set("ata.cf", "runtime.statscheduler.start", minute(due));
		String today;
		String yesterday;
		int exit;
		ata.start();
		try {
			// The timeout covers the wait until the scheduled minute plus 30 seconds for the run
			// itself.
			AgentRun.waitFor("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = 'ata_stat'", "1", due - System.currentTimeMillis() + 30000);
			// The two rows sent today are counted as 2, and the row from yesterday, read next, is
			// counted as 1.
			today = AgentRun.waitFor("SELECT cnt FROM ata_stat WHERE stat_date = CURDATE() AND service = 'MMT' AND report_code = 'T10'", "2", 10000);
			yesterday = AgentRun.value("SELECT cnt FROM ata_stat WHERE stat_date = CURDATE() - INTERVAL 1 DAY AND service = 'MMT' AND report_code = 'T10'");
		} finally {
			exit = ata.stop();
			// Removes only the T10 rows this test produced.
			AgentRun.update("DELETE FROM ata_stat WHERE report_code = 'T10'");
		}
		assertEquals(0, exit);
		assertEquals("2", today);
		assertEquals("1", yesterday);
	}

	@Test
	public void userSchedulerCallsTheCustomersClassAtItsTime() throws Exception {
		long due = (System.currentTimeMillis() / 60000 + 1) * 60000;
		ata.set("ata.cf", "callback.use.userscheduler", 1).set("ata.cf", "callback.class.userscheduler", FileUSCCallback.class.getName())
				.set("ata.cf", "runtime.userscheduler.start", minute(due));
		File calls = new File(ata.dir, "usc-calls.txt");
		int exit;
		ata.start();
		try {
			// Polls every half second until the callback's file appears, giving up 15 seconds
			// after the scheduled minute.
			while (!calls.exists() && System.currentTimeMillis() < due + 15000) {
				Thread.sleep(500);
			}
			// A further half second gives a second call time to write its line before the agent
			// stops, so that the single-line check below can catch it.
			Thread.sleep(500);
		} finally {
			exit = ata.stop();
		}
		assertEquals(0, exit);
		assertTrue("the callback was called", calls.exists());
		List<String> lines = Files.readAllLines(calls.toPath());
		assertEquals("once, for database 0 of 1", 1, lines.size());
		// Each line is expected to hold a database index, a database count and a time in
		// milliseconds, separated by spaces; the time must not fall before the scheduled minute.
		String[] call = lines.get(0).split(" ");
		assertEquals("0 1", call[0] + " " + call[1]);
		assertTrue("not before its time", Long.parseLong(call[2]) >= due);
	}
}
