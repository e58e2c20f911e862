/*
 * Carries one attached file as a composite IBField value: encode writes carrier, key, name, size
 * and content as nested TLVs, and decode rebuilds an instance from such a value, matching fields
 * by tag in any order.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * One file of an attach file request, sent as one composite field: carrier, key, name, size and
 * the file's bytes.
 */
public class IBPduAttachFileInfo {

	/**
	 * Each default stays when decode finds no field of that tag.
	 */
	private int attachFileCarrier = 0;
	private String attachFileKey = null;
	private String attachFileName = null;
	private int attachFileSize = 0;
	private byte[] attachFileContent = null;

	public IBPduAttachFileInfo() {
	}

	public void setAttachFileCarrier(int attachFileCarrier) {
		this.attachFileCarrier = attachFileCarrier;
	}

	public void setAttachFileKey(String attachFileKey) {
		this.attachFileKey = attachFileKey;
	}

	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
	}

	public void setAttachFileSize(int attachFileSize) {
		this.attachFileSize = attachFileSize;
	}

	public void setAttachFileContent(byte[] attachFileContent) {
		this.attachFileContent = attachFileContent;
	}

	/**
	 * Carrier and size are always written; a null key, name or content writes no field, so it
	 * decodes back as null.
	 */
	byte[] encode(Charset charset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IBField.putInt(out, IBPdu.TAG_CARRIER, attachFileCarrier);
		IBField.putString(out, IBPdu.TAG_FILE_KEY, attachFileKey, charset);
		IBField.putString(out, IBPdu.TAG_ATTACH_FILE_NAME, attachFileName, charset);
		// The size is sent as set, not taken from the content length.
		IBField.putInt(out, IBPdu.TAG_ATTACH_FILE_SIZE, attachFileSize);
		IBField.putBytes(out, IBPdu.TAG_ATTACH_FILE_CONTENT, attachFileContent);
		return out.toByteArray();
	}

	static IBPduAttachFileInfo decode(IBField composite) throws PduException {
		IBPduAttachFileInfo info = new IBPduAttachFileInfo();
		byte[] v = composite.getValue();
		// Nested text uses the composite's charset, which IBField.parse copied from the PDU.
		for (IBField f : IBField.parse(v, 0, v.length, composite.charset)) {
			switch (f.getTag()) {
				case IBPdu.TAG_CARRIER:
					info.attachFileCarrier = f.getInt();
					break;
				case IBPdu.TAG_FILE_KEY:
					// Any '\0' terminator is kept here.
					info.attachFileKey = f.getString(false);
					break;
				case IBPdu.TAG_ATTACH_FILE_NAME:
					info.attachFileName = f.getString(false);
					break;
				case IBPdu.TAG_ATTACH_FILE_SIZE:
					info.attachFileSize = f.getInt();
					break;
				case IBPdu.TAG_ATTACH_FILE_CONTENT:
					// Holds the parsed field's own array rather than a copy.
					info.attachFileContent = f.getValue();
					break;
				default:
					break;
			}
		}
		return info;
	}
}
