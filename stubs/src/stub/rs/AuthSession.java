/*
 * Stand-in for the remote auth server and relay server (RS), for tests and local runs only; not part
 * of the agent.
 */
package stub.rs;

import java.io.File;
import java.util.ArrayList;

import ib.frame.crypto.KeyUtil;
import ib.frame.file.FileUtil;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduBlockInfoRes;
import ib.pdu.emma.IBPduPublicKeyRegReq;
import ib.pdu.emma.IBPduPublicKeyRegRes;
import ib.pdu.emma.IBPduRunInfoReq;
import ib.pdu.emma.IBPduRunInfoRes;

/**
 * An auth server connection: PUBLIC_KEY_REQ -> PUBLIC_KEY_RES (plain), then RUN_INFO_REQ,
 * PUBLIC_KEY_REG_REQ or BLOCK_INFO_REQ, each answered in the envelope keyed with the session key
 * the request carries.
 */
class AuthSession {

	private final RsServer server;
	private final RsConn c;

	AuthSession(RsServer server, RsConn c) {
		this.server = server;
		this.c = c;
	}

	void run() throws Exception {
		while (c.next()) {
			switch (c.type) {
				case IBPdu.PUBLIC_KEY_REQ:
					c.send(server.publicKeyRes(c), false);
					break;
				case IBPdu.RUN_INFO_REQ:
					runInfo(c.decode(new IBPduRunInfoReq(null)));
					break;
				case IBPdu.PUBLIC_KEY_REG_REQ:
					register(c.decode(new IBPduPublicKeyRegReq(null)));
					break;
				case IBPdu.BLOCK_INFO_REQ:
					IBPduBlockInfoRes block = new IBPduBlockInfoRes();
					block.setAuthResCode(RsServer.OK);
					c.send(block, true);
					break;
				default:
					RsServer.log("auth: unexpected pdu " + Integer.toHexString(c.type));
					return;
			}
		}
	}

	/** Grants SMS MT, callback URL, MMS MT and report sessions on this process's RS. */
	private void runInfo(IBPduRunInfoReq req) throws Exception {
		server.takeSK(c, req.getSymmetricalKey());
		IBPduRunInfoRes res = new IBPduRunInfoRes();
		res.setAuthResCode(server.checkRegistered(c, req.getClientId(), req.getCI_RV_ST()));
		if (res.getAuthResCode() == RsServer.OK) {
			res.setCntSessionMt((short) server.getInt("session.mt"));
			res.setCntSessionReport((short) server.getInt("session.report"));
			ArrayList<String> rs = new ArrayList<String>();
			rs.add(server.conf.getProperty("advertise.ip") + ":" + server.getRsPort());
			res.setRsAddressList(rs);
			res.setUseSmsMt(true);
			res.setUseCallback(true);
			res.setUseMmsMt(true);
			res.setCryptoMethod((short) server.getInt("crypto.method"));
			res.setCryptoKeySize((short) server.getInt("crypto.keysize"));
			File ban = new File(server.conf.getProperty("ban.file"));
			if (ban.isFile()) {
				res.setChangeBlockInfo(true);
				res.setBlockFileName(ban.getName());
				res.setBlockContent(FileUtil.fileToBytes(ban.getPath()));
			}
		}
		RsServer.log("run info of " + req.getClientId() + ": " + res.getAuthResCode());
		c.send(res, true);
	}

	/** Stores the client public key when the id, password and signature (made with that key) match. */
	private void register(IBPduPublicKeyRegReq req) throws Exception {
		server.takeSK(c, req.getSymmetricalKey());
		IBPduPublicKeyRegRes res = new IBPduPublicKeyRegRes();
		if (!server.conf.getProperty("client.id").equals(req.getClientId())) {
			res.setAuthResCode(RsServer.NO_ID);
		} else if (!server.conf.getProperty("client.password").equals(req.getClientPwd())) {
			res.setAuthResCode(RsServer.PASSWORD_NOT_MATCH);
		} else {
			res.setAuthResCode(server.checkSignature(c, req.getClientId(), req.getCI_RV_ST(), req.getPublicKey()));
		}
		if (res.getAuthResCode() == RsServer.OK) {
			KeyUtil.saveBuf(server.registeredKey(req.getClientId()).getPath(), req.getPublicKey());
		}
		RsServer.log("key registration of " + req.getClientId() + ": " + res.getAuthResCode());
		c.send(res, true);
	}
}
