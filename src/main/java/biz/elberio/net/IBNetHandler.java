package biz.elberio.net;

import biz.elberio.constant.BgmsConst;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduPublicKeyRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP connection to a server, with the public key exchange every server starts with. Frames are
 * an 8-byte header (type, body length) and the body; the gateway (BGMS) subclasses frame their
 * JSON with makeSendBuf instead.
 */
public abstract class IBNetHandler
{
	/** Connect and read timeout of connect(), in ms. */
	private static final int DEFAULT_TIMEOUT = 30000;

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected String hostIp;
	protected int hostPort;
	protected Socket socket = null;
	protected DataInputStream dis = null;
	protected DataOutputStream dos = null;

	public IBNetHandler()
	{
	}

	/**
	 * Only stores the address; connect opens the socket.
	 */
	public IBNetHandler(String hostIp, int hostPort)
	{
		this.hostIp = hostIp;
		this.hostPort = hostPort;
	}

	public boolean connect() throws NetException
	{
		return connect(DEFAULT_TIMEOUT);
	}

	/**
	 * Opens a new socket, closing any previous one. The timeout bounds the connect and every later
	 * read: a reply that does not come in time fails the read.
	 */
	public boolean connect(int timeout) throws NetException
	{
		// Any earlier connection is dropped first, so a reconnect never leaves the old socket
		// open.
		close();
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(hostIp, hostPort), timeout);
			// Reads use the same timeout. A read waiting longer throws SocketTimeoutException,
			// which is an InterruptedIOException that readFrame can treat as idle.
			socket.setSoTimeout(timeout);
			// Each frame is flushed whole, so Nagle's delay would only slow the small request and
			// reply frames.
			socket.setTcpNoDelay(true);
			dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}
		catch(IOException e)
		{
			// This leaves the handler not connected, so later reads and writes throw "socket is
			// not initiated".
			close();
			throw new NetException("connect fail: " + hostIp + ":" + hostPort, e);
		}
		logger.debug("connected to {}:{}", hostIp, hostPort);
		return true;
	}

	/**
	 * Closes the socket; safe to call at any time, also when not connected.
	 */
	public void close()
	{
		if(socket != null)
		{
			try
			{
				socket.close();
			}
			catch(IOException e)
			{
				logger.debug("socket close fail: {}", e.getMessage());
			}
		}
		// The streams are cleared even when close fails, so writeFrame and readFrame then report
		// not connected.
		socket = null;
		dis = null;
		dos = null;
	}

	/**
	 * Sends the public key request, a header without body.
	 */
	public boolean requestPublicKey() throws NetException, SysException
	{
		// The 8-byte header holds the type, then a body length of 0.
		writeFrame(ByteBuffer.allocate(8).putInt(IBPdu.PUBLIC_KEY_REQ).putInt(0).array());
		return true;
	}

	/**
	 * Reads the plain public key reply; any other type throws PduException.
	 */
	public IBPduPublicKeyRes receivePublicKey() throws NetException, SysException
	{
		byte[] frame = null;
		try
		{
			frame = readFrame(false);
		}
		catch(IOException e)
		{
			throw new NetException("public_key_res receive fail.", e);
		}
		// The frame holds the type at offset 0 and the body length at 4; the body starts at 8.
		int pduType = ByteUtil.getInt(frame, 0);
		if(pduType != IBPdu.PUBLIC_KEY_RES)
			throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(pduType));

		IBPduPublicKeyRes pPublicKeyRes = new IBPduPublicKeyRes();
		pPublicKeyRes.setHeader(pduType, ByteUtil.getInt(frame, 4));
		pPublicKeyRes.setBodyBuf(frame, 8, frame.length - 8);
		pPublicKeyRes.decodePacket();
		return pPublicKeyRes;
	}

	/**
	 * Writes one whole frame and flushes.
	 */
	protected void writeFrame(byte[] frame) throws NetException
	{
		if(dos == null)
			throw new NetException("socket is not initiated.");
		try
		{
			dos.write(frame, 0, frame.length);
			dos.flush();
		}
		catch(IOException e)
		{
			throw new NetException("send fail.", e);
		}
		if(logger.isTraceEnabled())
			logger.trace("send buffer[{}]: {}", frame.length, ByteUtil.byteToHex(frame));
	}

	/**
	 * Reads one frame, header and body. With idleAsNull a read timeout before the first byte gives
	 * null; the end of the stream throws EOFException.
	 */
	protected byte[] readFrame(boolean idleAsNull) throws IOException, NetException, PduException
	{
		if(dis == null)
			throw new NetException("socket is not initiated.");
		byte[] head = new byte[8];
		try
		{
			// The first byte is read alone, so a timeout here means an idle line and not a cut
			// frame. A timeout in the other 7 header bytes or in the body always throws.
			dis.readFully(head, 0, 1);
		}
		catch(InterruptedIOException e)
		{
			if(idleAsNull)
				return null;
			throw e;
		}
		dis.readFully(head, 1, 7);
		int pduSize = ByteUtil.getInt(head, 4);
		// A negative length is rejected before any body is read.
		if(pduSize < 0)
			throw new PduException("invalid pdu size: " + pduSize);
		byte[] body = TcpUtil.readPacket(dis, pduSize);
		// copyOf keeps the 8 header bytes and extends the array to 8 + pduSize. For example,
		// pduSize 20 gives a 28-byte frame.
		byte[] frame = Arrays.copyOf(head, 8 + pduSize);
		System.arraycopy(body, 0, frame, 8, pduSize);
		if(logger.isTraceEnabled())
			logger.trace("recv buffer[{}]: {}", frame.length, ByteUtil.byteToHex(frame));
		return frame;
	}

	/**
	 * Reads until buf is full, however the bytes are split over reads; false when the stream ends
	 * first.
	 */
	protected boolean readFull(byte[] buf) throws IOException
	{
		int off = 0;
		while(off < buf.length)
		{
			// read may return fewer bytes than asked, so this keeps reading until buf is full.
			int n = dis.read(buf, off, buf.length - off);
			if(n == -1)
				return false;
			off += n;
		}
		return true;
	}

	/**
	 * Frames a gateway (BGMS) body: the 4-character encryption flag ("1111" encrypted, "0000"
	 * plain), the BS id in 30 and the agent id in 2 bytes (space padded), the body length as 6
	 * decimal digits, then the body.
	 */
	protected byte[] makeSendBuf(String encYn, byte[] body)
	{
		byte[] buf = new byte[BgmsConst.HEADER_LEN + body.length];
		// The header is filled with spaces first, so short or null fields come out space padded.
		Arrays.fill(buf, 0, BgmsConst.HEADER_LEN, (byte) ' ');
		int off = put(buf, 0, encYn, BgmsConst.ENC_YN_LEN);
		off = put(buf, off, BgmsConst.BS_ID, BgmsConst.BS_ID_LEN);
		off = put(buf, off, BgmsConst.ATA_ID, BgmsConst.ATA_ID_LEN);
		// The length counts encoded bytes, not characters. For example, a 1234-byte body gives
		// "001234".
		off = put(buf, off, String.format("%06d", body.length), BgmsConst.SIZE_LEN);
		System.arraycopy(body, 0, buf, off, body.length);
		return buf;
	}

	private static int put(byte[] buf, int off, String s, int len)
	{
		// A null value leaves the field as spaces, and a longer value is cut at len bytes. The
		// offset always advances by len, so every field keeps its fixed position.
		if(s != null)
		{
			byte[] b = s.getBytes(BgmsConst.CHARSET);
			System.arraycopy(b, 0, buf, off, Math.min(b.length, len));
		}
		return off + len;
	}

	public abstract boolean send(byte[] buf) throws NetException, SysException;

	public abstract boolean receive() throws NetException, SysException;
}
