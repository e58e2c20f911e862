package ib.pdu.emma;

import ib.frame.collection.IBRefObject;
import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * MT MMS request (MT_MMS_REQ): KakaoTalk, hybrid and RCS messages. Text fields are encoded when the
 * packet is, in the charset last given to setEmmaTag or makePacket.
 */
public class IBPduMtMmsReq extends IBPduMtReq {

	private String subject = null;
	private IBField msgType = null;
	private IBField msgClass = null;
	private String paymentCode = null;
	private boolean cryptoYn = false;

	public IBPduMtMmsReq() {
		super(MT_MMS_REQ);
	}

	/**
	 * Fields from the tran row: mt_pr, msg_type (required, a number), subject when the row has it;
	 * callback and content are the ones set on ref; message class 1. dbEncYn is not used (the
	 * callers never pass true).
	 */
	public void makePacket(ResultSet rs, IBRefObject ref, boolean dbEncYn, int ttl, String charset) throws SQLException, PduException {
		// Every text field is encoded in this charset when the packet is built. A later setEmmaTag
		// call replaces it.
		this.charset = IBField.charsetOf(charset);
		this.clientMsgKey = rs.getString("mt_pr");
		this.callback = ref.getCallback();
		this.content = ref.getContent();
		this.subject = optString(rs, "subject");
		String type = rs.getString("msg_type");
		try {
			// msg_type must parse as a short after trimming: " 3 " becomes the short 3. A null,
			// non-numeric or out-of-range value such as "40000" raises PduException.
			this.msgType = new IBField(TAG_MSG_TYPE, 2, ByteUtil.shortToByte(Short.parseShort(type.trim())));
		} catch (RuntimeException e) {
			throw new PduException("invalid msg_type: " + type);
		}
		// Packets built from a row always get message class 1.
		this.msgClass = new IBField(TAG_MSG_CLASS, 2, ByteUtil.shortToByte((short) 1));
		this.ttl = ttl;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public void setMsgType(IBField msgType) {
		this.msgType = msgType;
	}

	public void setMsgClass(IBField msgClass) {
		this.msgClass = msgClass;
	}

	public void setPaymentCode(String paymentCode) {
		this.paymentCode = paymentCode;
	}

	public void setCryptoYn(boolean cryptoYn) {
		this.cryptoYn = cryptoYn;
	}

	/**
	 * @param emmaTag null sends no tag
	 * @param charset the charset of all text fields; null or empty gives UTF-8
	 */
	public void setEmmaTag(String emmaTag, String charset) {
		this.emmaTag = emmaTag;
		this.charset = IBField.charsetOf(charset);
	}

	public IBField getMsgType() {
		return msgType;
	}

	/** Never null; empty when unset (as are content, callback and subject). */
	public IBField getContent() {
		return text(TAG_CONTENT, content);
	}

	public IBField getCallback() {
		return text(TAG_CALLBACK, callback);
	}

	public IBField getSubject() {
		return text(TAG_SUBJECT, subject);
	}

	/** Null when unset. */
	public IBField getPaymentCode() {
		return paymentCode == null ? null : text(TAG_PAYMENT_CODE, paymentCode);
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		// The common fields go first, charset field at their head, then the MMS ones.
		super.encodeBody(out);
		IBField.putString(out, TAG_SUBJECT, subject, charset);
		if (msgType != null) {
			// msgType and msgClass are stored as whole fields, so their bytes are sent again
			// unchanged.
			IBField.put(out, TAG_MSG_TYPE, msgType.getValue());
		}
		if (msgClass != null) {
			IBField.put(out, TAG_MSG_CLASS, msgClass.getValue());
		}
		IBField.putString(out, TAG_PAYMENT_CODE, paymentCode, charset);
		// Always sent; false when never set.
		IBField.putBoolean(out, TAG_CRYPTO_YN, cryptoYn);
	}

	@Override
	protected void decodeField(IBField f) throws PduException {
		switch (f.getTag()) {
			case TAG_SUBJECT:
				subject = f.getString(false);
				break;
			case TAG_MSG_TYPE:
				// The whole decoded field is kept, and encodeBody re-sends its raw value.
				msgType = f;
				break;
			case TAG_MSG_CLASS:
				msgClass = f;
				break;
			case TAG_PAYMENT_CODE:
				paymentCode = f.getString(false);
				break;
			case TAG_CRYPTO_YN:
				cryptoYn = f.getBoolean();
				break;
			default:
				// Tags this class does not handle go to the common request fields.
				super.decodeField(f);
				break;
		}
	}
}
