package ib.pdu.emma;

import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * Base of every PDU. A frame is int32 type, int32 body length (the 8 header bytes not counted),
 * then the body: a list of IBField TLVs in any order; unknown tags are skipped on decode.
 * Requests are odd type codes, their responses the next even code.
 */
public abstract class IBPdu {

	/** Envelope: the body is the AES encryption (session key) of a whole inner frame. */
	public static final int ENCRYPTED_DATA = 0x01040001;

	public static final int PUBLIC_KEY_REQ = 0x01010001;
	public static final int PUBLIC_KEY_RES = 0x01010002;
	public static final int AUTH_CLIENT_REQ = 0x01010003;
	public static final int AUTH_CLIENT_RES = 0x01010004;
	public static final int RUN_INFO_REQ = 0x01010005;
	public static final int RUN_INFO_RES = 0x01010006;
	public static final int BLOCK_INFO_REQ = 0x01010007;
	public static final int BLOCK_INFO_RES = 0x01010008;
	public static final int PUBLIC_KEY_REG_REQ = 0x0101000B;
	public static final int PUBLIC_KEY_REG_RES = 0x0101000C;

	public static final int MT_SMS_REQ = 0x01020001;
	public static final int MT_SMS_RES = 0x01020002;
	public static final int MT_URL_REQ = 0x01020003;
	public static final int MT_URL_RES = 0x01020004;
	public static final int MT_MMS_REQ = 0x01020005;
	public static final int MT_MMS_RES = 0x01020006;
	public static final int MT_FILE_REQ = 0x01020007;
	public static final int MT_FILE_RES = 0x01020008;
	public static final int MT_REPORT_REQ = 0x01020009;
	public static final int MT_REPORT_RES = 0x0102000A;
	/** Session check (ping): header only, no body, both ways. */
	public static final int SES_CHK_REQ = 0x0102000F;
	public static final int SES_CHK_RES = 0x01020010;

	// auth field tags: 0x0181nnnn
	static final int TAG_PUBLIC_KEY = 0x01810001;
	static final int TAG_RANDOM_VALUE = 0x01810002;
	static final int TAG_SERVER_TIME = 0x01810003;
	static final int TAG_SYMMETRICAL_KEY = 0x01810004;
	static final int TAG_CLIENT_ID = 0x01810005;
	static final int TAG_CI_RV_ST = 0x01810006;
	static final int TAG_CRYPTO_METHOD = 0x01810007;
	static final int TAG_CRYPTO_KEY_SIZE = 0x01810008;
	static final int TAG_SESSION_TYPE = 0x01810009;
	static final int TAG_PDU_VERSION = 0x0181000A;
	static final int TAG_EMMA_VERSION = 0x0181000B;
	static final int TAG_SESSION_CHARSET = 0x0181000C;
	static final int TAG_RESULT_CODE = 0x0181000D;
	static final int TAG_LAST_BLOCK = 0x0181000E;
	static final int TAG_IP_ADDRESS = 0x0181000F;
	static final int TAG_MAC_ADDRESS = 0x01810010;
	static final int TAG_OS_INFO = 0x01810011;
	static final int TAG_DB_INFO = 0x01810012;
	static final int TAG_JRE_INFO = 0x01810013;
	static final int TAG_INSTALL_PATH = 0x01810014;
	static final int TAG_CNT_SESSION_MT = 0x01810015;
	static final int TAG_CNT_SESSION_REPORT = 0x01810016;
	static final int TAG_CNT_SESSION_SMS_MO = 0x01810017;
	static final int TAG_CNT_SESSION_MMS_MO = 0x01810018;
	static final int TAG_RS_ADDRESS = 0x01810019;
	static final int TAG_USE_SMS_MT = 0x0181001A;
	static final int TAG_USE_CALLBACK = 0x0181001B;
	static final int TAG_USE_MMS_MT = 0x0181001C;
	static final int TAG_USE_SMS_MO = 0x0181001D;
	static final int TAG_USE_MMS_MO = 0x0181001E;
	static final int TAG_CHANGE_BLOCK_INFO = 0x0181001F;
	static final int TAG_BLOCK_FILE_NAME = 0x01810020;
	static final int TAG_BLOCK_CONTENT = 0x01810021;
	static final int TAG_CLIENT_PWD = 0x01810022;

	// MT field tags: 0x0182nnnn (msg_class 0x0D and msg_type 0x2C are fixed by the callers)
	static final int TAG_CLIENT_MSG_KEY = 0x01820001;
	static final int TAG_SERVICE_TYPE = 0x01820002;
	static final int TAG_CALLBACK = 0x01820003;
	static final int TAG_CONTENT = 0x01820004;
	static final int TAG_SUBJECT = 0x01820005;
	static final int TAG_TTL = 0x01820006;
	static final int TAG_CHARSET = 0x01820007;
	static final int TAG_EMMA_TAG = 0x01820008;
	static final int TAG_BRIDGE_TAG = 0x01820009;
	static final int TAG_RECIPIENT = 0x0182000A;
	static final int TAG_RECIPIENT_NUM = 0x0182000B;
	static final int TAG_RECIPIENT_ORDER = 0x0182000C;
	static final int TAG_MSG_CLASS = 0x0182000D;
	static final int TAG_COUNTRY_CODE = 0x0182000E;
	static final int TAG_REPLACE_WORD = 0x0182000F;
	static final int TAG_PAYMENT_CODE = 0x01820010;
	static final int TAG_CRYPTO_YN = 0x01820011;
	static final int TAG_MT_RES_CODE = 0x01820012;
	static final int TAG_RS_ID = 0x01820013;
	static final int TAG_ATTACH_FILE_KEY = 0x01820014;
	static final int TAG_CARRIER = 0x01820015;
	static final int TAG_ATTACH_FILE_INFO = 0x01820016;
	static final int TAG_ATTACH_FILE_NAME = 0x01820017;
	static final int TAG_ATTACH_FILE_SIZE = 0x01820018;
	static final int TAG_ATTACH_FILE_CONTENT = 0x01820019;
	static final int TAG_REPORT_TYPE = 0x0182001A;
	static final int TAG_MT_REPORT_CODE_IB = 0x0182001B;
	static final int TAG_DATE_RSLT = 0x0182001C;
	static final int TAG_MT_RES_CNT = 0x0182001D;
	static final int TAG_FILE_KEY = 0x0182001E;
	static final int TAG_MSG_TYPE = 0x0182002C;

	/**
	 * Type code of the frame; setHeader may replace it after construction.
	 */
	protected int pduType;
	/**
	 * Comes from the header when decoding and is set by encodePacket when encoding.
	 */
	protected int pduSize;
	protected byte[] bodyBuf;
	/** Text fields are encoded and decoded with this; a PDU that sends a charset field sets it on decode. */
	protected Charset charset = IBField.DEFAULT_CHARSET;

	protected IBPdu(int pduType) {
		this.pduType = pduType;
	}

	/**
	 * Call with the header read off the wire, before setBodyBuf and decodePacket.
	 */
	public void setHeader(int pduType, int pduSize) {
		this.pduType = pduType;
		this.pduSize = pduSize;
	}

	/** Copies len bytes from off; the caller may reuse buf. */
	public void setBodyBuf(byte[] buf, int off, int len) {
		// If off + len runs past buf, Arrays.copyOfRange pads the copy with zero bytes.
		this.bodyBuf = Arrays.copyOfRange(buf, off, off + len);
	}

	/**
	 * Reads the fields of the body set by setBodyBuf, up to the header's size; bytes after it (e.g.
	 * cipher padding) are ignored.
	 */
	public void decodePacket() throws PduException {
		// pduSize comes from the peer. Checking it against the body keeps parse inside the copy. A
		// smaller size is allowed, and the rest is ignored.
		if (bodyBuf == null || pduSize < 0 || pduSize > bodyBuf.length) {
			throw new PduException("pdu " + Integer.toHexString(pduType) + ": body of " + (bodyBuf == null ? 0 : bodyBuf.length)
					+ " bytes does not hold size " + pduSize);
		}
		// Values stay raw bytes, so they can be read in whatever charset the loop below settles
		// on.
		List<IBField> fields = IBField.parse(bodyBuf, 0, pduSize, charset);
		for (IBField f : fields) {
			// The charset field is found before any field is decoded, so text before it still uses
			// the named charset. The name itself is read as UTF-8, and the last such field wins.
			if (f.getTag() == TAG_CHARSET) {
				charset = IBField.charsetOf(new String(f.getValue(), IBField.DEFAULT_CHARSET));
			}
		}
		// decodeField runs only once charset is final.
		for (IBField f : fields) {
			f.charset = charset;
			decodeField(f);
		}
	}

	/** The whole frame: 8-byte header, then the body built from the fields set. */
	public byte[] encodePacket() throws PduException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// encodeBody uses the current charset, which must be set before encoding.
		encodeBody(out);
		bodyBuf = out.toByteArray();
		pduSize = bodyBuf.length;
		// A 20-byte body gives a 28-byte frame whose second int is 20.
		return ByteBuffer.allocate(8 + pduSize).putInt(pduType).putInt(pduSize).put(bodyBuf).array();
	}

	/** Queue record of an MT request: one flag byte (1 = send in the envelope, 0 = plain), then the frame. */
	byte[] encodeRecord(int cryptoMethod) throws PduException {
		byte[] frame = encodePacket();
		byte[] record = new byte[frame.length + 1];
		// Any nonzero cryptoMethod marks the record for the envelope; the frame itself is written
		// plain.
		record[0] = (byte) (cryptoMethod != 0 ? 1 : 0);
		System.arraycopy(frame, 0, record, 1, frame.length);
		return record;
	}

	/** A text field of this PDU's charset; an unset (null) text gives an empty field. */
	IBField text(int tag, String s) {
		// Unlike IBField.putString, a null text still yields a field, an empty one.
		return new IBField(tag, s == null ? "" : s, charset);
	}

	/** The column's text, or null when the row has no such column. */
	static String optString(ResultSet rs, String column) throws SQLException {
		try {
			// findColumn throws for an unknown column, so a row without it gives null instead of
			// failing. An SQL null also gives null.
			rs.findColumn(column);
		} catch (SQLException e) {
			return null;
		}
		return rs.getString(column);
	}

	/**
	 * The field list only; encodePacket adds the 8-byte header.
	 */
	protected abstract void encodeBody(ByteArrayOutputStream out);

	/** Takes one decoded field; fields of other tags are ignored. */
	protected abstract void decodeField(IBField f) throws PduException;
}
