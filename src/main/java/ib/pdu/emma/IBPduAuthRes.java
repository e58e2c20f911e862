/*
 * Carries only a result code: encoding writes it as one int field, and decoding reads that tag and
 * skips every other.
 */
package ib.pdu.emma;

import java.io.ByteArrayOutputStream;

/**
 * Replies of the authentication or relay server; 1000 is success.
 */
abstract class IBPduAuthRes extends IBPdu {

	/**
	 * Stays 0, not 1000, when a decoded body lacks the result field.
	 */
	private int authResCode = 0;

	IBPduAuthRes(int pduType) {
		super(pduType);
	}

	public void setAuthResCode(int authResCode) {
		this.authResCode = authResCode;
	}

	public int getAuthResCode() {
		return authResCode;
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		IBField.putInt(out, TAG_RESULT_CODE, authResCode);
	}

	@Override
	protected void decodeField(IBField f) {
		if (f.getTag() == TAG_RESULT_CODE) {
			authResCode = f.getInt();
		}
	}
}
