/*
 * Uploads pending attachment rows to a message server and writes each outcome back to the
 * database. doProcess asks FileDao for rows not yet uploaded, then sends each one through
 * FileTransfer, either as a local file or as content fetched from a URL, and stores the returned
 * download key and code. A row that fails for any reason other than a DBException is marked E922
 * and the loop moves on. A DBException stops the whole run. The upload endpoint is fixed at
 * construction from the first configured message address and a port read from ata.cf.
 */
package biz.elberio.worker.fileuploader;

import biz.elberio.constant.BgmsConst;
import biz.elberio.db.FileDao;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.vo.fileuploader.FileVoForUpdate;
import biz.elberio.vo.fileuploader.ResultOfTransfer;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ATA_HYBRID_MT_FILE 테이블에 업로드할 파일정보가 등록되면 처리 
 *
 */
public class FileUploader{

	private Logger logger = LoggerFactory.getLogger(FileUploader.class);
	
	protected BIZConfiguration ataConf = null;
	
	private final FileDao fileDao;
	private final FileSeeker fileSeeker;
	private final FileTransfer fileTransfer;
	private final String uploadUrl;

	/**
	 * Set from ata.port.fileupload.mms with 14415 as the default. If loading the config throws, it
	 * keeps its initial value of 0.
	 */
	protected int cfUploadUrlPort; // conf파일에 파일업로드용 포트번호

	public FileUploader(FileDao fileDao, FileSeeker fileSeeker, FileTransfer fileTransfer) {
		// This must run before the URL is built below, because the port it sets becomes part of
		// that URL.
		readATACF();
		this.fileDao = fileDao;
		this.fileSeeker = fileSeeker;
		this.fileTransfer = fileTransfer;

		String ipPort = BgmsConst.msgIpPortList.get(0);
		String ip = ipPort.substring(0, ipPort.indexOf(":"));
		this.uploadUrl = "http://" + ip + ":" + cfUploadUrlPort + "/uploads";
	}

	public void doProcess() throws Exception {
		List<DataFromFileTable> filesNotUploaded = getFilesNotUploaded();
		uploadFilesAndUpdateResult(filesNotUploaded);
	}

	// upload
	private void uploadFilesAndUpdateResult(List<DataFromFileTable> filesNotUploaded) throws Exception{
		// A null list means there is nothing to do, and an empty list simply skips the loop.
		if(filesNotUploaded == null) return;
		for (DataFromFileTable data : filesNotUploaded) {
			try {

				String file_path = data.getAttachFilePath();
				String file_url = data.getAttachFileUrl();
				// 1. 파일전송작업 수행
				if ( file_path != null && file_path.length() > 0 ) {
					File file = fileSeeker.readFile(file_path, null); // 파일경로로 File객체 생성

					ResultOfTransfer resultOfTransfer = fileTransfer.doTransfer(uploadUrl, file);
					logger.info("file upload result - " + data.getAttachFileGroupKey() + "/" + data.getAttachFileSeq() + "/" + resultOfTransfer);

					// A false return from the DAO counts as a failure and sends the row to the
					// E922 handler below.
					if(!updateResult(data, resultOfTransfer)) throw new Exception("update error - " + data); // 2. 다운로드 키 및 서버 처리결과 업데이트
				} else if (file_url != null && file_url.length() > 0 ) {
					
					// The remote content streams straight into the upload with no temp file. The
					// part name joins group key and sequence with a .jpg suffix, so group G1 and
					// seq 2 give G1_2.jpg.
					URL url = new URL(file_url);
	                URLConnection connection = url.openConnection();
	                InputStream inputStream = connection.getInputStream();
					ResultOfTransfer resultOfTransfer;
					try {
						resultOfTransfer = fileTransfer.doTransferMMS(uploadUrl, inputStream, data.getAttachFileGroupKey() + "_" + data.getAttachFileSeq() + ".jpg");
					} finally {
						// Closed in finally so the connection's stream is released even when the
						// upload throws.
						inputStream.close();
					}
					logger.info("file upload result - " + data.getAttachFileGroupKey() + "/" + data.getAttachFileSeq() + "/" + resultOfTransfer);

					if(!updateResult(data, resultOfTransfer)) throw new Exception("update error - " + data); // 2. 다운로드 키 및 서버 처리결과 업데이트
				} else{
					throw new Exception("This is not file. Check your file path.");
				}
			} catch (DBException e) {
				// Database errors are rethrown wrapped, so the run stops instead of recording E922
				// through the DAO that just failed.
				throw new DBException(e);
			} catch (Exception e) {
				//이미 첨부파일이 삭제됐거나 유효하지 않은 경우 또는 http통신상의 문제
				//처리결과를 E922로 업데이트한다.
				logger.error(e.getMessage(), e);
				try {
					// If this update also fails it is only logged, and the loop goes on to the
					// next row.
					updateResult(data, "E922");
				} catch (Exception e2) {
					logger.error(e2.getMessage(), e2);
				}
			}
		}
	}

	private void checkIfAvailableFileData(String fileDataString) throws Exception{
		if(fileDataString != null){
			if(Pattern.matches("[_?@|^]", fileDataString)) throw new Exception("Check your attach_file_path and attach_file_url in ata_hybrid_mt_file table (cannot use '_','?','@'");
		}
	}

	/**
	 * A null result still updates the row, storing a null key and an empty code.
	 */
	private boolean updateResult(DataFromFileTable updateTarget, ResultOfTransfer resultOfTransfer) throws IBException{
		String downloadKeyHexString = null;
		String code = "";
		if(resultOfTransfer != null){
			downloadKeyHexString = resultOfTransfer.getDownloadKey();
			code = resultOfTransfer.getCode();
		}
		return  doUpdateResult(new FileVoForUpdate(updateTarget.getAttachFileGroupKey(), updateTarget.getAttachFileSeq(), downloadKeyHexString, code));
	}

	/**
	 * Used for failures. The key is stored as null and the given code, E922 from the loop, is
	 * written.
	 */
	private boolean updateResult(DataFromFileTable updateTarget, String resultCode) throws IBException{
		String downloadKeyHexString = null;
		return doUpdateResult(new FileVoForUpdate(updateTarget.getAttachFileGroupKey(), updateTarget.getAttachFileSeq(), downloadKeyHexString, resultCode));
	}

	private String getHexString(String downloadKey) {
		return Hex.encodeHexString(downloadKey.getBytes(BgmsConst.CHARSET)); // 파일키를 Hex로 전환해두기
	}

	private boolean doUpdateResult(FileVoForUpdate fileVoForUpdate) throws IBException {
		// 파일을 업데이트함.
		return fileDao.updateFileDownloadKeyByFileGroupKeyAndFileSeq(fileVoForUpdate);
	}

	private List<DataFromFileTable> getFilesNotUploaded() throws IBException {
		return fileDao.findFilesNotUploaded();
	}

	/**
	 * Independent of doProcess: it asks the DAO to mark expired files and uploads nothing.
	 */
	public void handleExpirationFiles() throws IBException {
		fileDao.updateExpiredFileStatus();
	}

	private void readATACF() {
		try {
			ataConf = BIZConfiguration.getInstance("ata.cf");
			cfUploadUrlPort = ataConf.getInt("ata.port.fileupload.mms", 14415);
		} catch (Exception e) {
			logger.error("readATACF Error", e);
		}
	}
}
