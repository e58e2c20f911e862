/*
 * Static helpers for big-endian ints and shorts and for hex text of bytes.
 */
package ib.frame.util;

public class ByteUtil {

	/** Big-endian 4-byte int at off. */
	public static int getInt(byte[] b, int off) {
		// Masking with 0xff stops sign extension: bytes 00 00 01 FF give 511.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static byte[] shortToByte(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	public static String byteToHex(byte[] b) {
		if (b == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(b.length * 3);
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02X ", b[i] & 0xff));
		}
		// trim drops the trailing space, so {1, -1} gives "01 FF".
		return sb.toString().trim();
	}

	public static String intToHex(int v) {
		return String.format("0x%08X", v);
	}
}
