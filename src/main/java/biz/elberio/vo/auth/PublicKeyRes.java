/*
 * Mutable bean for a public key response holding seven strings: message type, public key, server
 * time, random value, bsid, ataId and key size. There is no explicit constructor or toString, so
 * an instance starts with every field null and prints in Object's default form.
 */
package biz.elberio.vo.auth;

public class PublicKeyRes {

    private String msgType;
    private String publicKey;
    /**
     * Server time is kept as raw text; no format is enforced here.
     */
    private String serverTime;
    private String randomValue;
    private String bsid;
    private String ataId;
    /**
     * keySize is text, not a number, so any use of it as a length must parse it and handle a null
     * or non-numeric value.
     */
    private String keySize;

    public String getKeySize() {
        return keySize;
    }

    public void setKeySize(String keySize) {
        this.keySize = keySize;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public String getRandomValue() {
        return randomValue;
    }

    public void setRandomValue(String randomValue) {
        this.randomValue = randomValue;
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


}
