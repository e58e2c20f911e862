/*
 * Holds the fields of a run information reply and maps them to and from tagged fields. encodeBody
 * writes the inherited fields first and then this class's fields. decodeField is called once per
 * field and routes each tag to its member, passing every other tag to the parent. The relay
 * addresses are the one repeated field: encoding writes one field per list entry, and decoding
 * appends in arrival order. The block file name is kept as decoded and stripped only when it is
 * read.
 */
package ib.pdu.emma;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Reply to a run information request (RUN_INFO_RES): the sessions and services granted, the relay
 * server addresses ("host:port"), the crypto settings for relay sessions and, when changed, a new
 * ban file. Also built locally for the gateway (BGW) mode.
 */
public class IBPduRunInfoRes extends IBPduAuthRes {

	private short cntSessionMt = 0;
	private short cntSessionReport = 0;
	private short cntSessionSmsMo = 0;
	private short cntSessionMmsMo = 0;
	/**
	 * Starts empty so that decodeField can append to it directly; encodeBody writes no address
	 * field when this has been set to null.
	 */
	private ArrayList<String> rsAddressList = new ArrayList<String>();
	private boolean useSmsMt = false;
	private boolean useCallback = false;
	private boolean useMmsMt = false;
	private boolean useSmsMo = false;
	private boolean useMmsMo = false;
	/**
	 * Both crypto values are carried as raw shorts and are not interpreted anywhere in this class.
	 */
	private short cryptoMethod = 0;
	private short cryptoKeySize = 0;
	/**
	 * The block file name and content are encoded whatever this flag says; the flag travels as a
	 * field of its own.
	 */
	private boolean changeBlockInfo = false;
	private String blockFileName = null;
	private byte[] blockContent = null;

	public IBPduRunInfoRes() {
		super(RUN_INFO_RES);
	}

	public short getCntSessionMt() {
		return cntSessionMt;
	}

	public void setCntSessionMt(short cntSessionMt) {
		this.cntSessionMt = cntSessionMt;
	}

	public short getCntSessionReport() {
		return cntSessionReport;
	}

	public void setCntSessionReport(short cntSessionReport) {
		this.cntSessionReport = cntSessionReport;
	}

	public short getCntSessionSmsMo() {
		return cntSessionSmsMo;
	}

	public void setCntSessionSmsMo(short cntSessionSmsMo) {
		this.cntSessionSmsMo = cntSessionSmsMo;
	}

	public short getCntSessionMmsMo() {
		return cntSessionMmsMo;
	}

	public void setCntSessionMmsMo(short cntSessionMmsMo) {
		this.cntSessionMmsMo = cntSessionMmsMo;
	}

	public ArrayList<String> getRsAddressList() {
		return rsAddressList;
	}

	public void setRsAddressList(ArrayList<String> rsAddressList) {
		this.rsAddressList = rsAddressList;
	}

	public boolean getUseSmsMt() {
		return useSmsMt;
	}

	public void setUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	public boolean getUseCallback() {
		return useCallback;
	}

	public void setUseCallback(boolean useCallback) {
		this.useCallback = useCallback;
	}

	public boolean getUseMmsMt() {
		return useMmsMt;
	}

	public void setUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	public boolean getUseSmsMo() {
		return useSmsMo;
	}

	public void setUseSmsMo(boolean useSmsMo) {
		this.useSmsMo = useSmsMo;
	}

	public boolean getUseMmsMo() {
		return useMmsMo;
	}

	public void setUseMmsMo(boolean useMmsMo) {
		this.useMmsMo = useMmsMo;
	}

	public short getCryptoMethod() {
		return cryptoMethod;
	}

	public void setCryptoMethod(short cryptoMethod) {
		this.cryptoMethod = cryptoMethod;
	}

	public short getCryptoKeySize() {
		return cryptoKeySize;
	}

	public void setCryptoKeySize(short cryptoKeySize) {
		this.cryptoKeySize = cryptoKeySize;
	}

	public boolean getChangeBlockInfo() {
		return changeBlockInfo;
	}

	public void setChangeBlockInfo(boolean changeBlockInfo) {
		this.changeBlockInfo = changeBlockInfo;
	}

	/** Without the '\0' terminator. */
	public String getBlockFileName() {
		return IBField.stripNull(blockFileName);
	}

	public void setBlockFileName(String blockFileName) {
		this.blockFileName = blockFileName;
	}

	public byte[] getBlockContent() {
		return blockContent;
	}

	public void setBlockContent(byte[] blockContent) {
		this.blockContent = blockContent;
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		// The parent's fields go first. decodeField picks the member by tag, so which member a
		// field lands in does not depend on this order.
		super.encodeBody(out);
		IBField.putShort(out, TAG_CNT_SESSION_MT, cntSessionMt);
		IBField.putShort(out, TAG_CNT_SESSION_REPORT, cntSessionReport);
		IBField.putShort(out, TAG_CNT_SESSION_SMS_MO, cntSessionSmsMo);
		IBField.putShort(out, TAG_CNT_SESSION_MMS_MO, cntSessionMmsMo);
		// Each address becomes its own TAG_RS_ADDRESS field, so a list of two entries produces two
		// fields with the same tag, in list order.
		if (rsAddressList != null) {
			for (String address : rsAddressList) {
				IBField.putString(out, TAG_RS_ADDRESS, address, charset);
			}
		}
		IBField.putBoolean(out, TAG_USE_SMS_MT, useSmsMt);
		IBField.putBoolean(out, TAG_USE_CALLBACK, useCallback);
		IBField.putBoolean(out, TAG_USE_MMS_MT, useMmsMt);
		IBField.putBoolean(out, TAG_USE_SMS_MO, useSmsMo);
		IBField.putBoolean(out, TAG_USE_MMS_MO, useMmsMo);
		IBField.putShort(out, TAG_CRYPTO_METHOD, cryptoMethod);
		IBField.putShort(out, TAG_CRYPTO_KEY_SIZE, cryptoKeySize);
		IBField.putBoolean(out, TAG_CHANGE_BLOCK_INFO, changeBlockInfo);
		// Written as given, so any terminator the caller put in the name is encoded with it.
		IBField.putString(out, TAG_BLOCK_FILE_NAME, blockFileName, charset);
		IBField.putBytes(out, TAG_BLOCK_CONTENT, blockContent);
	}

	@Override
	protected void decodeField(IBField f) {
		switch (f.getTag()) {
			case TAG_CNT_SESSION_MT:
				cntSessionMt = f.getShort();
				break;
			case TAG_CNT_SESSION_REPORT:
				cntSessionReport = f.getShort();
				break;
			case TAG_CNT_SESSION_SMS_MO:
				cntSessionSmsMo = f.getShort();
				break;
			case TAG_CNT_SESSION_MMS_MO:
				cntSessionMmsMo = f.getShort();
				break;
			case TAG_RS_ADDRESS:
				// A repeated tag adds to the list, so the addresses come back in the order they
				// were encoded.
				rsAddressList.add(f.getString(true));
				break;
			case TAG_USE_SMS_MT:
				useSmsMt = f.getBoolean();
				break;
			case TAG_USE_CALLBACK:
				useCallback = f.getBoolean();
				break;
			case TAG_USE_MMS_MT:
				useMmsMt = f.getBoolean();
				break;
			case TAG_USE_SMS_MO:
				useSmsMo = f.getBoolean();
				break;
			case TAG_USE_MMS_MO:
				useMmsMo = f.getBoolean();
				break;
			case TAG_CRYPTO_METHOD:
				cryptoMethod = f.getShort();
				break;
			case TAG_CRYPTO_KEY_SIZE:
				cryptoKeySize = f.getShort();
				break;
			case TAG_CHANGE_BLOCK_INFO:
				changeBlockInfo = f.getBoolean();
				break;
			case TAG_BLOCK_FILE_NAME:
				// Kept exactly as decoded; getBlockFileName removes the terminator when it is
				// read.
				blockFileName = f.getString(false);
				break;
			case TAG_BLOCK_CONTENT:
				// Takes the field's raw value bytes without any conversion.
				blockContent = f.getValue();
				break;
			default:
				// Any tag not listed above goes to the parent, so the inherited reply fields are
				// decoded through this same call.
				super.decodeField(f);
				break;
		}
	}
}
