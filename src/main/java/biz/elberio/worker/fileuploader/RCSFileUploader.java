/*
 * Uploads pending RCS attachment rows and records the server's reply for each one in the database.
 * It follows the same loop as FileUploader, but posts to /rcsUploads on the port from
 * ata.port.fileupload.rcs and parses replies as ResultOfTransferRCS. The reply's file key is what
 * gets stored as the download key. Per-row failures other than a DBException mark the row E922 and
 * processing continues, while a DBException ends the run.
 */
package biz.elberio.worker.fileuploader;

import biz.elberio.constant.BgmsConst;
import biz.elberio.db.FileDao;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.vo.fileuploader.FileVoForUpdate;
import biz.elberio.vo.fileuploader.ResultOfTransferRCS;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 업로드되지 않은 RCS 첨부파일을 업로드하고 결과를 업데이트 
 *
 */
public class RCSFileUploader{

	private Logger logger = LoggerFactory.getLogger(RCSFileUploader.class);

	protected BIZConfiguration ataConf = null;

	private final FileDao fileDao;
	private final FileSeeker fileSeeker;
	private final FileTransfer fileTransfer;
	private final String uploadUrl;

	/**
	 * Defaults to 14415 when the key is absent. If reading ata.cf throws, it keeps its initial
	 * value of 0.
	 */
	protected int cfRcsUploadUrlPort; // conf파일에 파일업로드용 포트번호

	public RCSFileUploader(FileDao fileDao, FileSeeker fileSeeker, FileTransfer fileTransfer) {
		// Must precede the URL construction below, since it supplies the port.
		readATACF();
		this.fileDao = fileDao;
		this.fileSeeker = fileSeeker;
		this.fileTransfer = fileTransfer;

		String ipPort = BgmsConst.msgIpPortList.get(0);
		String ip = ipPort.substring(0, ipPort.indexOf(":"));
		this.uploadUrl = "http://" + ip + ":" + cfRcsUploadUrlPort + "/rcsUploads";
	}

	public void doProcess() throws Exception {
		List<DataFromFileTable> filesNotUploaded = getFilesNotUploaded();
		uploadFilesAndUpdateResult(filesNotUploaded);
	}

	// upload
	private void uploadFilesAndUpdateResult(List<DataFromFileTable> filesNotUploaded) throws Exception{
		// A null list returns at once, and an empty list runs no iterations.
		if(filesNotUploaded == null) return;
		for (DataFromFileTable data : filesNotUploaded) {
			try {
				String file_path = data.getAttachFilePath();			
				String file_url = data.getAttachFileUrl();
				// 1. 파일전송작업 수행
				if ( file_path != null && file_path.length() > 0 ) {
					File file = fileSeeker.readFile(data.getAttachFilePath(), null); // 파일경로로 File객체 생성			

					// The true argument picks the overload that decodes the reply as
					// ResultOfTransferRCS.
					ResultOfTransferRCS resultOfTransfer = fileTransfer.doTransfer(uploadUrl, file, true);				
					logger.info("file upload result - " + data.getAttachFileGroupKey() + "/" + data.getAttachFileSeq() + "/" + resultOfTransfer);

					// A false return from the DAO is turned into an exception, so the row falls
					// through to the E922 update.
					if(!updateResult(data, resultOfTransfer)) throw new Exception("update error - " + data); // 2. 다운로드 키 및 서버 처리결과 업데이트
				} else if (file_url != null && file_url.length() > 0 ) {
					
					// Fetched content is streamed directly into the upload under the name
					// groupKey_seq.jpg, for example G1_2.jpg.
					URL url = new URL(file_url);
	                URLConnection connection = url.openConnection();
	                InputStream inputStream = connection.getInputStream();

					ResultOfTransferRCS resultOfTransfer;
					try {
						resultOfTransfer = fileTransfer.doTransferRCS(uploadUrl,inputStream,
								data.getAttachFileGroupKey() + "_" + data.getAttachFileSeq() + ".jpg");
					} finally {
						// The finally releases the fetched stream whether or not the upload
						// succeeds.
						inputStream.close();
					}
					logger.info("file upload result - " + data.getAttachFileGroupKey() + "/" + data.getAttachFileSeq() + "/" + resultOfTransfer);

					if(!updateResult(data, resultOfTransfer)) throw new Exception("update error - " + data); // 2. 다운로드 키 및 서버 처리결과 업데이트
				} else{
					throw new Exception("This is not file. Check your file path.");
				}
			} catch (DBException e) {
				// Wrapping and rethrowing a DBException ends the whole loop, unlike other errors,
				// which only affect their own row.
				throw new DBException(e);
			} catch (Exception e) {
				//이미 첨부파일이 삭제됐거나 유효하지 않은 경우 또는 http통신상의 문제
				//처리결과를 E922로 업데이트한다.
				logger.error(e.getMessage(), e);
				try {
					// A failure while writing E922 is logged and swallowed so the remaining rows
					// still get processed.
					updateResult(data, "E922");
				} catch (Exception e2) {
					logger.error(e2.getMessage(), e2);
				}
			}
		}
	}
	
	private boolean updateResult(DataFromFileTable updateTarget, ResultOfTransferRCS resultOfTransfer) throws IBException{
		String downloadKeyHexString = null;
		String code = "";
		if(resultOfTransfer != null){
			// The RCS reply's file key fills the download-key column. With a null reply the key
			// stays null and the code stays empty.
			downloadKeyHexString = resultOfTransfer.getFileKey();
			code = resultOfTransfer.getCode();
		}
		return  doUpdateResult(new FileVoForUpdate(updateTarget.getAttachFileGroupKey(), updateTarget.getAttachFileSeq(), downloadKeyHexString, code));
	}

	/**
	 * Records a bare result code with no key, as the catch block does with E922.
	 */
	private boolean updateResult(DataFromFileTable updateTarget, String resultCode) throws IBException{
		String downloadKeyHexString = null;
		return doUpdateResult(new FileVoForUpdate(updateTarget.getAttachFileGroupKey(), updateTarget.getAttachFileSeq(), downloadKeyHexString, resultCode));
	}

	private boolean doUpdateResult(FileVoForUpdate fileVoForUpdate) throws IBException {
		// 파일을 업데이트함.
		return fileDao.updateFileDownloadKeyByFileGroupKeyAndFileSeq(fileVoForUpdate);
	}

	private List<DataFromFileTable> getFilesNotUploaded() throws IBException {
		return fileDao.findFilesNotUploaded();
	}

	public void handleExpirationFiles() throws IBException {
		// Expiry handling is a separate DAO update, unrelated to the upload loop.
		fileDao.updateExpiredFileStatus();
	}

	private void readATACF() {
		try {
			ataConf = BIZConfiguration.getInstance("ata.cf");
			cfRcsUploadUrlPort = ataConf.getInt("ata.port.fileupload.rcs", 14415);
		} catch (Exception e) {
			logger.error("readATACF Error", e);
		}
	}
}
