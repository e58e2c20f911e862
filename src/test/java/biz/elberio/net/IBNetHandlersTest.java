/*
 * Drives the send, receive and auth handlers over a real loopback socket, with the test itself
 * acting as the far end. Each test connects a handler to the ServerSocket opened in listen and
 * accepts the connection as peer. It then talks to the handler through readOpened, which takes one
 * frame and opens it when it is wrapped as ENCRYPTED_DATA, and through writeSealed or write, which
 * frame the replies. Both sides use SK, so whatever the handler encrypts the test can decrypt, and
 * the other way round. Setting firstPiece makes write split a frame, which checks that the handler
 * still reads the frame whole.
 */
package biz.elberio.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.elberio.constant.BgmsConst;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.AttachFileKey;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtReportRes;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.IBPduRecipientInfo;
import ib.pdu.emma.IBPduRunInfoReq;
import ib.pdu.emma.IBPduRunInfoRes;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The RS-path handlers against a server socket played by the test, which frames and encrypts as a
 * relay or authentication server does.
 */
public class IBNetHandlersTest {

	/**
	 * Sixteen-byte AES key. It is given to each handler through setCryptoInfo or setSK, and
	 * readOpened and writeSealed use it too, so both ends agree.
	 */
	private static final byte[] SK = "0123456789abcdef".getBytes();

	/**
	 * Bound to port 0 in listen, so each test gets a free loopback port for its handler to connect
	 * to.
	 */
	private ServerSocket server;
	/**
	 * Server side of the handler's connection. It stays null in a test that never accepts, such as
	 * the gateway frame check, which is why closeAll checks it first.
	 */
	private Socket peer;
	/** Outer type of the frame readOpened read last. */
	private int outerType;
	/** When set, write sends this many bytes of a frame at once and the rest a moment later. */
	private int firstPiece;

	@Before
	public void listen() throws Exception {
		// Port 0 lets the system pick a free port. JUnit runs this before every test, so each test
		// gets a fresh listener.
		server = new ServerSocket(0);
	}

	@After
	public void closeAll() throws Exception {
		if (peer != null) {
			peer.close();
		}
		server.close();
	}

	@Test
	public void queuedMmsRequestIsSentInEnvelopeAndItsReplyRead() throws Exception {
		String content = "안녕하세요 #{name}";
		IBPduMtMmsReq req = new IBPduMtMmsReq();
		req.setClientMsgKey("20240101000001");
		req.setContent(content);
		req.setCallback("0212345678");
		// The message type field carries the short 1008, which the decode below checks back.
		req.setMsgType(new IBField(0x0182002C, 0x02, ByteUtil.shortToByte((short) 1008)));
		// 0x01820000 | 0x0D gives the tag 0x0182000D, the same tag mmtRecord in
		// BgmsNetHandlersTest uses for the message class.
		req.setMsgClass(new IBField(0x01820000 | 0x0D, 0x02, ByteUtil.shortToByte((short) 1)));
		req.setCryptoYn(true);
		for (int order = 1; order <= 2; order++) {
			IBPduRecipientInfo info = new IBPduRecipientInfo("EUC-KR");
			info.setRecipientNum("0101234567" + order);
			info.setRecipientOrder(order);
			info.setCountryCode("82");
			info.addReplaceWords("홍길동" + order);
			// A null replace word is kept as a slot; the decode below reads it back as an empty
			// string.
			info.addReplaceWords(null);
			req.addRecipient(info);
		}
		req.setEmmaTag("{\"Db Index\":\"1\"}", "EUC-KR");
		// encodePacket(1000) gives the queue record, which the handler's send later takes as it
		// is.
		byte[] record = req.encodePacket(1000);

		// decoded from the queue record as MTSender and BgmsNetSendHandler do
		IBPduMtMmsReq got = new IBPduMtMmsReq();
		// The header ints are read from offsets 1 and 5 and the body from offset 9 on, so the
		// record carries one byte before its frame.
		got.setHeader(ByteUtil.getInt(record, 1), ByteUtil.getInt(record, 5));
		got.setBodyBuf(record, 9, record.length - 9);
		got.decodePacket();
		assertEquals(1008, got.getMsgType().getShort());
		assertEquals(content, new String(got.getContent().getValue(), "EUC-KR"));
		assertEquals("20240101000001", got.getClientMsgKey().getString(true));
		// The subject was never set yet reads as an empty string, whereas the unset payment code
		// and bridge tag come back null.
		assertEquals("", got.getSubject().getString(true));
		assertNull(got.getPaymentCode());
		assertNull(got.getBridgeTag());
		assertEquals("{\"Db Index\":\"1\"}", got.getEmmaTag().getString(true));
		IBPduRecipientInfo second = got.getRecipientInfoList().get(1);
		assertEquals("01012345672", second.getRecipientNum().getString(true));
		assertEquals(2, second.getRecipientOrder());
		assertEquals("82", new String(second.getCountryCode().getValue(), "EUC-KR"));
		assertEquals(Arrays.asList("홍길동2", ""), second.getReplaceWords());

		// connect completes before accept is called because the system queues the incoming
		// connection on the listening socket; accept then hands it out as peer.
		IBNetSendHandler handler = new IBNetSendHandler("127.0.0.1", server.getLocalPort());
		handler.connect(5000);
		peer = server.accept();
		// Encryption is set after connecting. The key must be SK, or readOpened could not open the
		// envelope.
		handler.setCryptoInfo(SK, 1000);
		assertTrue(handler.send(record));
		// send drops the record's leading byte: what arrives inside the envelope is the record
		// from offset 1 on, and the outer type shows that it was encrypted.
		assertArrayEquals(Arrays.copyOfRange(record, 1, record.length), readOpened());
		assertEquals(IBPdu.ENCRYPTED_DATA, outerType);

		IBPduMtMmsRes res = new IBPduMtMmsRes();
		// The key goes out with a trailing null byte; getClientMsgKey below returns it without
		// one.
		res.setClientMsgKey(StringUtil.addNull("20240101000001"));
		res.setMtResCode(1006);
		res.setRsId("RS0001");
		// The attach file key also ends in a null, which the value read back drops.
		res.getAttachFileKeyList().add(new AttachFileKey("1_a?b?@c.jpg\0", 3));
		writeSealed(res.encodePacket());
		assertTrue(handler.receive());
		assertEquals(16908294, handler.getPduType());
		IBPduMtMmsRes read = handler.getPMtMmsRes();
		assertEquals(1006, read.getMtResCode());
		assertEquals("RS0001", read.getRsId());
		assertEquals("20240101000001", read.getClientMsgKey());
		assertEquals("1_a?b?@c.jpg", read.getAttachFileKeyList().get(0).getAttachFileKey());
		assertEquals(3, read.getAttachFileKeyList().get(0).getCarrier());
		handler.close();
	}

	@Test
	public void reportIsQueuedAsItsFrameAndAcknowledged() throws Exception {
		IBPduMtReportReq report = new IBPduMtReportReq();
		report.setReportType(1003);
		report.setMtReportCodeIB("1000");
		report.setRsId("RS0001");
		report.setClientMsgKey("20240101000001");
		report.setRecipientOrder(2);
		report.setRecipientNum("01012345672");
		report.setCarrier(5);
		report.setDateRslt(1704078000L);
		report.setEmmaTag("{\"Db Index\":\"1\"}");
		report.setMtResCnt(1);

		IBNetRecvHandler handler = new IBNetRecvHandler("127.0.0.1", server.getLocalPort());
		handler.connect(5000);
		peer = server.accept();
		handler.setCryptoInfo(SK, 1000);
		// The report arrives sealed, so receive has to decrypt it before getPMtReportReq has a
		// value.
		writeSealed(report.encodePacket());
		assertTrue(handler.receive());

		// MTRPTReceiver queues getSendBuf(); MTDistributor decodes the record from offset 8
		byte[] queued = handler.getPMtReportReq().getSendBuf();
		IBPduMtReportReq got = new IBPduMtReportReq();
		got.clear();
		// Unlike the MMS record, this buffer has no leading byte: the type is at offset 0, the
		// length at 4 and the body from 8 on.
		got.setHeader(ByteUtil.getInt(queued, 0), ByteUtil.getInt(queued, 4));
		got.setBodyBuf(queued, 8, queued.length - 8);
		got.decodePacket();
		assertEquals(1003, got.getReportType());
		assertEquals("1000", got.getMtReportCodeIB());
		assertEquals("RS0001", got.getRsId());
		assertEquals("20240101000001", got.getClientMsgKey().getString(true));
		assertEquals(2, got.getRecipientOrder());
		assertEquals("01012345672", got.getRecipientNum().getString(true));
		assertEquals(5, got.getCarrier());
		// Set as 1704078000, the result date reads back as 1704078000000, a thousand times the
		// value set.
		assertEquals(1704078000000L, got.getDateRslt());
		assertEquals("{\"Db Index\":\"1\"}", got.getEmmaTag().getString(true));
		assertEquals(1, got.getMtResCnt());
		assertNull(got.getBridgeTag());

		IBPduMtReportRes ack = new IBPduMtReportRes();
		ack.setMtResCode(1000);
		ack.setRsId(got.getRsId());
		ack.setClientMsgKey(StringUtil.addNull(got.getClientMsgKey().getString(true)));
		// The acknowledgement goes back through the same handler. readOpened returns the full
		// inner frame with its header whether or not it was enveloped.
		assertTrue(handler.send(ack.encodePacket()));
		byte[] frame = readOpened();
		IBPduMtReportRes gotAck = new IBPduMtReportRes();
		gotAck.setHeader(ByteUtil.getInt(frame, 0), ByteUtil.getInt(frame, 4));
		gotAck.setBodyBuf(frame, 8, frame.length - 8);
		gotAck.decodePacket();
		assertEquals(IBPdu.MT_REPORT_RES, ByteUtil.getInt(frame, 0));
		assertEquals("20240101000001", gotAck.getClientMsgKey().getString(true));
		assertEquals(1000, gotAck.getMtResCode());
		handler.close();
	}

	@Test
	public void reportSessionReceiveIsFalseWhenNothingArrives() throws Exception {
		IBNetRecvHandler handler = new IBNetRecvHandler("127.0.0.1", server.getLocalPort());
		handler.connect(200);
		peer = server.accept();
		// Nothing is ever written to this connection, so the test expects receive to give up and
		// return false rather than wait on.
		assertFalse(handler.receive());
		handler.close();
	}

	@Test
	public void runInfoReplyIsReadAsAtaControllerReadsIt() throws Exception {
		IBNetAuthHandler handler = new IBNetAuthHandler("127.0.0.1", server.getLocalPort());
		handler.connect();
		peer = server.accept();
		// From here on, every write, including the sealed one below, sends 3 bytes first and the
		// rest 100 ms later. Even the 8-byte header arrives split, so the handler must wait for
		// the whole frame.
		firstPiece = 3;
		handler.requestPublicKey();
		// The public key request goes out unencrypted, so readOpened returns it with its own
		// header and the type is read at offset 0.
		assertEquals(IBPdu.PUBLIC_KEY_REQ, ByteUtil.getInt(readOpened(), 0));
		IBPduPublicKeyRes keyRes = new IBPduPublicKeyRes();
		keyRes.setPublicKey(new byte[] { 1, 2, 3 });
		keyRes.setRandomValue(12345);
		keyRes.setServerTime(1690000000);
		// The key reply is written plain; the handler only gets its key at setSK below.
		write(keyRes.encodePacket());
		IBPduPublicKeyRes gotKey = handler.receivePublicKey();
		assertArrayEquals(new byte[] { 1, 2, 3 }, gotKey.getPublicKey().getValue());
		assertEquals(12345, gotKey.getRandomValue());
		assertEquals(1690000000, gotKey.getServerTime());

		// With SK set, sendAuth encrypts the run info request and receiveAuth expects an envelope,
		// so the reply goes through writeSealed.
		handler.setSK(SK);
		IBPduRunInfoReq req = new IBPduRunInfoReq(SK);
		req.setSymmetricalKey(new byte[] { 9, 8 });
		req.setClientId("bs01");
		req.setPduVersion(StringUtil.addNull("1.48"));
		handler.sendAuth(req);
		byte[] frame = readOpened();
		// The decoding copy is given no key; only the fields of the opened frame are checked.
		IBPduRunInfoReq gotReq = new IBPduRunInfoReq(null);
		gotReq.setHeader(ByteUtil.getInt(frame, 0), ByteUtil.getInt(frame, 4));
		gotReq.setBodyBuf(frame, 8, frame.length - 8);
		gotReq.decodePacket();
		assertArrayEquals(new byte[] { 9, 8 }, gotReq.getSymmetricalKey());
		assertEquals("bs01", gotReq.getClientId());

		IBPduRunInfoRes res = new IBPduRunInfoRes();
		res.setAuthResCode(1000);
		res.setCntSessionMt((short) 2);
		res.setCntSessionReport((short) 1);
		res.setRsAddressList(new ArrayList<String>(Arrays.asList("127.0.0.1:7001", "127.0.0.1:7002")));
		res.setUseSmsMt(true);
		res.setUseMmsMt(true);
		res.setCryptoMethod((short) 1000);
		res.setCryptoKeySize((short) 16);
		writeSealed(res.encodePacket());
		IBPduRunInfoRes got = handler.receiveAuth();
		assertEquals(1000, got.getAuthResCode());
		assertEquals(2, got.getCntSessionMt());
		assertEquals(1, got.getCntSessionReport());
		// The SMS MO session count is never set and reads as 0; the flags not set below read as
		// false.
		assertEquals(0, got.getCntSessionSmsMo());
		assertEquals(Arrays.asList("127.0.0.1:7001", "127.0.0.1:7002"), got.getRsAddressList());
		assertTrue(got.getUseSmsMt() && got.getUseMmsMt());
		assertFalse(got.getUseCallback() || got.getUseSmsMo() || got.getUseMmsMo());
		assertEquals(1000, got.getCryptoMethod());
		assertEquals(16, got.getCryptoKeySize());
		assertFalse(got.getChangeBlockInfo());
		handler.close();
	}

	@Test
	public void gatewayFrameCarriesFlagAndBodyLengthWhereReadersTakeThem() throws Exception {
		// BS_ID and ATA_ID are static, so the values set here stay for later tests in the same JVM
		// unless those tests set their own.
		BgmsConst.BS_ID = "testbs01";
		BgmsConst.ATA_ID = "01";
		byte[] buf = new IBNetRecvHandler().makeSendBuf("1111", "{\"a\":1}".getBytes("UTF-8"));
		// The expected text holds the 1111 code, then BS_ID padded with spaces, then digits that
		// end in 7, the body's length in bytes, right before the body.
		assertEquals("1111testbs01                      01000007{\"a\":1}", new String(buf, "UTF-8"));
	}

	/** One frame from the handler, opened when it came in the envelope. */
	private byte[] readOpened() throws Exception {
		// The head is two ints, type then body length. readFully blocks until each part is
		// complete, so split writes still give one frame.
		DataInputStream in = new DataInputStream(peer.getInputStream());
		byte[] head = new byte[8];
		in.readFully(head);
		byte[] body = new byte[ByteUtil.getInt(head, 4)];
		in.readFully(body);
		// Saved so that a test can check whether the frame came enveloped.
		outerType = ByteUtil.getInt(head, 0);
		// A plain frame is returned with its head put back, so callers always find the type at
		// offset 0 and the length at 4.
		if (outerType != IBPdu.ENCRYPTED_DATA) {
			return ByteBuffer.allocate(8 + body.length).put(head).put(body).array();
		}
		// An enveloped body is decrypted with SK; the result is the inner frame with its own
		// header.
		IBSymmAESCipher dec = new IBSymmAESCipher();
		dec.init(false, SK);
		return dec.doFinal(body, 0);
	}

	private void writeSealed(byte[] frame) throws Exception {
		IBSymmAESCipher enc = new IBSymmAESCipher();
		enc.init(true, SK);
		// The whole inner frame, header included, is encrypted. The outer header then gives
		// ENCRYPTED_DATA and the ciphertext length, not the inner length.
		byte[] sealed = enc.doFinal(frame, 0);
		write(ByteBuffer.allocate(8 + sealed.length).putInt(IBPdu.ENCRYPTED_DATA).putInt(sealed.length).put(sealed).array());
	}

	private void write(byte[] frame) throws Exception {
		final OutputStream out = peer.getOutputStream();
		// With firstPiece set, only that many bytes go now, and a second thread writes the rest
		// after 100 ms. firstPiece must not exceed the frame length, or the first write fails.
		if (firstPiece > 0) {
			out.write(frame, 0, firstPiece);
			out.flush();
			final byte[] rest = Arrays.copyOfRange(frame, firstPiece, frame.length);
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(100);
						out.write(rest);
						out.flush();
					} catch (Exception e) {
						// the test has ended
					}
				}
			}.start();
			// Returns without waiting for the thread, so the test moves on to the handler's read
			// while the rest of the frame is still pending.
			return;
		}
		out.write(frame);
		out.flush();
	}
}
