/*
 * Holds one attachment row: a group key, a sequence value, a path, a URL, a download key and an
 * int status. The five string fields are final and set only in the five-argument constructor. The
 * status is the only mutable field and is set only by the six-argument form. toString renders all
 * six values for logging.
 */
package biz.elberio.message.fileattach;

public class DataFromFileTable
{
    private final String attachFileGroupKey;
    private final String attachFileSeq;
    private final String attachFilePath;
    private final String attachFileUrl;
    private final String fileDownloadKey;
    /**
     * Not final and has no setter, so it stays at the int default 0 whenever the five-argument
     * constructor is used.
     */
    private int attachFileStatus;

    public DataFromFileTable(String attachFileGroupKey, String attachFileSeq,
            String attachFilePath, String attachFileUrl, String fileDownloadKey)
    {
        this.attachFileGroupKey = attachFileGroupKey;
        this.attachFileSeq = attachFileSeq;
        this.attachFilePath = attachFilePath;
        this.attachFileUrl = attachFileUrl;
        this.fileDownloadKey = fileDownloadKey;
    }

    public DataFromFileTable(String attachFileGroupKey, String attachFileSeq,
            String attachFilePath, String attachFileUrl, String fileDownloadKey,
            int attachFileStatus)
    {
        // Chaining keeps all five final fields assigned in one place; the status is then written
        // on top of its default 0.
        this(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, fileDownloadKey);
        this.attachFileStatus = attachFileStatus;
    }

    public String getAttachFileGroupKey()
    {
        return attachFileGroupKey;
    }

    public String getAttachFileSeq()
    {
        return attachFileSeq;
    }

    public String getAttachFilePath()
    {
        return attachFilePath;
    }

    public String getAttachFileUrl()
    {
        return attachFileUrl;
    }

    public String getFileDownloadKey()
    {
        return fileDownloadKey;
    }

    public int getAttachFileStatus()
    {
        return attachFileStatus;
    }

    @Override
    public String toString()
    {
        // String fields are wrapped in single quotes and the status is not; a null field is
        // appended as the text null rather than throwing.
        return new StringBuilder("DataFromFileTable{").append("attachFileGroupKey='")
                .append(attachFileGroupKey).append('\'').append(", attachFileSeq='")
                .append(attachFileSeq).append('\'').append(", attachFilePath='")
                .append(attachFilePath).append('\'').append(", attachFileUrl='")
                .append(attachFileUrl).append('\'').append(", fileDownloadKey='")
                .append(fileDownloadKey).append('\'').append(", attachFileStatus=")
                .append(attachFileStatus).append('}').toString();
    }
}
