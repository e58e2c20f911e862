package ib.pdu.emma;

import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Fields common to the MT SMS and MMS requests. The charset field goes first in the body, so the
 * text fields after it decode in the sender's charset.
 */
abstract class IBPduMtReq extends IBPdu {

	protected String clientMsgKey = null;
	protected String callback = null;
	protected String content = null;
	protected int ttl = 0;
	protected String emmaTag = null;
	protected IBField bridgeTag = null;
	/**
	 * Recipients are encoded in the order they were added.
	 */
	protected Vector<IBPduRecipientInfo> recipientInfoList = new Vector<IBPduRecipientInfo>();

	IBPduMtReq(int pduType) {
		super(pduType);
	}

	/** The queue record: flag byte, then the frame (see IBPdu.encodeRecord). */
	public byte[] encodePacket(int cryptoMethod) throws PduException {
		return encodeRecord(cryptoMethod);
	}

	public void addRecipient(IBPduRecipientInfo info) {
		recipientInfoList.add(info);
	}

	public Vector<IBPduRecipientInfo> getRecipientInfoList() {
		// This is the live list, so changes to it change what is encoded.
		return recipientInfoList;
	}

	/** Never null; empty when unset. */
	public IBField getClientMsgKey() {
		return text(TAG_CLIENT_MSG_KEY, clientMsgKey);
	}

	/** Null when unset. */
	public IBField getEmmaTag() {
		return emmaTag == null ? null : text(TAG_EMMA_TAG, emmaTag);
	}

	/** Null unless the request carried a bridge tag. */
	public IBField getBridgeTag() {
		return bridgeTag;
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		// The charset name is always written in the default charset, so a reader can decode it
		// before it knows the message charset.
		IBField.putString(out, TAG_CHARSET, charset.name(), IBField.DEFAULT_CHARSET);
		IBField.putString(out, TAG_CLIENT_MSG_KEY, clientMsgKey, charset);
		IBField.putString(out, TAG_CALLBACK, callback, charset);
		IBField.putString(out, TAG_CONTENT, content, charset);
		IBField.putInt(out, TAG_TTL, ttl);
		IBField.putString(out, TAG_EMMA_TAG, emmaTag, charset);
		// Present only when a bridge tag was decoded; its raw value is re-sent.
		if (bridgeTag != null) {
			IBField.put(out, TAG_BRIDGE_TAG, bridgeTag.getValue());
		}
		for (IBPduRecipientInfo info : recipientInfoList) {
			IBField.put(out, TAG_RECIPIENT, info.encode());
		}
	}

	@Override
	protected void decodeField(IBField f) throws PduException {
		switch (f.getTag()) {
			case TAG_CLIENT_MSG_KEY:
				clientMsgKey = f.getString(false);
				break;
			case TAG_CALLBACK:
				callback = f.getString(false);
				break;
			case TAG_CONTENT:
				content = f.getString(false);
				break;
			case TAG_TTL:
				ttl = f.getInt();
				break;
			case TAG_EMMA_TAG:
				emmaTag = f.getString(false);
				break;
			case TAG_BRIDGE_TAG:
				bridgeTag = f;
				break;
			case TAG_RECIPIENT:
				// Each recipient field adds one entry, decoded in that field's charset.
				recipientInfoList.add(IBPduRecipientInfo.decode(f));
				break;
			default:
				break;
		}
	}
}
