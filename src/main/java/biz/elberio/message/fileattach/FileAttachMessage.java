/*
 * Decorates a Message with file attachments built from attachment rows. The constructor hands the
 * message to the decorator base, then turns each DataFromFileTable into a FileForAttach.
 * getFilesForAttach returns the list built here, and getOriginCid supplies null.
 */
package biz.elberio.message.fileattach;

import biz.elberio.message.Message;
import biz.elberio.message.decorator.FileAttachDecorator;

import java.util.ArrayList;
import java.util.List;

public class FileAttachMessage extends FileAttachDecorator
{
    private List<FileForAttach> filesForAttach;

    public FileAttachMessage(Message message, List<DataFromFileTable> dataListFromFileTable)
    {
        super(message);
        // A null row list throws NullPointerException in the loop, after the decorator base has
        // already been constructed.
        setFilesForAttach(dataListFromFileTable);
    }

    private void setFilesForAttach(List<DataFromFileTable> dataListFromFileTable)
    {
        filesForAttach = new ArrayList<>();
        for (DataFromFileTable d : dataListFromFileTable) {
            filesForAttach.add(new FileForAttach(d.getAttachFileGroupKey(), d.getAttachFileSeq(),
                    d.getAttachFilePath(), d.getAttachFileUrl(), d.getFileDownloadKey()));
        }
    }

    @Override
    public List<FileForAttach> getFilesForAttach()
    {
        // Returns the list instance itself, so any changes a caller makes are visible to later
        // calls.
        return filesForAttach;
    }

    @Override
    public String getOriginCid()
    {
        return null;
    }
}
