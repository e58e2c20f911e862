/*
 * Holds the bcid, attachment file list and origin cid of a text message, and hasValue tells
 * whether any of them carries data.
 */
package biz.elberio.tag.maker;

import biz.elberio.message.fileattach.FileForAttach;

import java.util.List;

public class TextMessageTag {

    private String bcid;

    private List<FileForAttach> filesForAttach;
    
    private String originCid;

    public TextMessageTag() {
    }

    /**
     * Leaves originCid null; the three-argument constructor also sets it.
     */
    public TextMessageTag(String bcid, List<FileForAttach> filesForAttach) {
        super();
        this.bcid = bcid;
        this.filesForAttach = filesForAttach;
    }
    
    public TextMessageTag(String bcid, List<FileForAttach> filesForAttach, String originCid) {
        super();
        this.bcid = bcid;
        this.filesForAttach = filesForAttach;
        this.originCid = originCid;
    }

    public String getBcid() {
        return bcid;
    }

    public void setBcid(String bcid) {
        this.bcid = bcid;
    }

    public List<FileForAttach> getFilesForAttach() {
        return filesForAttach;
    }

    public void setFilesForAttach(List<FileForAttach> filesForAttach) {
        this.filesForAttach = filesForAttach;
    }

    public String getOriginCid() {
        return originCid;
    }

    public void setOriginCid(String originCid) {
        this.originCid = originCid;
    }

    /**
     * Returns false only when all three fields are blank. For example, bcid "  ", an empty file
     * list and a null originCid give false, while any one non-blank field gives true.
     */
    public boolean hasValue() {
        if (isEmptyString(bcid) && isEmptyList(filesForAttach) && isEmptyString(originCid))
            return false;

        return true;
    }

    private boolean isEmptyList(List<FileForAttach> list) {

        // A null list and a zero-size list both count as empty.
        if (list == null || list.size() == 0)
            return true;
        else
            return false;
    }

    private boolean isEmptyString(String str) {

        // Trimming makes a whitespace-only string count as empty.
        if (str == null || str.trim().equals(""))
            return true;
        else
            return false;
    }
}
