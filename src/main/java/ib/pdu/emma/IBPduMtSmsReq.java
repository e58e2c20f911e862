package ib.pdu.emma;

import ib.frame.collection.IBRefObject;
import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * MT SMS request; service type "1" (callback URL) is sent as MT_URL_REQ, any other as MT_SMS_REQ.
 */
public class IBPduMtSmsReq extends IBPduMtReq {

	private String serviceType = null;

	public IBPduMtSmsReq() {
		super(MT_SMS_REQ);
	}

	/**
	 * Header fields from the master or tran row (mt_pr, service_type); callback and content are
	 * the ones set on ref. dbEncYn is not used (the callers never pass true).
	 */
	public void makePacket(ResultSet rs, IBRefObject ref, boolean dbEncYn, int ttl, String charset) throws SQLException, PduException {
		this.charset = IBField.charsetOf(charset);
		this.clientMsgKey = rs.getString("mt_pr");
		// Set through setServiceType so the PDU type follows the row's service type.
		setServiceType(optString(rs, "service_type"));
		this.callback = ref.getCallback();
		this.content = ref.getContent();
		this.ttl = ttl;
	}

	public void clearRecipient() {
		recipientInfoList.clear();
	}

	public void setEmmaTag(String emmaTag) {
		this.emmaTag = emmaTag;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
		// Only "1" after trimming switches to MT_URL_REQ, and " 1 " counts as "1". Null, "01" or
		// any other value gives MT_SMS_REQ.
		this.pduType = "1".equals(serviceType == null ? null : serviceType.trim()) ? MT_URL_REQ : MT_SMS_REQ;
	}

	public String getServiceType() {
		return serviceType;
	}

	public int getRecipientSize() {
		return recipientInfoList.size();
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		super.encodeBody(out);
		IBField.putString(out, TAG_SERVICE_TYPE, serviceType, charset);
	}

	@Override
	protected void decodeField(IBField f) throws PduException {
		if (f.getTag() == TAG_SERVICE_TYPE) {
			// Decoding stores the text without changing pduType, unlike setServiceType.
			serviceType = f.getString(false);
		} else {
			super.decodeField(f);
		}
	}
}
