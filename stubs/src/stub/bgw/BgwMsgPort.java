/*
 * Stand-in for the remote BGW gateway, for tests and local runs only; not part of the agent.
 */
package stub.bgw;

import java.security.GeneralSecurityException;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import biz.elberio.vo.common.FaultReqVo;
import biz.elberio.vo.common.PingAndFaultResVo;
import biz.elberio.vo.receiver.ReportReqVo;
import biz.elberio.vo.sender.InitReqVo;
import biz.elberio.vo.sender.InitResVo;
import biz.elberio.vo.sender.MsgReqVo;
import biz.elberio.vo.sender.MsgResVo;
import biz.elberio.vo.sender.RecipientInfoForBGMS;

/**
 * Message port: 1001 (session key) -> 1002; then each 1003 -> 1004 with a result code and an rsId,
 * and 1013 (ping) or 1015 (fault) -> 1014. An accepted message gets one 1007 report per recipient
 * on the report port.
 */
class BgwMsgPort {

	/** result of a request without a recipient */
	static final String RES_NO_RECIPIENT = "2001";
	/** reports go out this long after the 1004, as from a real gateway */
	private static final long REPORT_DELAY_MS = 500;

	private final BgwGateway gw;
	private final BgwConn c;

	BgwMsgPort(BgwGateway gw, BgwConn c) {
		this.gw = gw;
		this.c = c;
	}

	void run() throws Exception {
		// a connection may close without a frame (the agent's port check)
		if (!c.next() || !init(c, gw, "1001", "1002")) {
			return;
		}
		while (c.next()) {
			if (!c.encrypted()) {
				if (!pong(c)) {
					return;
				}
				continue;
			}
			MsgReqVo req = c.body(MsgReqVo.class);
			if (!"1003".equals(req.getMsgType())) {
				BgwGateway.log("msg: expected 1003, got " + req.getMsgType());
				return;
			}
			List<RecipientInfoForBGMS> recipients = req.getRecipientInfos();
			boolean usable = recipients != null && !recipients.isEmpty() && req.getRecipient() != null && !req.getRecipient().isEmpty();
			MsgResVo res = new MsgResVo();
			res.setMsgType("1004");
			res.setResCode(usable ? BgwAuthPort.RES_OK : RES_NO_RECIPIENT);
			res.setRsId(gw.nextRsId());
			res.setClientMsgKey(req.getClientMsgKey());
			res.setBsid(req.getBsid());
			res.setAtaId(req.getAtaId());
			c.send(true, res);
			BgwGateway.log("msg: type " + req.getType() + " key " + req.getClientMsgKey() + " to " + req.getRecipient()
					+ " -> " + res.getResCode() + " " + res.getRsId());
			if (usable) {
				long due = System.currentTimeMillis() + REPORT_DELAY_MS;
				for (RecipientInfoForBGMS r : recipients) {
					gw.reportsOf(c.bsid).add(new BgwReportPort.Report(report(req, res.getRsId(), r), res.getRsId(), req.getClientMsgKey(), due));
				}
			}
		}
	}

	/**
	 * The 1007 for one recipient; ataTag carries only the request's "Db Index".
	 */
	private static JsonObject report(MsgReqVo req, String rsId, RecipientInfoForBGMS r) {
		int type = Integer.parseInt(req.getType());
		String reportType = type == 3001 || type == 3002 || type == 3004 ? "1005" : type >= 4001 && type <= 4005 ? "1006" : "1003";
		ReportReqVo vo = new ReportReqVo("1007", BgwAuthPort.RES_OK, rsId, req.getClientMsgKey(), Integer.toString(r.getRecipientOrder()),
				r.getRecipientNum(), "0", Long.toString(System.currentTimeMillis() / 1000), null, req.getBsid(), req.getAtaId(), "0",
				req.getAtaId(), reportType, Integer.toString(r.getBroadcastMtSeq()));
		JsonObject json = BgwConn.GSON.toJsonTree(vo).getAsJsonObject();
		JsonElement dbIndex = req.getAtaTag() == null ? null : req.getAtaTag().get("Db Index");
		if (dbIndex != null) {
			JsonObject tag = new JsonObject();
			tag.add("Db Index", dbIndex);
			json.add("ataTag", tag);
		}
		return json;
	}

	/**
	 * Reads the init request in the last frame (1001 or 1005), takes its session key and answers
	 * (1002 or 1006); false when the connection is to be closed.
	 */
	static boolean init(BgwConn c, BgwGateway gw, String reqType, String resType) throws Exception {
		InitReqVo req = c.body(InitReqVo.class);
		if (!reqType.equals(req.getMsgType())) {
			BgwGateway.log("expected " + reqType + ", got " + req.getMsgType());
			return false;
		}
		c.bsid = req.getBsid();
		c.ataId = req.getAtaId();
		try {
			c.setSK(gw.recoverSK(req.getSymKey()));
		} catch (GeneralSecurityException e) {
			BgwGateway.log(reqType + ": session key not recovered: " + e);
			return false;
		}
		c.send(true, new InitResVo(resType, req.getBsid(), req.getAtaId()));
		BgwGateway.log(reqType + ": bsid " + req.getBsid() + " ataId " + req.getAtaId());
		return true;
	}

	/**
	 * Answers the plain frame just read, a ping (1013) or a fault (1015), with a plain 1014; false
	 * for anything else.
	 */
	static boolean pong(BgwConn c) throws Exception {
		FaultReqVo req = c.body(FaultReqVo.class);
		if ("1015".equals(req.getMsgType())) {
			BgwGateway.log("fault: " + req.getFaultType() + "/" + req.getFaultValue() + "/" + req.getFaultSrc());
		} else if (!"1013".equals(req.getMsgType())) {
			BgwGateway.log("expected 1013 or 1015, got " + req.getMsgType());
			return false;
		}
		c.send(false, new PingAndFaultResVo("1014", req.getBsid(), req.getAtaId(), req.getCurTime()));
		return true;
	}
}
