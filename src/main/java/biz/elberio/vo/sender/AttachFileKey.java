/*
 * Describes one attached file by three strings serialized under snake_case JSON keys. MsgReqVo
 * carries a list of these.
 */
package biz.elberio.vo.sender;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * There is no toString override, so an element printed inside MsgReqVo's toString shows only the
 * class name and hash code.
 */
public class AttachFileKey {
    @Expose
    @SerializedName("attach_file_key_info")
    private String attachFileKeyInfo;
    @Expose
    @SerializedName("attach_file_name")
    private String attachFileName;
    @Expose
    @SerializedName("attach_file_download_key")
    private String attachFileDownloadKey;

    /**
     * The only constructor takes all three values, so no empty instance exists to be filled
     * through setters. Parameter order is key info, file name, download key.
     */
    public AttachFileKey(String attachFileKeyInfo, String attachFileName, String attachFileDownloadKey) {
        this.attachFileKeyInfo = attachFileKeyInfo;
        this.attachFileName = attachFileName;
        this.attachFileDownloadKey = attachFileDownloadKey;
    }

    public String getAttachFileKeyInfo() {
        return attachFileKeyInfo;
    }

    public void setAttachFileKeyInfo(String attachFileKeyInfo) {
        this.attachFileKeyInfo = attachFileKeyInfo;
    }

    public String getAttachFileName() {
        return attachFileName;
    }

    public void setAttachFileName(String attachFileName) {
        this.attachFileName = attachFileName;
    }

    public String getAttachFileDownloadKey() {
        return attachFileDownloadKey;
    }

    public void setAttachFileDownloadKey(String attachFileDownloadKey) {
        this.attachFileDownloadKey = attachFileDownloadKey;
    }


}
