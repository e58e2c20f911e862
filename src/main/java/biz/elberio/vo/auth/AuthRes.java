/*
 * Carries an auth response: a message type, a result code, a crypto method name, bsid, ataId and a
 * list of GwInfo gateway entries. With no explicit constructor, an instance starts with every
 * field null and is filled through setters.
 */
package biz.elberio.vo.auth;

import java.util.List;

public class AuthRes {

    private String msgType;
    private String resCode;
    private String cryptoMethod;
    private String bsid;
    private String ataId;
    private List<GwInfo> gwInfo;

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

    public String getCryptoMethod() {
        return cryptoMethod;
    }

    public void setCryptoMethod(String cryptoMethod) {
        this.cryptoMethod = cryptoMethod;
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

    public List<GwInfo> getGwInfo() {
        return gwInfo;
    }

    /**
     * Stores the caller's list reference itself, so later changes made to that list show through
     * getGwInfo.
     */
    public void setGwInfo(List<GwInfo> gwInfo) {
        this.gwInfo = gwInfo;
    }

    @Override
    public String toString() {
        // gwInfo is appended without quotes. The list's own toString appears here, which for
        // standard lists calls GwInfo.toString on each entry; if the field is null, the word null
        // appears instead.
        return "AuthRes{" +
                "msgType='" + msgType + '\'' +
                ", resCode='" + resCode + '\'' +
                ", cryptoMethod='" + cryptoMethod + '\'' +
                ", bsid='" + bsid + '\'' +
                ", ataId='" + ataId + '\'' +
                ", gwInfo=" + gwInfo +
                '}';
    }
}
