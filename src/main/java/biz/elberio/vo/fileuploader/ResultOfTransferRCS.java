/*
 * Uses the same Gson mapping as ResultOfTransfer, except that the third JSON key is FileKey, read
 * into fileKey. With no setters, values come only from the constructor or from Gson's reflective
 * field writes.
 */
package biz.elberio.vo.fileuploader;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultOfTransferRCS {

    @Expose @SerializedName(value = "Code") private String code;
    @Expose @SerializedName(value = "Message") private String message;
    /**
     * Bound to FileKey; the other two keys match ResultOfTransfer.
     */
    @Expose @SerializedName(value = "FileKey") private String fileKey;

    public ResultOfTransferRCS(String code, String message, String fileKey) {
        this.code = code;
        this.message = message;
        this.fileKey = fileKey;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getFileKey() {
        return fileKey;
    }

    @Override
    public String toString() {
        return "ResultOfTransfer{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", fileKey='" + fileKey + '\'' +
                '}';
    }
}
