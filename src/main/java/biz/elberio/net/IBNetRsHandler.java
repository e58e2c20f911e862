package biz.elberio.net;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.EmmaDelayQueueFactory;
import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A session with a relay server (RS): login with the session key, then frames that travel in the
 * encrypted envelope (IBPdu.ENCRYPTED_DATA) when the session's crypto method is not 0. Received
 * envelopes are always opened, whatever the crypto method.
 */
public abstract class IBNetRsHandler extends IBNetHandler
{
	protected byte[] sk = null;
	protected int cryptoMethod = 0;
	protected IBSymmAESCipher cipherAesEnc = null;
	protected IBSymmAESCipher cipherAesDec = null;
	/** Type of the last frame received (the inner type of an envelope). */
	protected int pduType = 0;
	protected IBDelayQueue<FaultDelayed> faultQue = EmmaDelayQueueFactory.getInstance();
	protected IBPduAuthClientReq pAuthClientReq = null;
	protected IBPduAuthClientRes pAuthClientRes = null;

	public IBNetRsHandler()
	{
	}

	public IBNetRsHandler(String hostIp, int hostPort) throws UnknownHostException, IOException
	{
		super(hostIp, hostPort);
	}

	/**
	 * Keys the session ciphers; ciphers a subclass already made are kept, otherwise a 32-byte key
	 * gets the AES-256 pair.
	 */
	public void setCryptoInfo(byte[] sk, int cryptoMethod)
	{
		this.sk = sk;
		this.cryptoMethod = cryptoMethod;
		// Only a 32-byte key gets AES-256; any other length, e.g. 16 bytes, gets IBSymmAESCipher.
		if(cipherAesEnc == null)
			cipherAesEnc = sk.length == 32 ? new IBSymmAES256Cipher() : new IBSymmAESCipher();
		if(cipherAesDec == null)
			cipherAesDec = sk.length == 32 ? new IBSymmAES256Cipher() : new IBSymmAESCipher();
		// init runs on every call, so calling again with a new key rekeys the existing ciphers.
		cipherAesEnc.init(true, sk);
		cipherAesDec.init(false, sk);
	}

	public void setPAuthClientReq(IBPduAuthClientReq pAuthClientReq)
	{
		this.pAuthClientReq = pAuthClientReq;
	}

	public IBPduAuthClientRes getPAuthClientRes()
	{
		return pAuthClientRes;
	}

	public int getPduType()
	{
		return pduType;
	}

	/**
	 * Sends the login request plain: the server learns the session key from it.
	 */
	public boolean sendAuth() throws NetException, SysException
	{
		if(pAuthClientReq == null)
			throw new SysException("[EMMA] PDU(AUTH_CLIENT_REQ) is not set.");
		// This is never sent in the envelope, even when ciphers are already set.
		writeFrame(pAuthClientReq.encodePacket());
		return true;
	}

	/**
	 * Reads the login reply, plain or in the envelope; the caller checks its code.
	 */
	public boolean receiveAuth() throws NetException, SysException
	{
		byte[] frame = receiveFrame(false);
		// pduType is the inner type, so an enveloped login reply is accepted too.
		if(pduType != IBPdu.AUTH_CLIENT_RES)
			throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(pduType));
		pAuthClientRes = new IBPduAuthClientRes();
		decode(pAuthClientRes, frame);
		return true;
	}

	/**
	 * Writes a plain frame, in the envelope when encrypt is set.
	 */
	protected void sendFrame(byte[] frame, boolean encrypt) throws NetException, SysException
	{
		if(frame == null)
			throw new SysException("send() send buffer is not initiated.");
		if(encrypt)
		{
			if(cipherAesEnc == null)
				throw new SysException("session key is not set.");
			// The whole plain frame, header included, is encrypted. The envelope adds its own
			// 8-byte header carrying the ciphertext length.
			byte[] enc = cipherAesEnc.doFinal(frame, 0);
			frame = ByteBuffer.allocate(8 + enc.length).putInt(IBPdu.ENCRYPTED_DATA).putInt(enc.length).put(enc).array();
		}
		writeFrame(frame);
	}

	/**
	 * Reads one frame and opens it when it is an envelope; sets pduType to the inner type. Null
	 * when idleAsNull is set and nothing arrived before the read timeout.
	 */
	protected byte[] receiveFrame(boolean idleAsNull) throws NetException, SysException
	{
		byte[] frame = null;
		try
		{
			frame = readFrame(idleAsNull);
		}
		catch(IOException e)
		{
			throw new NetException("receive fail.", e);
		}
		if(frame == null)
			return null;
		// The envelope is opened by its type alone, even when cryptoMethod is 0.
		if(ByteUtil.getInt(frame, 0) == IBPdu.ENCRYPTED_DATA)
		{
			if(cipherAesDec == null)
				throw new SysException("session key is not set.");
			// Decrypting from offset 8 skips the envelope header. The result is a full inner frame
			// with its own header.
			frame = cipherAesDec.doFinal(frame, 8);
			// A frame under 8 bytes has no inner header to read the type and length from.
			if(frame.length < 8)
				throw new PduException("broken encrypted pdu: " + frame.length + " bytes");
		}
		pduType = ByteUtil.getInt(frame, 0);
		logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), ByteUtil.getInt(frame, 4));
		return frame;
	}

	/**
	 * Decodes a received frame into pdu.
	 */
	protected static void decode(IBPdu pdu, byte[] frame) throws PduException
	{
		// The header fields are taken from the frame, and the body is everything after byte 8.
		pdu.setHeader(ByteUtil.getInt(frame, 0), ByteUtil.getInt(frame, 4));
		pdu.setBodyBuf(frame, 8, frame.length - 8);
		pdu.decodePacket();
	}

	/**
	 * A header-only session check request.
	 */
	protected static byte[] sesChkReq()
	{
		return ByteBuffer.allocate(8).putInt(IBPdu.SES_CHK_REQ).putInt(0).array();
	}
}
