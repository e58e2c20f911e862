/*
 * Runs the agent in a JVM of its own (AgentRun) with four rows in mmt_tran and waits until all
 * four reach mmt_tran_log. It then checks each row's status, report code and rs_id in the log
 * table. Finally it reads the body the gateway recorded for each row through ata.sent and checks
 * the JSON fields built from that row's columns. The try/finally blocks make sure the daemon is
 * stopped, the gateway is stopped and the four rows are deleted, even when an assertion fails.
 */
package biz.elberio.worker;

import static org.junit.Assert.assertEquals;

import biz.elberio.AgentRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stub.bgw.BgwGateway;

/**
 * The KakaoTalk job: mmt_tran rows collected, sent through the gateway stand-in, their reports written
 * back and the finished rows moved to mmt_tran_log; ATA runs in a JVM of its own (AgentRun).
 */
public class KakaoTalkJobTest {

	/**
	 * Has twelve placeholders, filled in column order by AgentRun.insert; every row shares the
	 * same callback number.
	 */
	private static final String INSERT = "INSERT INTO mmt_tran (msg_type, sender_key, template_code, title, callback, recipient_num, content,"
			+ " img_url, img_link, ad_flag, var_type, kko_btn_type, kko_btn_info) VALUES (?, ?, ?, ?, '0212345678', ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Has four placeholders, filled by the rows array in order.
	 */
	private static final String ROWS = " WHERE mt_pr IN (?, ?, ?, ?)";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parses what the gateway received for mtPr and returns its "ataTag" object.
	 */
	private static JsonObject tag(AgentRun ata, long mtPr) throws Exception {
		return JsonParser.parseString(ata.sent(mtPr)).getAsJsonObject().getAsJsonObject("ataTag");
	}

	@Test
	public void alimFriendAndBrandTalkEndInTheLogTableWithTheirReportsAndARejectedRowIsNotSent() throws Exception {
		AgentRun ata = new AgentRun(tmp.getRoot());
		BgwGateway gw = ata.gateway();
		ata.set("ata.cf", "logtransfer.interval", 1);
		// Every id starts at 0 so that the cleanup in finally binds four values even if an insert
		// throws before all of them are assigned.
		Long[] rows = { 0L, 0L, 0L, 0L };
		try {
			rows[0] = AgentRun.insert(INSERT, "1008", "kakao_job_key", "TPL_001", "Order", "01077770001", "Your order has shipped.", null, null, null, null, "1",
					"Track^DS|Order^WL^https://m.example.com/o/1^https://www.example.com/o/1");
			rows[1] = AgentRun.insert(INSERT, "1009", "kakao_job_key", null, null, "01077770002", "Spring sale", "https://img.example.com/sale.jpg",
					"https://www.example.com/sale", "Y", null, "2", "{\"button\":[{\"name\":\"Shop\",\"type\":\"WL\",\"url_mobile\":\"https://m.example.com\","
							+ "\"url_pc\":\"https://www.example.com\"},{\"name\":\"App\",\"type\":\"AL\",\"scheme_android\":\"app://a\",\"scheme_ios\":\"app://i\"}]}");
			rows[2] = AgentRun.insert(INSERT, "1010", "kakao_job_key", null, null, "01077770003", "Brand news", null, null, null, "V", "1",
					"WL^https://m.example.com/b^https://www.example.com/b");
			// This row has an empty sender_key and no button type or info; it is expected in the
			// log as 3/E924/null, and the gateway is expected never to receive it.
			rows[3] = AgentRun.insert(INSERT, "1008", "", "TPL_001", null, "01077770004", "No sender key", null, null, null, null, null, null);
			String moved;
			int exit;
			ata.start();
			// The agent is stopped in finally, so a timeout in waitFor does not leave the daemon
			// running; its exit code is kept for the assertion below.
			try {
				moved = AgentRun.waitFor("SELECT COUNT(*) FROM mmt_tran_log" + ROWS, "4", 60000, rows);
			} finally {
				exit = ata.stop();
			}
			assertEquals("ATA -stop ends the daemon", 0, exit);
			// The agent's output is the failure message, so a count other than 4 shows what the
			// agent logged.
			assertEquals(ata.output(), "4", moved);
			String[] expected = { "3/1000/R", "3/1000/R", "3/1000/R", "3/E924/null" };
			for (int i = 0; i < 4; i++) {
				// CONCAT_WS skips NULL arguments, so IFNULL turns a missing rs_id into the word
				// null. Without it, row 3 would read "3/E924" instead of "3/E924/null".
				String state = AgentRun.value("SELECT CONCAT_WS('/', msg_status, report_code, IFNULL(LEFT(rs_id, 1), 'null')) FROM mmt_tran_log WHERE mt_pr = ?", rows[i]);
				assertEquals("row " + i, expected[i], state);
			}

			// what the gateway got
			assertEquals("", ata.sent(rows[3]));
			JsonObject alim = tag(ata, rows[0]);
			assertEquals("TPL_001", alim.get("Template Code").getAsString());
			assertEquals("Order", alim.get("title").getAsString());
			// Row 0's caret/pipe string "Track^DS|Order^WL^mobile^pc" becomes two buttons: the
			// first with name and type only, the second with url_mobile and url_pc.
			assertEquals("[{\"name\":\"Track\",\"type\":\"DS\"},{\"name\":\"Order\",\"type\":\"WL\",\"url_mobile\":\"https://m.example.com/o/1\","
					+ "\"url_pc\":\"https://www.example.com/o/1\"}]", alim.getAsJsonObject("attachment").get("button").toString());
			JsonObject friend = tag(ata, rows[1]);
			assertEquals("{\"img_url\":\"https://img.example.com/sale.jpg\",\"img_link\":\"https://www.example.com/sale\"}",
					friend.getAsJsonObject("attachment").get("image").toString());
			// Row 1's JSON button info is passed through, so its second button keeps both app
			// schemes.
			assertEquals("app://i", friend.getAsJsonObject("attachment").getAsJsonArray("button").get(1).getAsJsonObject().get("scheme_ios").getAsString());
			assertEquals("Y", friend.get("ad_flag").getAsString());
			JsonObject brand = tag(ata, rows[2]);
			assertEquals("V", brand.get("content_type").getAsString());
			// Row 2's "WL^mobile^pc" has no name part, so its single button has no name field.
			assertEquals("[{\"type\":\"WL\",\"url_mobile\":\"https://m.example.com/b\",\"url_pc\":\"https://www.example.com/b\"}]",
					brand.getAsJsonObject("attachment").get("button").toString());
		} finally {
			gw.stop();
			AgentRun.update("DELETE FROM mmt_tran" + ROWS, rows);
			AgentRun.update("DELETE FROM mmt_tran_log" + ROWS, rows);
		}
	}
}
