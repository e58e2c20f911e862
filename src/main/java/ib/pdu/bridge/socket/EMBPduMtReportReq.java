package ib.pdu.bridge.socket;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * MT report for a message that came in over the bridge, written to the report queue of the bridge
 * the bridge tag names. Frame: int32 type MT_REPORT_REQ, int32 body length, then the body: the
 * fields in a fixed order, numbers as int32, text as int16 length + UTF-8 bytes.
 */
public class EMBPduMtReportReq {

	public static final int MT_REPORT_REQ = 0x02020009;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private String bridgeTag = null;
	private int reportType = 0;
	private String mtReportcode = null;
	private int recipientOrder = 0;
	private String recipientNum = null;
	private int carrier = 0;
	private String rsId = null;
	private String dateSent = null;
	private String dateRslt = null;
	private String dateMtReport = null;
	private String bridgeKey = null;

	public EMBPduMtReportReq() {
	}

	/** "&lt;bridge id&gt;" or "&lt;bridge id&gt;_&lt;anything&gt;", e.g. "BR1_20240101". */
	public void setBridgeTag(String bridgeTag) {
		this.bridgeTag = bridgeTag;
	}

	/** 0 SMS, 1 callback URL, 2 MMS. */
	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public void setMtReportcode(String mtReportcode) {
		this.mtReportcode = mtReportcode;
	}

	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}

	/** yyyyMMddHHmmss */
	public void setDateSent(String dateSent) {
		this.dateSent = dateSent;
	}

	/** yyyyMMddHHmmss */
	public void setDateRslt(String dateRslt) {
		this.dateRslt = dateRslt;
	}

	public void setDateMtReport(String dateMtReport) {
		this.dateMtReport = dateMtReport;
	}

	/** The client message key the bridge gave the message. */
	public void setBridgeKey(String bridgeKey) {
		this.bridgeKey = bridgeKey;
	}

	/** The bridge id: the bridge tag up to its first '_'. */
	public String getBridgeId() {
		if (bridgeTag == null) {
			return null;
		}
		int end = bridgeTag.indexOf('_');
		// Only the first '_' counts: "A_B_C" gives "A".
		return end < 0 ? bridgeTag : bridgeTag.substring(0, end);
	}

	/** The whole frame, position 0 and limit equal to the capacity. */
	public ByteBuffer encode() {
		byte[][] texts = { bytes(bridgeTag), bytes(mtReportcode), bytes(recipientNum), bytes(rsId), bytes(dateSent),
				bytes(dateRslt), bytes(dateMtReport), bytes(bridgeKey) };
		// Three int32 fields, plus an int16 length and its bytes for each text. The 8 header bytes
		// are not counted.
		int size = 4 * 3;
		for (byte[] t : texts) {
			size += 2 + t.length;
		}
		ByteBuffer buf = ByteBuffer.allocate(8 + size);
		// The length excludes the header. With every text empty, size is 12 + 8 * 2 = 28 and the
		// frame is 36 bytes.
		buf.putInt(MT_REPORT_REQ).putInt(size);
		// The order is fixed by the reader: tag, report type, report code, order, number, carrier,
		// then rs id, the three dates and the bridge key.
		put(buf, texts[0]);
		buf.putInt(reportType);
		put(buf, texts[1]);
		buf.putInt(recipientOrder);
		put(buf, texts[2]);
		buf.putInt(carrier);
		for (int i = 3; i < texts.length; i++) {
			put(buf, texts[i]);
		}
		// The buffer is exactly full, so after flip the limit equals the capacity.
		buf.flip();
		return buf;
	}

	private static byte[] bytes(String s) {
		// null is sent as a zero-length text, the same as "".
		return s == null ? new byte[0] : s.getBytes(UTF8);
	}

	private static void put(ByteBuffer buf, byte[] text) {
		// The length counts UTF-8 bytes, not characters.
		buf.putShort((short) text.length).put(text);
	}
}
