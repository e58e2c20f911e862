/*
 * Holds msgType, bsid and ataId (the fields of InitReqVo without symKey), set through a single
 * three-argument constructor.
 */
package biz.elberio.vo.sender;

public class InitResVo {
    private String msgType;
    private String bsid;
    private String ataId;

    public InitResVo(String msgType, String bsid, String ataId) {
        this.msgType = msgType;
        this.bsid = bsid;
        this.ataId = ataId;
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

    @Override
    public String toString() {
        // The printed label is InitRes, not the class name, so a log search for InitResVo will not
        // find these lines.
        return "InitRes{" +
                "msgType='" + msgType + '\'' +
                ", bsid='" + bsid + '\'' +
                ", ataId='" + ataId + '\'' +
                '}';
    }
}
