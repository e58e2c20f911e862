/*
 * Holds the five string values that describe one file to attach: a group key, a sequence value, a
 * path, a file name and a download key. All fields are final, are assigned once in the constructor
 * and are exposed only through getters, so an instance cannot change after it is built.
 */
package biz.elberio.message.fileattach;

public class FileForAttach
{
    private final String attachFileGroupKey;
    private final String attachFileSeq;
    private final String attachFilePath;
    private final String attachFileName;
    private final String fileDownloadKey;

    /**
     * Stores each argument as given, with no checks, so null values pass through to the getters.
     */
    public FileForAttach(String attachFileGroupKey, String attachFileSeq, String attachFilePath, String attachFileName,
            String fileDownloadKey)
    {
        this.attachFileGroupKey = attachFileGroupKey;
        this.attachFileSeq = attachFileSeq;
        this.attachFilePath = attachFilePath;
        this.attachFileName = attachFileName;
        this.fileDownloadKey = fileDownloadKey;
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

    public String getAttachFileName()
    {
        return attachFileName;
    }

    public String getFileDownloadKey()
    {
        return fileDownloadKey;
    }
}
