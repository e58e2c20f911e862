/*
 * Groups five string settings under JSON keys that contain spaces and capitals, such as "Db Index"
 * and "Response Method", while timeout uses a lower-case key. It is built through its single
 * five-argument constructor and printed through toString.
 */
package biz.elberio.vo.sender;

import com.google.gson.annotations.SerializedName;

public class EmmaTagVo {
    @SerializedName("Db Index")
    private String dbIndex;
    @SerializedName("Sender Key")
    private String senderKey;
    @SerializedName("Template Code")
    private String templateCode;
    /**
     * The wire key "Response Method" comes only from this annotation, so renaming reponseMethod or
     * its accessors leaves the JSON unchanged.
     */
    @SerializedName("Response Method")
    private String reponseMethod;

    @SerializedName("timeout")
    private String timeout;

    /**
     * Parameters follow field order and are all Strings, so swapped arguments still compile.
     */
    public EmmaTagVo(String dbIndex, String senderKey, String templateCode, String reponseMethod, String timeout) {
        this.dbIndex = dbIndex;
        this.senderKey = senderKey;
        this.templateCode = templateCode;
        this.reponseMethod = reponseMethod;
        this.timeout = timeout;
    }

    public String getDbIndex() {
        return dbIndex;
    }

    public void setDbIndex(String dbIndex) {
        this.dbIndex = dbIndex;
    }

    public String getSenderKey() {
        return senderKey;
    }

    public void setSenderKey(String senderKey) {
        this.senderKey = senderKey;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getReponseMethod() {
        return reponseMethod;
    }

    public void setReponseMethod(String reponseMethod) {
        this.reponseMethod = reponseMethod;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "EmmaTagVo{" +
                "dbIndex='" + dbIndex + '\'' +
                ", senderKey='" + senderKey + '\'' +
                ", templateCode='" + templateCode + '\'' +
                ", reponseMethod='" + reponseMethod + '\'' +
                ", timeout='" + timeout + '\'' +
                '}';
    }
}
