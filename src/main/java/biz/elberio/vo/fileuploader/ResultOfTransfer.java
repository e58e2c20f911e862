/*
 * Maps a transfer result with Gson. Every field carries @Expose and @SerializedName, so the JSON
 * keys Code, Message and FileName fill code, message and downloadKey.
 */
package biz.elberio.vo.fileuploader;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultOfTransfer {

    @Expose @SerializedName(value = "Code") private String code;
    @Expose @SerializedName(value = "Message") private String message;
    /**
     * getDownloadKey returns the value sent under the JSON key FileName.
     */
    @Expose @SerializedName(value = "FileName") private String downloadKey;

    public ResultOfTransfer(String code, String message, String downloadKey) {
        this.code = code;
        this.message = message;
        this.downloadKey = downloadKey;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDownloadKey() {
        return downloadKey;
    }

    @Override
    public String toString() {
        return "ResultOfTransfer{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", downloadKey='" + downloadKey + '\'' +
                '}';
    }
}
