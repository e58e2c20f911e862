/*
 * Base bean for ping-style messages: four strings with protected visibility, so subclasses such as
 * FaultReqVo can use them without the accessors. An instance is filled either by the four-argument
 * constructor or by setters after the no-argument one.
 */
package biz.elberio.vo.common;

public class PingReqVo {

    protected String msgType;
    protected String bsid;
    protected String ataId;
    protected String curTime;

    /**
     * Keeps all four fields null; FaultReqVo's no-argument constructor implicitly relies on it.
     */
    public PingReqVo() {}

    public PingReqVo(String msgType, String bsid, String ataId, String curTime) {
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
        // Quotes each value; a null field shows as 'null'.
        return "PingReqVo{" +
                "msgType='" + msgType + '\'' +
                ", bsid='" + bsid + '\'' +
                ", cliendId='" + ataId + '\'' +
                ", curTime='" + curTime + '\'' +
                '}';
    }
}
