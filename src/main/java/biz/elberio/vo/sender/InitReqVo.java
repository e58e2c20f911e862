/*
 * Holds the four strings of an initial request: msgType, bsid, ataId and symKey. InitResVo holds
 * the same fields without symKey.
 */
package biz.elberio.vo.sender;

public class InitReqVo {
    private String msgType;
    private String bsid;
    private String ataId;
    private String symKey;

    /**
     * This is the only constructor and it needs all four values. No empty instance can be created,
     * so callers must supply every field up front.
     */
    public InitReqVo(String msgType, String bsid, String ataId, String symKey) {
        this.msgType = msgType;
        this.bsid = bsid;
        this.ataId = ataId;
        this.symKey = symKey;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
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

    public String getSymKey() {
        return symKey;
    }

    public void setSymKey(String symKey) {
        this.symKey = symKey;
    }

    @Override
    public String toString() {
        // Prints all four fields in declaration order, each in quotes, with null shown as 'null'.
        return "InitReqVo{" +
                "msgType='" + msgType + '\'' +
                ", bsid='" + bsid + '\'' +
                ", ataId='" + ataId + '\'' +
                ", symKey='" + symKey + '\'' +
                '}';
    }
}
