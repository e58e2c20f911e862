package ib.pdu.emma;

import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One TLV field of a PDU body. On the wire: int32 tag, int32 length, then length value bytes, all
 * big-endian. Numbers are 2 (short), 4 (int) or 8 (long) bytes, a boolean is one byte (1 = true);
 * text is in the PDU charset. A composite item (recipient, attach file) is one field whose value is
 * itself a list of fields.
 */
public class IBField {

	static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	private final int tag;
	private final byte[] value;
	/**
	 * Set after construction by parse and decodePacket, so text is read in the PDU's charset.
	 */
	Charset charset = DEFAULT_CHARSET;

	public IBField(int tag, int length, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	IBField(int tag, String s, Charset charset) {
		this(tag, 0, s.getBytes(charset));
		this.charset = charset;
	}

	int getTag() {
		return tag;
	}

	public byte[] getValue() {
		return value;
	}

	public short getShort() {
		// A value shorter than the type throws BufferUnderflowException; a longer one reads only
		// the leading bytes.
		return ByteBuffer.wrap(value).getShort();
	}

	int getInt() {
		return ByteBuffer.wrap(value).getInt();
	}

	long getLong() {
		return ByteBuffer.wrap(value).getLong();
	}

	boolean getBoolean() {
		// Any nonzero first byte is true; an empty value is false.
		return value.length > 0 && value[0] != 0;
	}

	/**
	 * @param trimNull true: the text ends at the first '\0' (the terminator callers add with addNull)
	 */
	public String getString(boolean trimNull) {
		String s = new String(value, charset);
		return trimNull ? stripNull(s) : s;
	}

	/** s up to its first '\0'. */
	static String stripNull(String s) {
		// A null s stays null.
		int end = s == null ? -1 : s.indexOf('\0');
		return end < 0 ? s : s.substring(0, end);
	}

	static Charset charsetOf(String name) {
		try {
			// Blank or unknown names fall back to UTF-8 instead of failing the decode. Both
			// exceptions Charset.forName throws for a bad name extend IllegalArgumentException.
			return (name == null || name.trim().length() == 0) ? DEFAULT_CHARSET : Charset.forName(name.trim());
		} catch (IllegalArgumentException e) {
			return DEFAULT_CHARSET;
		}
	}

	static void put(ByteArrayOutputStream out, int tag, byte[] value) {
		// 8-byte header then the value: an int field is 12 bytes in all, an empty text 8.
		out.write(ByteBuffer.allocate(8).putInt(tag).putInt(value.length).array(), 0, 8);
		out.write(value, 0, value.length);
	}

	static void putString(ByteArrayOutputStream out, int tag, String s, Charset charset) {
		// A null text writes no field at all, so the reader sees the field as absent rather than
		// empty.
		if (s != null) {
			put(out, tag, s.getBytes(charset));
		}
	}

	static void putBytes(ByteArrayOutputStream out, int tag, byte[] b) {
		if (b != null) {
			put(out, tag, b);
		}
	}

	static void putShort(ByteArrayOutputStream out, int tag, short v) {
		put(out, tag, ByteBuffer.allocate(2).putShort(v).array());
	}

	static void putInt(ByteArrayOutputStream out, int tag, int v) {
		put(out, tag, ByteBuffer.allocate(4).putInt(v).array());
	}

	static void putLong(ByteArrayOutputStream out, int tag, long v) {
		put(out, tag, ByteBuffer.allocate(8).putLong(v).array());
	}

	static void putBoolean(ByteArrayOutputStream out, int tag, boolean v) {
		put(out, tag, new byte[] { (byte) (v ? 1 : 0) });
	}

	/**
	 * Splits buf[off, off+len) into fields, each decoding text with charset. A field running past
	 * the end throws.
	 */
	static List<IBField> parse(byte[] buf, int off, int len, Charset charset) throws PduException {
		List<IBField> fields = new ArrayList<IBField>();
		// wrap limits reading to off + len, so parsing never leaves the slice.
		ByteBuffer bb = ByteBuffer.wrap(buf, off, len);
		while (bb.hasRemaining()) {
			// Fewer than 8 bytes left means a cut header, which is not a valid short field.
			if (bb.remaining() < 8) {
				throw new PduException("broken field header: " + bb.remaining() + " bytes left");
			}
			int tag = bb.getInt();
			int size = bb.getInt();
			// The peer's length is checked before allocating, so a corrupt value cannot ask for a
			// huge array or read past the slice.
			if (size < 0 || size > bb.remaining()) {
				throw new PduException("field " + Integer.toHexString(tag) + " length " + size + " exceeds the body");
			}
			byte[] value = new byte[size];
			bb.get(value);
			IBField f = new IBField(tag, size, value);
			f.charset = charset;
			fields.add(f);
		}
		return fields;
	}
}
