/*
 * Stand-in for the remote BGW gateway, for tests and local runs only; not part of the agent.
 */
package stub.bgw;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64;

import biz.elberio.vo.auth.AuthReq;
import biz.elberio.vo.auth.AuthRes;
import biz.elberio.vo.auth.GwInfo;
import biz.elberio.vo.auth.PublicKeyReq;
import biz.elberio.vo.auth.PublicKeyRes;

/**
 * Auth port, one attempt per connection: 1009 (client public key) -> 1010 (gateway public key,
 * random value, server time), 1011 (session key, signed bsid_random_time) -> 1012 (result code and
 * the message and report ports).
 */
class BgwAuthPort {

	static final String RES_OK = "1000";
	/** the agent's "auth fail": bad signature */
	static final String RES_AUTH_FAIL = "1002";

	private static final SecureRandom RANDOM = new SecureRandom();

	private final BgwGateway gw;
	private final BgwConn c;

	BgwAuthPort(BgwGateway gw, BgwConn c) {
		this.gw = gw;
		this.c = c;
	}

	void run() throws Exception {
		if (!c.next()) {
			return;
		}
		PublicKeyReq keyReq = c.body(PublicKeyReq.class);
		if (!"1009".equals(keyReq.getMsgType())) {
			BgwGateway.log("auth: expected 1009, got " + keyReq.getMsgType());
			return;
		}
		c.bsid = keyReq.getBsid();
		c.ataId = keyReq.getAtaId();

		PublicKeyRes keyRes = new PublicKeyRes();
		keyRes.setMsgType("1010");
		keyRes.setPublicKey(new String(Base64.encode(gw.publicKey), BgwConn.UTF8));
		keyRes.setRandomValue(Integer.toString(100000000 + RANDOM.nextInt(900000000)));
		keyRes.setServerTime(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		keyRes.setKeySize("16");
		keyRes.setBsid(keyReq.getBsid());
		keyRes.setAtaId(keyReq.getAtaId());
		c.send(false, keyRes);

		if (!c.next()) {
			return;
		}
		AuthReq authReq = c.body(AuthReq.class);
		if (!"1011".equals(authReq.getMsgType())) {
			BgwGateway.log("auth: expected 1011, got " + authReq.getMsgType());
			return;
		}
		try {
			c.setSK(gw.recoverSK(authReq.getSymKey()));
		} catch (GeneralSecurityException e) {
			// no session key, no readable answer: close, the agent tries again
			BgwGateway.log("auth: session key not recovered: " + e);
			return;
		}
		String bsid = c.field(authReq.getBsid());
		String plain = bsid + "_" + keyRes.getRandomValue() + "_" + keyRes.getServerTime();
		boolean signed = verify(keyReq.getPublicKey(), c.field(authReq.getCiRvSt()), plain);

		AuthRes authRes = new AuthRes();
		authRes.setMsgType("1012");
		authRes.setResCode(signed ? RES_OK : RES_AUTH_FAIL);
		authRes.setCryptoMethod("1000");
		authRes.setBsid(bsid);
		authRes.setAtaId(c.field(authReq.getAtaId()));
		authRes.setGwInfo(Collections.singletonList(new GwInfo(gw.advertiseIp, Integer.toString(gw.msgServer.getLocalPort()),
				Integer.toString(gw.reportServer.getLocalPort()))));
		c.send(true, authRes);
		BgwGateway.log("auth: bsid " + bsid + " ataId " + authRes.getAtaId() + ": " + authRes.getResCode() + (signed ? "" : " (bad signature)"));
	}

	/**
	 * The agent signs by RSA PKCS#1 encryption with its private key (IBCipherWrapper); decrypting
	 * with its public key must give the plain text back.
	 */
	private static boolean verify(String clientPublicKey, String signature, String plain) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(clientPublicKey)));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			return Arrays.equals(plain.getBytes(BgwConn.UTF8), rsa.doFinal(Base64.decode(signature)));
		} catch (Exception e) {
			return false;
		}
	}
}
