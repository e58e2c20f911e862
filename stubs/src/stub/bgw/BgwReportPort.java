/*
 * Stand-in for the remote BGW gateway, for tests and local runs only; not part of the agent.
 */
package stub.bgw;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import biz.elberio.vo.receiver.ReportResVo;

/**
 * Report port: 1005 (session key) -> 1006; then the gateway sends the bsid's waiting reports as
 * 1007, one at a time, each acknowledged by a 1008; 1013 / 1015 -> 1014 in between.
 */
class BgwReportPort {

	/** how long a 1007 waits for its 1008 */
	private static final long ACK_TIMEOUT_MS = 30000;

	/** one 1007 waiting to be sent */
	static class Report {
		final JsonObject body;
		final String rsId;
		final String clientMsgKey;
		final long due;

		Report(JsonObject body, String rsId, String clientMsgKey, long due) {
			this.body = body;
			this.rsId = rsId;
			this.clientMsgKey = clientMsgKey;
			this.due = due;
		}
	}

	private final BgwGateway gw;
	private final BgwConn c;
	private volatile boolean open = true;
	/** the 1007 sent and not yet acknowledged */
	private Report inFlight;

	BgwReportPort(BgwGateway gw, BgwConn c) {
		this.gw = gw;
		this.c = c;
	}

	void run() throws Exception {
		if (!c.next() || !BgwMsgPort.init(c, gw, "1005", "1006")) {
			return;
		}
		final LinkedBlockingDeque<Report> queue = gw.reportsOf(c.bsid);
		Thread writer = new Thread(new Runnable() {
			public void run() {
				sendReports(queue);
			}
		}, Thread.currentThread().getName() + "-send");
		writer.setDaemon(true);
		writer.start();
		try {
			while (c.next()) {
				if (!c.encrypted()) {
					if (!BgwMsgPort.pong(c)) {
						return;
					}
					continue;
				}
				ReportResVo ack = c.body(ReportResVo.class);
				synchronized (this) {
					if ("1008".equals(ack.getMsgType()) && inFlight != null && inFlight.rsId.equals(ack.getRsId())
							&& inFlight.clientMsgKey.equals(ack.getClientMsgKey())) {
						BgwGateway.log("report: ack " + ack.getRsId() + " " + ack.getClientMsgKey());
						inFlight = null;
						notifyAll();
					} else {
						BgwGateway.log("report: unexpected " + ack);
					}
				}
			}
		} finally {
			synchronized (this) {
				open = false;
				// a report the agent did not acknowledge goes to its next report connection
				if (inFlight != null) {
					queue.addFirst(inFlight);
					inFlight = null;
				}
				notifyAll();
			}
		}
	}

	private void sendReports(LinkedBlockingDeque<Report> queue) {
		try {
			while (open) {
				Report r = queue.poll(1, TimeUnit.SECONDS);
				if (r == null) {
					continue;
				}
				synchronized (this) {
					while (open && System.currentTimeMillis() < r.due) {
						wait(Math.max(1, r.due - System.currentTimeMillis()));
					}
					if (!open) {
						queue.addFirst(r);
						return;
					}
					inFlight = r;
					c.send(true, r.body);
					BgwGateway.log("report: sent " + r.rsId + " " + r.clientMsgKey + " to " + r.body.get("recipientNum").getAsString());
					long until = System.currentTimeMillis() + ACK_TIMEOUT_MS;
					while (open && inFlight == r && System.currentTimeMillis() < until) {
						wait(Math.max(1, until - System.currentTimeMillis()));
					}
					if (inFlight == r) {
						BgwGateway.log("report: no ack for " + r.rsId + " " + r.clientMsgKey);
						inFlight = null;
					}
				}
			}
		} catch (Exception e) {
			BgwGateway.log("report: send fail: " + e);
			c.close();
		}
	}
}
