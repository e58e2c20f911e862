package ib.pdu.emma;

import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Reply to an MT MMS request (MT_MMS_RES). With result 1006 or 1008 it lists the attach files the
 * relay server wants next in an attach file request.
 */
public class IBPduMtMmsRes extends IBPduMtRes {

	/**
	 * Keys are sent in list order, one composite field each.
	 */
	private Vector<AttachFileKey> attachFileKeyList = new Vector<AttachFileKey>();

	public IBPduMtMmsRes() {
		super(MT_MMS_RES);
	}

	/** Without the '\0' terminator. */
	public String getClientMsgKey() {
		return IBField.stripNull(clientMsgKey);
	}

	/** Never null; the sender of the reply adds to it. */
	public Vector<AttachFileKey> getAttachFileKeyList() {
		// This is the live list, not a copy, so additions appear in the next encode.
		return attachFileKeyList;
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		super.encodeBody(out);
		for (AttachFileKey key : attachFileKeyList) {
			IBField.put(out, TAG_ATTACH_FILE_KEY, key.encode(charset));
		}
	}

	@Override
	protected void decodeField(IBField f) throws PduException {
		if (f.getTag() == TAG_ATTACH_FILE_KEY) {
			// Each key field adds one entry; other tags fall through to the common reply fields.
			attachFileKeyList.add(AttachFileKey.decode(f));
		} else {
			super.decodeField(f);
		}
	}
}
