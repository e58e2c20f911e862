/*
 * Holds the same four strings as PingReqVo: msgType, bsid, ataId and curTime. It declares them as
 * its own private fields instead of subclassing PingReqVo. An instance therefore cannot be passed
 * where a PingReqVo is expected, and a change to one class does not reach the other.
 */
package biz.elberio.vo.common;

public class PingAndFaultResVo {

    private String msgType;
    private String bsid;
    private String ataId;
    private String curTime;

    /**
     * Leaves all four fields null until their setters are called.
     */
    public PingAndFaultResVo(){

    }

    /**
     * The four String parameters are positional: msgType, bsid, ataId, curTime.
     */
    public PingAndFaultResVo(String msgType, String bsid, String ataId, String curTime) {
        this.msgType = msgType;
        this.bsid = bsid;
        this.ataId = ataId;
        this.curTime = curTime;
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

    public String getCurTime() {
        return curTime;
    }

    public void setCurTime(String curTime) {
        this.curTime = curTime;
    }

    @Override
    public String toString() {
        return "PingAndFaultResVo{" +
                "msgType='" + msgType + '\'' +
                ", bsid='" + bsid + '\'' +
                ", ataId='" + ataId + '\'' +
                ", curTime='" + curTime + '\'' +
                '}';
    }
}
