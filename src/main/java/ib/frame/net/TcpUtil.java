package ib.frame.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TcpUtil {

	/** Reads exactly len bytes; an early end of stream throws EOFException. */
	public static byte[] readPacket(InputStream in, int len) throws IOException {
		byte[] buf = new byte[len];
		// The wrapper is never closed, so in stays open for the next packet.
		new DataInputStream(in).readFully(buf);
		return buf;
	}
}
