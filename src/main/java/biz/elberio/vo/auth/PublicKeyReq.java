/*
 * Mutable bean for a public key request: message type, public key text, bsid and ataId. It is
 * built either all at once through the four-argument constructor or field by field through
 * setters.
 */
package biz.elberio.vo.auth;

/**
 * Defines no toString, so logging an instance shows only Object's class name and hash.
 */
public class PublicKeyReq {

    private String msgType;
    private String publicKey;

    private String bsid;
    private String ataId;

    /**
     * Leaves all four fields null.
     */
    public PublicKeyReq(){}

    /**
     * The argument order, msgType, publicKey, bsid, ataId, differs from the order of the getters
     * below, so positional calls must follow this signature.
     */
    public PublicKeyReq(String msgType, String publicKey, String bsid, String ataId){
        this.msgType = msgType;
        this.publicKey = publicKey;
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

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
