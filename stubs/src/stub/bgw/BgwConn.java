/*
 * Stand-in for the remote BGW gateway, for tests and local runs only; not part of the agent.
 */
package stub.bgw;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import org.bouncycastle.util.encoders.Base64;

import com.google.gson.Gson;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.SysException;

/**
 * One gateway connection. A frame is a 42-byte header ("1111" encrypted / "0000" plain, bsid in 30
 * bytes, ataId in 2 bytes, body length in 6 digits) and a JSON body, AES-encrypted with the session
 * key when the marker is "1111". Each frame is written in one piece.
 */
class BgwConn {

	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Gson GSON = new Gson();

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private IBSymmAESCipher enc;
	private IBSymmAESCipher dec;

	/** the peer's ids, written into the header of each frame sent */
	String bsid = "";
	String ataId = "";

	/** marker and body of the last frame read */
	String encYn;
	private byte[] body;

	BgwConn(Socket socket) throws IOException {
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
	boolean next() throws IOException {
		int first = in.read();
		if (first < 0) {
			return false;
		}
		byte[] header = new byte[42];
		header[0] = (byte) first;
		in.readFully(header, 1, 41);
		encYn = new String(header, 0, 4, UTF8);
		body = new byte[Integer.parseInt(new String(header, 36, 6, UTF8).trim())];
		in.readFully(body);
		return true;
	}

	boolean encrypted() {
		return "1111".equals(encYn);
	}

	/**
	 * The last frame's body as type; an encrypted body is decrypted first.
	 */
	<T> T body(Class<T> type) throws SysException {
		byte[] plain = encrypted() ? dec.doFinal(body, 0) : body;
		return GSON.fromJson(new String(plain, UTF8).trim(), type);
	}

	/**
	 * Decrypts one field of a 1011 request: Base64(AES(SK, utf8(value))).
	 */
	String field(String value) throws SysException {
		return new String(dec.doFinal(Base64.decode(value), 0), UTF8);
	}

	synchronized void send(boolean encrypt, Object vo) throws IOException, SysException {
		byte[] data = GSON.toJson(vo).getBytes(UTF8);
		if (encrypt) {
			data = enc.doFinal(data, 0);
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream(42 + data.length);
		frame.write((encrypt ? "1111" : "0000").getBytes(UTF8));
		frame.write(String.format("%-30.30s%-2.2s%06d", bsid == null ? "" : bsid, ataId == null ? "" : ataId, data.length).getBytes(UTF8));
		frame.write(data);
		out.write(frame.toByteArray());
		out.flush();
	}

	int port() {
		return socket.getPort();
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
