/*
 * Declares the file-table operations: listing files not yet uploaded, recording a download key by
 * file group and sequence, and marking expired files.
 */
package biz.elberio.db;

import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.vo.fileuploader.FileVoForUpdate;

import ib.frame.exception.IBException;

import java.util.List;

public interface FileDao {
	List<DataFromFileTable> findFilesNotUploaded() throws IBException;

	boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate FileVo) throws IBException;

	boolean updateExpiredFileStatus() throws IBException;
}
