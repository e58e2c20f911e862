/*
 * Runs the agent's gateway handlers against a BgwGateway started on free loopback ports for each
 * test. authenticate does the key exchange and the signed auth on the auth port, leaving the
 * session key in sk. The auth reply's gateway info gives the message and report ports. There a
 * send handler and a receive handler each connect, set sk and do their init exchange before any
 * message. Messages are queue records built by mmtRecord, and reports come back on the report
 * session and are acknowledged there. Piecemeal sits between handler and gateway so that the
 * gateway's bytes arrive in small pieces.
 */
package biz.elberio.net.bgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.elberio.constant.BgmsConst;
import biz.elberio.vo.auth.AuthReq;
import biz.elberio.vo.auth.AuthRes;
import biz.elberio.vo.auth.GwInfo;
import biz.elberio.vo.auth.PublicKeyRes;

import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtReportRes;
import ib.pdu.emma.IBPduRecipientInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.bgw.BgwGateway;

/**
 * The agent's gateway handlers against the gateway stand-in (stubs/src/stub/bgw).
 */
public class BgmsNetHandlersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BgwGateway gw;
	/**
	 * Private key of a key pair made for each test. It signs in authenticate and is also given to
	 * the auth handler.
	 */
	private byte[] clientKey;
	/**
	 * Session key from the last authenticate, used by both session handlers' setCryptoInfo.
	 */
	private byte[] sk;

	@Before
	public void startGateway() throws Exception {
		Properties p = new Properties();
		// Port 0 for all four listeners lets the system pick free ports. Tests read them back from
		// gw or from the auth reply.
		for (String port : new String[] { "auth.port", "msg.port", "report.port", "upload.port" }) {
			p.setProperty(port, "0");
		}
		// key.dir is the temp folder root and upload.dir a new folder under it, so each test
		// starts with empty folders.
		p.setProperty("key.dir", tmp.getRoot().getPath());
		p.setProperty("upload.dir", tmp.newFolder().getPath());
		gw = new BgwGateway(p);
		gw.start();
		IBKeyPairGenerator client = new IBKeyPairGenerator();
		client.generateKeyPair();
		clientKey = client.getPrivate();
		// The agent ids are static; they are set to the same values authenticate passes to the
		// handler.
		BgmsConst.BS_ID = "ataclient";
		BgmsConst.ATA_ID = "A1";
	}

	@After
	public void stopGateway() {
		gw.stop();
	}

	@Test
	public void messageIsAnsweredAndReportedPerRecipient() throws Exception {
		AuthRes auth = authenticate(true);
		assertEquals("1000", auth.getResCode());
		GwInfo gwInfo = auth.getGwInfo().get(0);

		// The report session uses the IP and report port from the auth reply. sendInit and then
		// receiveInit must succeed before any report can be read.
		BgmsNetRecvHandler recv = new BgmsNetRecvHandler(gwInfo.getGwIp(), Integer.parseInt(gwInfo.getGwReportPort()));
		recv.connect(2000);
		recv.setCryptoInfo(sk, 1000);
		recv.sendInit();
		assertTrue(recv.receiveInit());
		BgmsNetSendHandler send = new BgmsNetSendHandler(gwInfo.getGwIp(), Integer.parseInt(gwInfo.getGwMsgPort()));
		send.connect(2000);
		send.setCryptoInfo(sk, 1000);
		send.sendInit();
		assertTrue(send.receiveInit());

		// Two recipients, so the gateway answers once and later sends two reports, with orders 5
		// and 6.
		assertTrue(send.send(mmtRecord("20240101000001", "01011112222", "01033334444")));
		assertTrue(send.receive());
		IBPduMtMmsRes res = send.getPMtMmsRes();
		assertEquals(1000, res.getMtResCode());
		assertEquals("20240101000001", res.getClientMsgKey());
		// The RS id from this reply must come back in each report.
		String rsId = res.getRsId();
		// no recipient number: refused, and never reported
		send.send(mmtRecord("20240101000002", ""));
		send.receive();
		assertEquals(2001, send.getPMtMmsRes().getMtResCode());
		// A ping on the message session still succeeds after the refused message.
		assertTrue(send.ping());

		// Reports are expected in recipient order, one per accepted recipient, each acknowledged
		// before the next is read.
		for (int order = 5; order <= 6; order++) {
			assertTrue(recv.receive());
			IBPduMtReportReq report = recv.getPMtReportReq();
			assertEquals(1003, report.getReportType());
			assertEquals("1000", report.getMtReportCodeIB());
			assertEquals(rsId, report.getRsId());
			assertEquals("20240101000001", report.getClientMsgKey().getString(true));
			assertEquals(order, report.getRecipientOrder());
			assertEquals(order == 5 ? "01011112222" : "01033334444", report.getRecipientNum().getString(true));
			// Only the Db Index entry of the tag built by mmtRecord comes back; its Sender Key is
			// not in the report.
			assertEquals("{\"Db Index\":\"0\"}", report.getEmmaTag().getString(true));
			IBPduMtReportRes ack = new IBPduMtReportRes();
			ack.setMtResCode(1000);
			ack.setRsId(report.getRsId());
			ack.setClientMsgKey(StringUtil.addNull(report.getClientMsgKey().getString(true)));
			assertTrue(recv.send(ack.encodePacket()));
		}
		// With both reports acknowledged and none for the refused message, receive returns false.
		assertFalse(recv.receive());
		send.close();
		recv.close();
	}

	@Test
	public void badSignatureGetsAuthFail() throws Exception {
		// A signature over the wrong time gives the auth result 1002 instead of 1000.
		assertEquals("1002", authenticate(false).getResCode());
	}

	@Test
	public void repliesThatArriveInPiecesAreReadWhole() throws Exception {
		// Every connection here, auth included, goes through its own Piecemeal, so each gateway
		// reply reaches the handler a few bytes at a time.
		AuthRes auth = authenticate(true, new Piecemeal(gw.getAuthPort()).port());
		assertEquals("1000", auth.getResCode());
		GwInfo gwInfo = auth.getGwInfo().get(0);
		BgmsNetRecvHandler recv = new BgmsNetRecvHandler("127.0.0.1", new Piecemeal(Integer.parseInt(gwInfo.getGwReportPort())).port());
		recv.connect(2000);
		recv.setCryptoInfo(sk, 1000);
		recv.sendInit();
		assertTrue(recv.receiveInit());
		BgmsNetSendHandler send = new BgmsNetSendHandler("127.0.0.1", new Piecemeal(Integer.parseInt(gwInfo.getGwMsgPort())).port());
		send.connect(2000);
		send.setCryptoInfo(sk, 1000);
		send.sendInit();
		assertTrue(send.receiveInit());
		assertTrue(send.send(mmtRecord("20240101000003", "01011112222")));
		assertTrue(send.receive());
		assertEquals(1000, send.getPMtMmsRes().getMtResCode());
		assertTrue(send.ping());
		assertTrue(recv.receive());
		assertEquals("20240101000003", recv.getPMtReportReq().getClientMsgKey().getString(true));
		send.close();
		recv.close();
	}

	/** Forwards connections to a gateway port; what the gateway sends comes on a few bytes at a time. */
	private static class Piecemeal extends Thread {
		/**
		 * Bound to port 0 when the object is created, which is why the constructor declares
		 * Exception.
		 */
		private final ServerSocket server = new ServerSocket(0);
		private final int target;

		Piecemeal(int target) throws Exception {
			this.target = target;
			// As a daemon, the thread does not keep the JVM alive after the tests. The constructor
			// starts it, so the thread is accepting by the time port() is read.
			setDaemon(true);
			start();
		}

		int port() {
			return server.getLocalPort();
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Each accepted client gets its own new connection to the target and two pump
					// threads, one per direction. The loop then waits for the next client.
					Socket client = server.accept();
					Socket gateway = new Socket("127.0.0.1", target);
					// TCP_NODELAY turns off Nagle's algorithm on the client socket, so each small
					// write is sent without waiting to be joined with later ones.
					client.setTcpNoDelay(true);
					pump(client.getInputStream(), gateway.getOutputStream(), 4096);
					// Toward the handler, only 5 bytes at most are read and written at a time.
					pump(gateway.getInputStream(), client.getOutputStream(), 5);
				}
			} catch (Exception e) {
				// the test has ended
			}
		}

		private static void pump(final InputStream in, final OutputStream out, final int piece) {
			Thread t = new Thread() {
				@Override
				public void run() {
					byte[] buf = new byte[piece];
					try {
						// read may return fewer than piece bytes. Each chunk is flushed alone,
						// with a 2 ms pause between chunks.
						for (int n; (n = in.read(buf)) != -1;) {
							out.write(buf, 0, n);
							out.flush();
							Thread.sleep(2);
						}
						// At end of stream, the other side's output is closed too, passing the
						// close along.
						out.close();
					} catch (Exception e) {
						// either side closed
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * The gateway handshake as AtaController.requestAuthForBgms runs it; a bad signature signs
	 * another server time.
	 */
	private AuthRes authenticate(boolean goodSignature) throws Exception {
		return authenticate(goodSignature, gw.getAuthPort());
	}

	private AuthRes authenticate(boolean goodSignature, int port) throws Exception {
		BgmsNetAuthHandler handler = new BgmsNetAuthHandler("127.0.0.1", port);
		// The client private key signs in the envelope below and is also given to the handler.
		handler.setPriKeyByteArr(clientKey);
		handler.setBsid("ataclient");
		handler.setAtaId("A1");
		handler.connect();
		handler.requestPublicKeyForBgms();
		PublicKeyRes keyRes = handler.receivePublicKeyForBgms();
		// A good signature covers the server time from the key reply; a bad one covers a fixed
		// other time, which the gateway turns down.
		String time = goodSignature ? keyRes.getServerTime() : "19700101000000";
		IBCipherWrapper wrapper = new IBCipherWrapper();
		// The gateway's public key arrives as Base64 text and is decoded before init.
		wrapper.init(clientKey, Base64.decode(keyRes.getPublicKey().getBytes()), 0);
		// The signed text is the client id, the random value and the chosen time joined by
		// underscores.
		wrapper.makeDigitalEnv(("ataclient_" + keyRes.getRandomValue() + "_" + time).getBytes());
		// The session key made with the envelope is kept for the session handlers and also given
		// to this handler for the auth request.
		sk = wrapper.getSK();
		// The encrypted session key is also stored in the static BgmsConst.encSK.
		BgmsConst.encSK = wrapper.getEncSK();
		handler.setSK(sk);
		AuthReq req = new AuthReq();
		req.setMsgType("1011");
		req.setBsid("ataclient");
		req.setAtaId("A1");
		req.setCiRvSt(new String(Base64.encode(wrapper.getSignedCI_RV_ST()), BgmsConst.CHARSET));
		// symKey is the Base64 of the encrypted session key, a vertical bar, then the key size
		// from the key reply.
		req.setSymKey(new String(Base64.encode(wrapper.getEncSK()), BgmsConst.CHARSET) + "|" + keyRes.getKeySize());
		handler.sendAuth(req);
		AuthRes res = handler.receiveAuthForBgms();
		// The auth connection is closed here; the message and report sessions open their own.
		handler.close();
		return res;
	}

	/** A KakaoTalk (1008) MT queue record as the MMT collector makes it; recipient orders from 5 on. */
	private static byte[] mmtRecord(String key, String... recipients) throws Exception {
		IBPduMtMmsReq req = new IBPduMtMmsReq();
		req.setClientMsgKey(key);
		req.setContent("hello");
		req.setCallback("0212345678");
		req.setMsgType(new IBField(0x0182002C, 0x02, ByteUtil.shortToByte((short) 1008)));
		req.setMsgClass(new IBField(0x0182000D, 0x02, ByteUtil.shortToByte((short) 1)));
		// One recipient info per number. An empty string still adds a recipient, with an empty
		// number.
		for (int i = 0; i < recipients.length; i++) {
			IBPduRecipientInfo info = new IBPduRecipientInfo("UTF-8");
			info.setRecipientNum(recipients[i]);
			// Orders start at 5: the first number gets 5, the second 6.
			info.setRecipientOrder(5 + i);
			req.addRecipient(info);
		}
		req.setEmmaTag("{\"Db Index\":\"0\",\"Sender Key\":\"SK1\"}", "UTF-8");
		return req.encodePacket(1000);
	}
}
