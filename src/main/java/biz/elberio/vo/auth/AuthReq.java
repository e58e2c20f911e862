/*
 * Holds the ten string fields of an auth request as a plain mutable bean. Callers either pass
 * every value to the ten-argument constructor or start from the no-argument one and fill fields
 * through setters. No field is checked or converted, so any value, including null or an empty
 * string, is stored and returned exactly as given. toString renders the whole state.
 */
package biz.elberio.vo.auth;

public class AuthReq {

    private String msgType;
    private String symKey;

    private String ciRvSt;

    private String dbInfo;

    private String jreInfo;

    private String osInfo;
    private String runningPath;
    private String bsid;
    private String ataId;
    private String ataVersion;

    /**
     * Leaves every field null, so each getter returns null until its setter has run.
     */
    public AuthReq() {

    }

    /**
     * All ten parameters are positional Strings, so swapping two arguments still compiles. The
     * order is msgType, symKey, ciRvSt, dbInfo, jreInfo, osInfo, runningPath, bsid, ataId,
     * ataVersion, the same as the field declarations.
     */
    public AuthReq(String msgType, String symKey, String ciRvSt, String dbInfo, String jreInfo, String osInfo, String runningPath, String bsid, String ataId, String ataVersion) {
        this.msgType = msgType;
        this.symKey = symKey;
        this.ciRvSt = ciRvSt;
        this.dbInfo = dbInfo;
        this.jreInfo = jreInfo;
        this.osInfo = osInfo;
        this.runningPath = runningPath;
        this.bsid = bsid;
        this.ataId = ataId;
        this.ataVersion = ataVersion;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getSymKey() {
        return symKey;
    }

    public void setSymKey(String symKey) {
        this.symKey = symKey;
    }

    public String getCiRvSt() {
        return ciRvSt;
    }

    public void setCiRvSt(String ciRvSt) {
        this.ciRvSt = ciRvSt;
    }

    public String getDbInfo() {
        return dbInfo;
    }

    public void setDbInfo(String dbInfo) {
        this.dbInfo = dbInfo;
    }

    public String getJreInfo() {
        return jreInfo;
    }

    public void setJreInfo(String jreInfo) {
        this.jreInfo = jreInfo;
    }

    public String getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(String osInfo) {
        this.osInfo = osInfo;
    }

    public String getRunningPath() {
        return runningPath;
    }

    public void setRunningPath(String runningPath) {
        this.runningPath = runningPath;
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

    public String getAtaVersion() {
        return ataVersion;
    }

    public void setAtaVersion(String ataVersion) {
        this.ataVersion = ataVersion;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, symKey included, each inside single quotes. A
        // null field shows as 'null' because string concatenation turns null into that word.
        return "AuthReq{" +
                "msgType='" + msgType + '\'' +
                ", symKey='" + symKey + '\'' +
                ", ciRvSt='" + ciRvSt + '\'' +
                ", dbInfo='" + dbInfo + '\'' +
                ", jreInfo='" + jreInfo + '\'' +
                ", osInfo='" + osInfo + '\'' +
                ", runningPath='" + runningPath + '\'' +
                ", bsid='" + bsid + '\'' +
                ", ataId='" + ataId + '\'' +
                ", ataVersion='" + ataVersion + '\'' +
                '}';
    }
}
