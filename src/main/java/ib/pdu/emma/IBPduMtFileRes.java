package ib.pdu.emma;

/**
 * Reply to an attach file request (MT_FILE_RES); result 1008 means the files were not saved.
 */
public class IBPduMtFileRes extends IBPduMtRes {

	public IBPduMtFileRes() {
		super(MT_FILE_RES);
	}

	/** Without the '\0' terminator. */
	public String getClientMsgKey() {
		// The decoded key may end in '\0', and this getter strips it.
		return IBField.stripNull(clientMsgKey);
	}
}
