/*
 * Shared base of the MT replies. A subclass that adds fields, such as the MMS reply, calls
 * super.encodeBody first and hands unknown tags to this decodeField, which keeps the common three
 * and ignores anything else.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;

/**
 * Fields common to the MT replies and the report acknowledgement: client message key, result
 * code, RS id.
 */
abstract class IBPduMtRes extends IBPdu {

	/**
	 * Protected so each subclass picks its own getter form: some strip the terminator into a
	 * String, others wrap it as an IBField.
	 */
	protected String clientMsgKey = null;
	private int mtResCode = 0;
	private String rsId = null;

	IBPduMtRes(int pduType) {
		super(pduType);
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public void setMtResCode(int mtResCode) {
		this.mtResCode = mtResCode;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}

	public int getMtResCode() {
		return mtResCode;
	}

	public String getRsId() {
		return rsId;
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		IBField.putString(out, TAG_CLIENT_MSG_KEY, clientMsgKey, charset);
		IBField.putInt(out, TAG_MT_RES_CODE, mtResCode);
		IBField.putString(out, TAG_RS_ID, rsId, charset);
	}

	@Override
	protected void decodeField(IBField f) throws PduException {
		switch (f.getTag()) {
			case TAG_CLIENT_MSG_KEY:
				clientMsgKey = f.getString(false);
				break;
			case TAG_MT_RES_CODE:
				mtResCode = f.getInt();
				break;
			case TAG_RS_ID:
				rsId = f.getString(false);
				break;
			default:
				break;
		}
	}
}
