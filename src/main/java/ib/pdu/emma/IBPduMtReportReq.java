package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MT report (MT_REPORT_REQ), pushed by the relay server and also built locally for failed sends.
 * The result date is epoch seconds on the wire and in setDateRslt; getDateRslt gives epoch
 * milliseconds, the unit its readers hand to Timestamp.
 */
public class IBPduMtReportReq extends IBPdu {

	private static final Logger logger = LoggerFactory.getLogger(IBPduMtReportReq.class);

	private int reportType;
	private String mtReportCodeIB;
	private String rsId;
	private String clientMsgKey;
	private int recipientOrder;
	private String recipientNum;
	private int carrier;
	private long dateRslt;
	private String emmaTag;
	private int mtResCnt;
	private IBField bridgeTag;
	private byte[] sendBuf;

	public IBPduMtReportReq() {
		super(MT_REPORT_REQ);
		// The constructor runs clear, so a new report starts in the same state as a reused one.
		clear();
	}

	/** Resets every field, the header and the buffers. */
	public void clear() {
		// The header, buffers and fields are all reset, which lets one instance be reused for the
		// next report.
		pduType = MT_REPORT_REQ;
		pduSize = 0;
		bodyBuf = null;
		sendBuf = null;
		charset = IBField.DEFAULT_CHARSET;
		reportType = 0;
		mtReportCodeIB = null;
		rsId = null;
		clientMsgKey = null;
		recipientOrder = 0;
		recipientNum = null;
		carrier = 0;
		dateRslt = 0;
		emmaTag = null;
		mtResCnt = 0;
		bridgeTag = null;
	}

	@Override
	public byte[] encodePacket() throws PduException {
		// The frame is kept so getSendBuf can return it without encoding again.
		sendBuf = super.encodePacket();
		return sendBuf;
	}

	/** After the fields, keeps the frame (header and body) for getSendBuf. */
	@Override
	public void decodePacket() throws PduException {
		super.decodePacket();
		// Rebuilds the frame as a 4-byte type and a 4-byte size, big-endian as ByteBuffer writes
		// them, then the body. A 120-byte body gives a 128-byte buffer. bodyBuf must hold at least
		// pduSize bytes, or put throws.
		sendBuf = ByteBuffer.allocate(8 + pduSize).putInt(pduType).putInt(pduSize).put(bodyBuf, 0, pduSize).array();
	}

	/** The frame last encoded or decoded, the same bytes encodePacket gives. */
	public byte[] getSendBuf() {
		// Null until encodePacket or decodePacket runs, and null again after clear.
		return sendBuf;
	}

	/** Logs the header and the body, for a report that failed to decode or to be handled. */
	public void printError() {
		logger.error("mt_report_req type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
		logger.error("mt_report_req body: {}", ByteUtil.byteToHex(bodyBuf));
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public int getReportType() {
		return reportType;
	}

	public void setMtReportCodeIB(String mtReportCodeIB) {
		this.mtReportCodeIB = mtReportCodeIB;
	}

	public String getMtReportCodeIB() {
		return mtReportCodeIB;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}

	public String getRsId() {
		return rsId;
	}

	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public void setClientMsgKey(IBField clientMsgKey) {
		// Takes the decoded text of the field; a null field clears the key.
		this.clientMsgKey = clientMsgKey == null ? null : clientMsgKey.getString(false);
	}

	/** Never null; empty when unset. */
	public IBField getClientMsgKey() {
		return text(TAG_CLIENT_MSG_KEY, clientMsgKey);
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	public void setRecipientNum(IBField recipientNum) {
		this.recipientNum = recipientNum == null ? null : recipientNum.getString(false);
	}

	/** Never null; empty when unset. */
	public IBField getRecipientNum() {
		return text(TAG_RECIPIENT_NUM, recipientNum);
	}

	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}

	public int getRecipientOrder() {
		return recipientOrder;
	}

	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}

	public int getCarrier() {
		return carrier;
	}

	/** @param dateRslt epoch seconds */
	public void setDateRslt(long dateRslt) {
		this.dateRslt = dateRslt;
	}

	/** @return epoch milliseconds */
	public long getDateRslt() {
		// Converts seconds to milliseconds: 1700000000 becomes 1700000000000. The long multiply
		// cannot overflow for any realistic date.
		return dateRslt * 1000L;
	}

	public void setEmmaTag(String emmaTag) {
		this.emmaTag = emmaTag;
	}

	public void setEmmaTag(IBField emmaTag) {
		this.emmaTag = emmaTag == null ? null : emmaTag.getString(false);
	}

	/** Null when unset. */
	public IBField getEmmaTag() {
		return emmaTag == null ? null : text(TAG_EMMA_TAG, emmaTag);
	}

	public void setMtResCnt(int mtResCnt) {
		this.mtResCnt = mtResCnt;
	}

	public int getMtResCnt() {
		return mtResCnt;
	}

	/** Null unless the report carried a bridge tag. */
	public IBField getBridgeTag() {
		return bridgeTag;
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		IBField.putInt(out, TAG_REPORT_TYPE, reportType);
		IBField.putString(out, TAG_MT_REPORT_CODE_IB, mtReportCodeIB, charset);
		IBField.putString(out, TAG_RS_ID, rsId, charset);
		IBField.putString(out, TAG_CLIENT_MSG_KEY, clientMsgKey, charset);
		IBField.putInt(out, TAG_RECIPIENT_ORDER, recipientOrder);
		IBField.putString(out, TAG_RECIPIENT_NUM, recipientNum, charset);
		IBField.putInt(out, TAG_CARRIER, carrier);
		// Sent in seconds, as stored; only the getter scales the value.
		IBField.putLong(out, TAG_DATE_RSLT, dateRslt);
		IBField.putString(out, TAG_EMMA_TAG, emmaTag, charset);
		IBField.putInt(out, TAG_MT_RES_CNT, mtResCnt);
		// Only decodeField sets a bridge tag, so it is sent only when a decoded report carried
		// one.
		if (bridgeTag != null) {
			IBField.put(out, TAG_BRIDGE_TAG, bridgeTag.getValue());
		}
	}

	@Override
	protected void decodeField(IBField f) {
		switch (f.getTag()) {
			case TAG_REPORT_TYPE:
				reportType = f.getInt();
				break;
			case TAG_MT_REPORT_CODE_IB:
				mtReportCodeIB = f.getString(false);
				break;
			case TAG_RS_ID:
				rsId = f.getString(false);
				break;
			case TAG_CLIENT_MSG_KEY:
				clientMsgKey = f.getString(false);
				break;
			case TAG_RECIPIENT_ORDER:
				recipientOrder = f.getInt();
				break;
			case TAG_RECIPIENT_NUM:
				recipientNum = f.getString(false);
				break;
			case TAG_CARRIER:
				carrier = f.getInt();
				break;
			case TAG_DATE_RSLT:
				dateRslt = f.getLong();
				break;
			case TAG_EMMA_TAG:
				emmaTag = f.getString(false);
				break;
			case TAG_MT_RES_CNT:
				mtResCnt = f.getInt();
				break;
			case TAG_BRIDGE_TAG:
				// The whole field is kept so its raw bytes are re-sent unchanged.
				bridgeTag = f;
				break;
			default:
				// Unknown tags are skipped without error.
				break;
		}
	}
}
