/*
 * Stand-in for the remote auth server and relay server (RS), for tests and local runs only; not part
 * of the agent.
 */
package stub.rs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.IBException;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPdu;

/**
 * One connection of either server. A frame is int32 type, int32 body length and the body; an
 * envelope (IBPdu.ENCRYPTED_DATA) holds a whole inner frame AES-encrypted with the session key. Each
 * frame is written in one piece.
 */
class RsConn {

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private IBSymmAESCipher enc;
	private IBSymmAESCipher dec;

	/** the challenge sent in the public key reply, signed back by the client */
	int randomValue;
	int serverTime;

	/** type (inner type for an envelope) and plain frame of the last frame read */
	int type;
	private byte[] frame;

	RsConn(Socket socket) throws IOException {
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
	}

	void setSK(byte[] sk) {
		enc = new IBSymmAESCipher();
		enc.init(true, sk);
		dec = new IBSymmAESCipher();
		dec.init(false, sk);
	}

	/**
	 * Reads the next frame; false when the peer closed the connection before it.
	 */
	boolean next() throws IOException, IBException {
		int first = in.read();
		if (first < 0) {
			return false;
		}
		byte[] head = new byte[8];
		head[0] = (byte) first;
		in.readFully(head, 1, 7);
		byte[] f = new byte[8 + ByteUtil.getInt(head, 4)];
		System.arraycopy(head, 0, f, 0, 8);
		in.readFully(f, 8, f.length - 8);
		if (ByteUtil.getInt(f, 0) == IBPdu.ENCRYPTED_DATA) {
			f = dec.doFinal(f, 8);
		}
		frame = f;
		type = ByteUtil.getInt(f, 0);
		return true;
	}

	/**
	 * Like next, but false also when nothing arrived within the socket's read timeout; the end of the
	 * stream throws EOFException.
	 */
	boolean poll() throws IOException, IBException {
		try {
			if (next()) {
				return true;
			}
		} catch (SocketTimeoutException e) {
			return false;
		}
		throw new EOFException("peer closed");
	}

	/** Decodes the last frame read into pdu. */
	<T extends IBPdu> T decode(T pdu) throws IBException {
		pdu.setHeader(type, ByteUtil.getInt(frame, 4));
		pdu.setBodyBuf(frame, 8, frame.length - 8);
		pdu.decodePacket();
		return pdu;
	}

	void send(IBPdu pdu, boolean sealed) throws IOException, IBException {
		send(pdu.encodePacket(), sealed);
	}

	/** A header-only frame of this type, in the envelope. */
	void sendEmpty(int pduType) throws IOException, IBException {
		send(ByteBuffer.allocate(8).putInt(pduType).putInt(0).array(), true);
	}

	private void send(byte[] f, boolean sealed) throws IOException, IBException {
		if (sealed) {
			byte[] ct = enc.doFinal(f, 0);
			f = ByteBuffer.allocate(8 + ct.length).putInt(IBPdu.ENCRYPTED_DATA).putInt(ct.length).put(ct).array();
		}
		out.write(f);
		out.flush();
	}

	void setReadTimeout(int ms) throws IOException {
		socket.setSoTimeout(ms);
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
