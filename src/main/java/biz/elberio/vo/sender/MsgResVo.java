/*
 * Holds the reply to a message request: msgType, resCode, rsId, clientMsgKey, bsid and ataId,
 * which is ReportResVo's set without kafkaPartitionNo and originAtaId. Its only constructor takes
 * no arguments, so every field starts null and is filled through setters.
 */
package biz.elberio.vo.sender;

public class MsgResVo {

    private String msgType; // 메시지 타입
    private String resCode; // 결과 코드
    private String rsId; // 결과 고유번호
    private String clientMsgKey; // 고객사 고유번호
    private String bsid; // bot service id
    private String ataId; // ata 식별자

    public MsgResVo() {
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

    @Override
    public String toString() {
        // Prints with the label MsgRes rather than the class name, which matters when searching
        // logs. Null fields print as 'null'.
        return "MsgRes{" +
                "msgType='" + msgType + '\'' +
                ", resCode='" + resCode + '\'' +
                ", rsId='" + rsId + '\'' +
                ", clientMsgKey='" + clientMsgKey + '\'' +
                ", bsid='" + bsid + '\'' +
                ", ataId='" + ataId + '\'' +
                '}';
    }
}
