package ib.pdu.emma;

import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * An attach file the relay server asks for in an MMS reply: the file key and the carrier. Sent as
 * one composite field.
 */
public class AttachFileKey {

	private final String attachFileKey;
	private final int carrier;

	public AttachFileKey(String attachFileKey, int carrier) {
		this.attachFileKey = attachFileKey;
		this.carrier = carrier;
	}

	/** Without the '\0' terminator. */
	public String getAttachFileKey() {
		// Keys from decode keep any '\0', because decode reads with getString(false); this is
		// where it is cut.
		return IBField.stripNull(attachFileKey);
	}

	public int getCarrier() {
		return carrier;
	}

	byte[] encode(Charset charset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null key writes no key field, and decode then yields a null key. A missing carrier
		// decodes as 0.
		IBField.putString(out, IBPdu.TAG_FILE_KEY, attachFileKey, charset);
		IBField.putInt(out, IBPdu.TAG_CARRIER, carrier);
		return out.toByteArray();
	}

	static AttachFileKey decode(IBField composite) throws PduException {
		String key = null;
		int carrier = 0;
		byte[] v = composite.getValue();
		// Inner fields use the outer PDU's charset; unknown tags are skipped.
		for (IBField f : IBField.parse(v, 0, v.length, composite.charset)) {
			if (f.getTag() == IBPdu.TAG_FILE_KEY) {
				key = f.getString(false);
			} else if (f.getTag() == IBPdu.TAG_CARRIER) {
				carrier = f.getInt();
			}
		}
		return new AttachFileKey(key, carrier);
	}
}
