/*
 * Immutable holder for one attached file's update values: a group key, a sequence, a download key
 * and a result code. All four fields are final and have no setters, so changing any value means
 * building a new instance.
 */
package biz.elberio.vo.fileuploader;

public class FileVoForUpdate {

    private final String attachFileGroupKey;
    private final String attachFileSeq;
    private final String downloadKey;
    private final String resultCode;

    /**
     * Accepts any strings, null included, without checks; from here on the values cannot change.
     */
    public FileVoForUpdate(String attachFileGroupKey, String attachFileSeq, String downloadKey, String resultCode) {
        this.attachFileGroupKey = attachFileGroupKey;
        this.attachFileSeq = attachFileSeq;
        this.downloadKey = downloadKey;
        this.resultCode = resultCode;
    }

    public String getAttachFileGroupKey() {
        return attachFileGroupKey;
    }

    public String getAttachFileSeq() {
        return attachFileSeq;
    }

    public String getDownloadKey() {
        return downloadKey;
    }

    public String getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        // Prints all four values in quotes, in declaration order.
        return "FileVoForUpdate{" +
                "attachFileGroupKey='" + attachFileGroupKey + '\'' +
                ", attachFileSeq='" + attachFileSeq + '\'' +
                ", downloadKey='" + downloadKey + '\'' +
                ", resultCode='" + resultCode + '\'' +
                '}';
    }
}
