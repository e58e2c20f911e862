/*
 * Builds the attach file request: one client message key, then one composite field per attach
 * file, each encoded by the file info itself in this PDU's charset. Decoding rebuilds the key and
 * the list from the same tags.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Attach file request (MT_FILE_REQ), sent after an MMS reply that asked for the files.
 */
public class IBPduMtFileReq extends IBPdu {

	private String clientMsgKey = null;
	/**
	 * Kept in add order, which is the order the composite fields are written in.
	 */
	private Vector<IBPduAttachFileInfo> attachFileInfoList = new Vector<IBPduAttachFileInfo>();

	public IBPduMtFileReq() {
		super(MT_FILE_REQ);
	}

	public void addAttachFileInfo(IBPduAttachFileInfo info) {
		attachFileInfoList.add(info);
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	/** Never null; empty when unset. */
	public IBField getClientMsgKey() {
		return text(TAG_CLIENT_MSG_KEY, clientMsgKey);
	}

	public int getAttachFileInfoSize() {
		return attachFileInfoList.size();
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		IBField.putString(out, TAG_CLIENT_MSG_KEY, clientMsgKey, charset);
		for (IBPduAttachFileInfo info : attachFileInfoList) {
			IBField.put(out, TAG_ATTACH_FILE_INFO, info.encode(charset));
		}
	}

	@Override
	protected void decodeField(IBField f) throws PduException {
		if (f.getTag() == TAG_CLIENT_MSG_KEY) {
			clientMsgKey = f.getString(false);
		} else if (f.getTag() == TAG_ATTACH_FILE_INFO) {
			// Each attach file field becomes its own entry, so the list size equals the number of
			// such fields received.
			attachFileInfoList.add(IBPduAttachFileInfo.decode(f));
		}
	}
}
