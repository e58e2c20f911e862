package ib.pdu.emma;

/**
 * Acknowledgement of an MT report (MT_REPORT_RES), sent by the agent after the report is queued.
 */
public class IBPduMtReportRes extends IBPduMtRes {

	/**
	 * Encodes key, result code and RS id, like the other MT replies.
	 */
	public IBPduMtReportRes() {
		super(MT_REPORT_RES);
	}

	/** Never null; empty when unset. */
	public IBField getClientMsgKey() {
		return text(TAG_CLIENT_MSG_KEY, clientMsgKey);
	}
}
