package ib.pdu.emma;

/**
 * Reply to an MT SMS (MT_SMS_RES) or callback URL (MT_URL_RES) request; the sender sets the type
 * with setHeader before encoding a URL reply.
 */
public class IBPduMtSmsRes extends IBPduMtRes {

	public IBPduMtSmsRes() {
		super(MT_SMS_RES);
	}

	/** Without the '\0' terminator. */
	public String getClientMsgKey() {
		// The decoded key may end in '\0', and this getter strips it.
		return IBField.stripNull(clientMsgKey);
	}
}
