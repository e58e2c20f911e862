/*
 * Extends PingReqVo with three fault strings: type, value and source. A fault request therefore
 * carries the same msgType, bsid, ataId and curTime fields as a ping. The inherited fields are
 * protected, which lets toString read them directly.
 */
package biz.elberio.vo.common;

public class FaultReqVo extends PingReqVo {

    private String faultType;
    private String faultValue;
    private String faultSrc;



    /**
     * Implicitly calls PingReqVo's no-argument constructor, so all seven fields start null.
     */
    public FaultReqVo() {

    }

    /**
     * Passes the first four arguments to PingReqVo in its own order, then sets the fault fields.
     * All seven parameters are Strings, so a misplaced argument is not caught by the compiler.
     */
    public FaultReqVo(String msgType, String bsid, String ataId, String curTime, String faultType, String faultValue, String faultSrc) {
        super(msgType, bsid, ataId, curTime);
        this.faultType = faultType;
        this.faultValue = faultValue;
        this.faultSrc = faultSrc;
    }

    public String getFaultType() {
        return faultType;
    }

    public void setFaultType(String faultType) {
        this.faultType = faultType;
    }

    public String getFaultValue() {
        return faultValue;
    }

    public void setFaultValue(String faultValue) {
        this.faultValue = faultValue;
    }

    public String getFaultSrc() {
        return faultSrc;
    }

    public void setFaultSrc(String faultSrc) {
        this.faultSrc = faultSrc;
    }

    @Override
    public String toString() {
        // Lists the three fault fields first, then the four inherited ones.
        return "FaultReqVo{" +
                "faultType='" + faultType + '\'' +
                ", faultValue='" + faultValue + '\'' +
                ", faultSrc='" + faultSrc + '\'' +
                ", msgType='" + msgType + '\'' +
                ", bsid='" + bsid + '\'' +
                ", cliendId='" + ataId + '\'' +
                ", curTime='" + curTime + '\'' +
                '}';
    }
}
