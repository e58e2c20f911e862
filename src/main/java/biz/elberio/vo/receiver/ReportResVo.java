/*
 * Carries the reply to a delivery report: resCode plus the identifiers rsId, clientMsgKey, bsid,
 * ataId, kafkaPartitionNo and originAtaId, which also appear in ReportReqVo. It has no Gson
 * annotations, so any JSON mapping keys it by the Java field names. It is built empty and filled
 * by setters, or all at once through the eight-argument constructor.
 */
package biz.elberio.vo.receiver;

public class ReportResVo {
	private String msgType; // 메시지 타입
	private String resCode; // 결과 코드
	private String rsId; // 결과 고유번호
	private String clientMsgKey; // 고객사 고유번호
	private String bsid; // bot service id
	private String ataId; // ata 식별자
	private String kafkaPartitionNo; // kafka Partition No
	private String originAtaId; //emma쪽의 ata_id
	public ReportResVo() {
	}

	/**
	 * All eight parameters are Strings, so the compiler does not check argument order. msgType
	 * comes first and originAtaId last, following the field order.
	 */
	public ReportResVo(String msgType, String resCode, String rsId, String clientMsgKey,
			String bsid, String ataId, String kafkaPartitionNo, String originAtaId) {
		this.msgType = msgType;
		this.resCode = resCode;
		this.rsId = rsId;
		this.clientMsgKey = clientMsgKey;
		this.bsid = bsid;
		this.ataId = ataId;
		this.kafkaPartitionNo = kafkaPartitionNo;
		this.originAtaId = originAtaId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getResCode() {
		return resCode;
	}

	public void setResCode(String resCode) {
		this.resCode = resCode;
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

	@Override
	public String toString() {
		// Uses the same format as ReportReqVo's toString: each value is quoted, and a null field
		// shows as 'null'.
		return "ReportResVo{" + "msgType='" + msgType + '\'' + ", resCode='" + resCode + '\'' + ", rsId='" + rsId
				+ '\'' + ", clientMsgKey='" + clientMsgKey + '\'' + ", bsid='" + bsid + '\'' + ", ataId='" + ataId
				+ '\'' + ", kafkaPartitionNo='" + kafkaPartitionNo + '\'' + ", originAtaId='" + originAtaId + '\'' + '}';
	}

	
}
