/*
 * Stand-in for the remote auth server and relay server (RS), for tests and local runs only; not part
 * of the agent.
 */
package stub.rs;

import java.io.IOException;

import ib.frame.exception.IBException;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduMtSmsRes;
import ib.pdu.emma.IBPduRecipientInfo;

/**
 * A relay server connection: PUBLIC_KEY_REQ -> PUBLIC_KEY_RES, AUTH_CLIENT_REQ -> AUTH_CLIENT_RES,
 * then by session type: "MTR" pushes the waiting reports and reads each ack, any other type ("MTS")
 * answers MT requests with 1000 and queues one report per recipient. Replies go in the envelope;
 * session checks are answered in both.
 */
class RelaySession {

	/** read timeout of a report session, so reports are pushed while it is idle */
	private static final int REPORT_POLL_MS = 200;

	private final RsServer server;
	private final RsConn c;

	RelaySession(RsServer server, RsConn c) {
		this.server = server;
		this.c = c;
	}

	void run() throws Exception {
		if (!c.next() || c.type != IBPdu.PUBLIC_KEY_REQ) {
			return;
		}
		c.send(server.publicKeyRes(c), false);
		if (!c.next() || c.type != IBPdu.AUTH_CLIENT_REQ) {
			return;
		}
		IBPduAuthClientReq req = c.decode(new IBPduAuthClientReq(null));
		server.takeSK(c, req.getSymmetricalKey());
		IBPduAuthClientRes res = new IBPduAuthClientRes();
		res.setAuthResCode(server.checkRegistered(c, req.getClientId(), req.getCI_RV_ST()));
		RsServer.log("login " + req.getSessionType() + " of " + req.getClientId() + ": " + res.getAuthResCode());
		c.send(res, true);
		if (res.getAuthResCode() != RsServer.OK) {
			return;
		}
		if ("MTR".equals(req.getSessionType())) {
			pushReports();
		} else {
			answerRequests();
		}
	}

	private void answerRequests() throws Exception {
		while (c.next()) {
			switch (c.type) {
				case IBPdu.MT_SMS_REQ:
				case IBPdu.MT_URL_REQ:
					IBPduMtSmsReq sms = c.decode(new IBPduMtSmsReq());
					IBPduMtSmsRes smsRes = new IBPduMtSmsRes();
					smsRes.setHeader(c.type + 1, 0);
					smsRes.setClientMsgKey(sms.getClientMsgKey().getString(false));
					smsRes.setMtResCode(RsServer.OK);
					smsRes.setRsId(server.nextRsId());
					c.send(smsRes, true);
					queueReports(sms.getClientMsgKey(), sms.getEmmaTag(), sms.getRecipientInfoList(), c.type == IBPdu.MT_URL_REQ ? 1002 : 1001,
							smsRes.getRsId());
					break;
				case IBPdu.MT_MMS_REQ:
					IBPduMtMmsReq mms = c.decode(new IBPduMtMmsReq());
					IBPduMtMmsRes mmsRes = new IBPduMtMmsRes();
					mmsRes.setClientMsgKey(mms.getClientMsgKey().getString(false));
					mmsRes.setMtResCode(RsServer.OK);
					mmsRes.setRsId(server.nextRsId());
					c.send(mmsRes, true);
					queueReports(mms.getClientMsgKey(), mms.getEmmaTag(), mms.getRecipientInfoList(), reportType(mms.getMsgType().getShort()),
							mmsRes.getRsId());
					break;
				case IBPdu.SES_CHK_REQ:
					c.sendEmpty(IBPdu.SES_CHK_RES);
					break;
				default:
					RsServer.log("rs: unexpected pdu " + Integer.toHexString(c.type));
					return;
			}
		}
	}

	/** The report type of an MMS message type: hybrid 1005, RCS 1006, any other 1003. */
	private static int reportType(int msgType) {
		if (msgType == 3001 || msgType == 3002 || msgType == 3004) {
			return 1005;
		}
		return msgType >= 4001 && msgType <= 4005 ? 1006 : 1003;
	}

	private void queueReports(IBField clientMsgKey, IBField emmaTag, Iterable<IBPduRecipientInfo> recipients, int reportType, String rsId) {
		for (IBPduRecipientInfo to : recipients) {
			IBPduMtReportReq report = new IBPduMtReportReq();
			report.setReportType(reportType);
			report.setMtReportCodeIB(server.conf.getProperty("report.code"));
			report.setRsId(rsId);
			report.setClientMsgKey(clientMsgKey);
			report.setRecipientOrder(to.getRecipientOrder());
			report.setRecipientNum(to.getRecipientNum());
			report.setDateRslt(System.currentTimeMillis() / 1000);
			report.setEmmaTag(emmaTag);
			report.setMtResCnt(1);
			server.reports.add(report);
		}
	}

	/**
	 * Pushes each waiting report and reads frames until its ack; a report not acked when the
	 * session ends goes back to the head of the queue for the next report session.
	 */
	private void pushReports() throws Exception {
		c.setReadTimeout(REPORT_POLL_MS);
		while (true) {
			IBPduMtReportReq report = server.reports.poll();
			if (report == null) {
				if (c.poll()) {
					answerIdle();
				}
				continue;
			}
			try {
				c.send(report, true);
				boolean acked = false;
				while (!acked) {
					if (c.poll()) {
						acked = c.type == IBPdu.MT_REPORT_RES;
						answerIdle();
					}
				}
			} catch (IOException e) {
				server.reports.addFirst(report);
				throw e;
			}
		}
	}

	/** Answers a session check read while idle; anything else is dropped. */
	private void answerIdle() throws IOException, IBException {
		if (c.type == IBPdu.SES_CHK_REQ) {
			c.sendEmpty(IBPdu.SES_CHK_RES);
		}
	}
}
