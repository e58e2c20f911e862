/*
 * Holds one delivery report as a bean mapped by Gson, where each field pairs @Expose with
 * @SerializedName, so JSON keys map one-to-one onto fields and still apply under a Gson built to
 * skip non-exposed fields. An instance comes either from the empty constructor followed by
 * setters, or from the fifteen-argument constructor that fills every field at once. toString
 * renders the whole report on one line. Every field is a String except ataTag, which holds an
 * AtaTag object.
 */
package biz.elberio.vo.receiver;

import biz.elberio.tag.AtaTag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportReqVo {

    @Expose
    @SerializedName("msgType")
    private String msgType; // 메시지 타입
    @Expose
    @SerializedName("mtReportCodeIB")
    private String mtReportCodeIB; // 리포트 코드
    @Expose
    @SerializedName("rsId")
    private String rsId; // 결과 고유번호
    @Expose
    @SerializedName("clientMsgKey")
    private String clientMsgKey; // 클라이언트 메시지키
    @Expose
    @SerializedName("recipientOrder")
    private String recipientOrder; // 수신자 순서
    @Expose
    @SerializedName("recipientNum")
    private String recipientNum; // 수신자 번호
    @Expose
    @SerializedName("carrier")
    private String carrier; // 이통사 정보
    @Expose
    @SerializedName("dateRslt")
    private String dateRslt; // 결과 시간
    /**
     * ataTag is a nested object rather than a String, so Gson maps it through the AtaTag type. It
     * stays null when the key is absent from the input.
     */
    @Expose
    @SerializedName("ataTag")
    private AtaTag ataTag; // 추가 정보
    @Expose
    @SerializedName("bsid")
    private String bsid; // bot service id
    
    @Expose
    @SerializedName("ataId")
    private String ataId; // ata 식별자
    /**
     * The partition number is kept as a String, so any numeric use of it must parse it first.
     */
    @Expose
    @SerializedName("kafkaPartitionNo")
    private String kafkaPartitionNo; // kafka Partition No
    @Expose
    @SerializedName("originAtaId")
    private String originAtaId; // emma의 ata_id
    
    @Expose
    @SerializedName("reportType")
    private String reportType; // 리포트 유형
    
    /**
     * Only this key is snake_case (broadcast_mt_seq), unlike the camelCase keys above. Its value
     * is a String here.
     */
    @Expose
    @SerializedName("broadcast_mt_seq")
    private String broadcastMtSeq; //broadcast 구분번호
    
	/**
	 * Leaves every field null, including ataTag, until setters or a deserializer fill them.
	 */
	public ReportReqVo() {
    }

    /**
     * Arguments are assigned in declaration order. Fourteen of the fifteen are Strings and only
     * ataTag is an AtaTag, so swapping two String arguments still compiles and call sites must
     * follow this exact order.
     */
    public ReportReqVo(String msgType, String mtReportCodeIB, String rsId, String clientMsgKey,  String recipientOrder,
                       String recipientNum, String carrier, String dateRslt, AtaTag ataTag, String bsid, String ataId, String kafkaPartitionNo, String originAtaId, String reportType, String broadcastMtSeq) {
        this.msgType = msgType;
        this.mtReportCodeIB = mtReportCodeIB;
        this.rsId = rsId;
        this.clientMsgKey = clientMsgKey;
        this.recipientOrder = recipientOrder;
        this.recipientNum = recipientNum;
        this.carrier = carrier;
        this.dateRslt = dateRslt;
        this.ataTag = ataTag;
        this.bsid = bsid;
        this.ataId = ataId;
        this.kafkaPartitionNo = kafkaPartitionNo;
        this.originAtaId= originAtaId;
        this.reportType= reportType;
        this.broadcastMtSeq = broadcastMtSeq;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMtReportCodeIB() {
        return mtReportCodeIB;
    }

    public void setMtReportCodeIB(String mtReportCodeIB) {
        this.mtReportCodeIB = mtReportCodeIB;
    }

    public String getRsId() {
        return rsId;
    }

    public void setRsId(String rsId) {
        this.rsId = rsId;
    }

    public String getClientMsgKey() {
        return clientMsgKey;
    }

    public void setClientMsgKey(String clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
    }

    public String getRecipientOrder() {
        return recipientOrder;
    }

    public void setRecipientOrder(String recipientOrder) {
        this.recipientOrder = recipientOrder;
    }

    public String getRecipientNum() {
        return recipientNum;
    }

    public void setRecipientNum(String recipientNum) {
        this.recipientNum = recipientNum;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getDateRslt() {
        return dateRslt;
    }

    public void setDateRslt(String dateRslt) {
        this.dateRslt = dateRslt;
    }

    public AtaTag getAtaTag() {
        return ataTag;
    }

    public void setAtaTag(AtaTag ataTag) {
        this.ataTag = ataTag;
    }

    public String getBsid() {
        return bsid;
    }

    public void setBsid(String bsid) {
        this.bsid = bsid;
    }

    public String getAtaId() {
        return ataId;
    }

    public void setAtaId(String ataId) {
        this.ataId = ataId;
    }

    public String getKafkaPartitionNo() {
        return kafkaPartitionNo;
    }

    public void setKafkaPartitionNo(String kafkaPartitionNo) {
        this.kafkaPartitionNo = kafkaPartitionNo;
    }

    public String getOriginAtaId() {
        return originAtaId;
    }

    public void setOriginAtaId(String originAtaId) {
        this.originAtaId = originAtaId;
    }

    public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getBroadcastMtSeq() {
		return broadcastMtSeq;
	}

	public void setBroadcastMtSeq(String broadcastMtSeq) {
		this.broadcastMtSeq = broadcastMtSeq;
	}

	/**
	 * Null fields print as the text null inside the quotes, for example msgType='null', which
	 * looks the same in logs as a real value of "null". ataTag is printed without quotes, through
	 * its own toString.
	 */
	@Override
    public String toString() {
        return "ReportReqVo{" +
                "msgType='" + msgType + '\'' +
                ", mtReportCodeIB='" + mtReportCodeIB + '\'' +
                ", rsId='" + rsId + '\'' +
                ", clientMsgKey='" + clientMsgKey + '\'' +
                ", recipientOrder='" + recipientOrder + '\'' +
                ", recipientNum='" + recipientNum + '\'' +
                ", carrier='" + carrier + '\'' +
                ", dateRslt='" + dateRslt + '\'' +
                ", ataTag=" + ataTag +
                ", bsid='" + bsid + '\'' +
                ", ataId='" + ataId + '\'' +
                ", kafkaPartitionNo='" + kafkaPartitionNo + '\'' +
                ", originAtaId='" + originAtaId + '\'' +
                ", reportType='" + reportType + '\'' +
                ", broadcastMtSeq='" + broadcastMtSeq + '\'' +
                '}';
    }
}
