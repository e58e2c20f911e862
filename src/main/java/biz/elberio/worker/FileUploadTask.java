/*
 * Performs one maintenance pass per Timer execution. It waits until a JSCDBHandler connects, calls
 * moveMmtToLogPast when MMS is enabled, and deletes old log files when configured. It then closes
 * the connection, so each execution reconnects. init reads the settings and creates the handler,
 * so it must run before the task is scheduled. Executions that start 30 minutes or more after
 * their scheduled time do nothing.
 */
package biz.elberio.worker;

import biz.elberio.db.JSCDBHandler;
import biz.elberio.main.ATA;
import biz.elberio.worker.fileuploader.FileUploader;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileUploadTask extends TimerTask {
	static final Logger logger = LoggerFactory.getLogger(FileUploadTask.class);	

	protected BIZConfiguration ataConf = null;

	private JSCDBHandler dbHandler = null;
	private boolean isConnectedDB = false;

	protected int cfRetryInterval = 0;
	
	//Log 파일 삭제 관련
	private String cfLogDir = null;
	private boolean cfLogFileDelete = false;
	/**
	 * This value is overwritten by readATACF, whose default is 730 days.
	 */
	private int cfLogDelDayBetween = 370;

	//DB 설정 정보
	private int cfDbIndex = 0;
	
	//각 설정별 기능 사용 여부
	private boolean useSmsMt = false;
	private boolean useUrlMt = false;
	private boolean useMmsMt = false;
	
	private FileUploader fileUploader;

	private String cfAuthId;

	public FileUploadTask(int dbIndex){
		this.cfDbIndex = dbIndex;
	}

	public void setAuUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	public void setAuUseUrlMt(boolean useUrlMt) {
		this.useUrlMt = useUrlMt;
	}

	public void setAuUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	public void init() throws IBException {
		// 설정 파일 읽기.
		this.ataConf = BIZConfiguration.getInstance("ata.cf");
		readATACF();
		readDBMSCF();

		logger.info("file upload task is initiated.");
	}

	private void readATACF() throws IBException {
		String temp = null;

		try {
			this.cfAuthId = StringUtil.nvl(ataConf.get("auth.id"));			
			
			// retry.interval is in seconds. The default 10 gives 10000 ms between connection
			// attempts.
			this.cfRetryInterval = this.ataConf.getInt("retry.interval", 10) * 1000;
			
			//로그 경로 정보
			this.cfLogDir = this.ataConf.get("log.file.path", "./log/").trim();

			//로그 삭제 여부
			temp = StringUtil.nvl(this.ataConf.get("log.file.delete", "0"));
			// Deletion is off unless the configured string converts to true. An absent key
			// supplies "0".
			this.cfLogFileDelete = ConvertUtil.toBoolean(temp);

			//로그 삭제 기간
			this.cfLogDelDayBetween = this.ataConf.getInt("log.file.duration", 730);//day
			
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException {
		// 사용할 DB선언 TYPE 에 따른 DBHandelr 생성
		this.dbHandler = JSCDBHandler.getDBHander(this.cfDbIndex);
	}

	public void shutdown() {
		if (this.dbHandler != null) {
			this.dbHandler.close();
		}
		
		logger.info("job timertask showdown is ok.");
	}

	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");

			// On any exception the handler is closed and the flag cleared. A false result just
			// leaves the flag false.
			this.isConnectedDB = this.dbHandler.connect();
			if (!this.isConnectedDB) {
				return false;
			}

			logger.info("DB connection established successfully.");

			return true;
		} catch (DBException e) {

			logger.error("DBException occurred when connecting database.", e);

			if (this.dbHandler != null) {
				this.dbHandler.close();
			}

			this.isConnectedDB = false;

			return false;
		} catch (Exception e) {
			logger.error("IBException occurred when connecting database.", e);
			if (this.dbHandler != null) {
				this.dbHandler.close();
			}

			this.isConnectedDB = false;

			return false;
		}
	}

	public void run() {
		long interval = 0;

		// 작업 수행이 스케줄링된 시간과 현재 시간의 간격을 계산.
		interval = System.currentTimeMillis() - scheduledExecutionTime();

		// 간격이 30분을 넘기면 작업 수행을 하지 않음.
		if (interval >= 1800000L) {
			logger.debug("Too late, skip this execution, {}", interval);

			return;
		}

		// This loop blocks the Timer thread until a connection succeeds or shutdown is flagged,
		// retrying every cfRetryInterval. Later executions wait meanwhile and may then fail the
		// lateness check.
		while (true) {
			// 종료 처리.
			if (ATA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}
			
			if (!this.isConnectedDB && !connectDB()) {
				ThreadUtil.sleep(this.cfRetryInterval);
				continue;
			}
			
			if (this.isConnectedDB)
			{
				break;
			}
		}
		
		try {
			if (this.useMmsMt) {
				// Each job has its own try, so a failure in the MMT move still lets the log
				// deletion run.
				try {
					this.dbHandler.moveMmtToLogPast();
					
					logger.info("Moving of Past MMSMT has been performed successfully.");
				} catch (DBException e) {
					logger.error("DBException occurred when moving past MMSMT.", e);
				} catch (IBException e) {
					logger.error("IBException occurred when moving past MMSMT.", e);
				} catch (Exception e) {
					logger.error("Exception occurred when moving past MMSMT.", e);
				}
			}
			
			/* 로그 파일 삭제 설정 되어있을 때 */
			if (this.cfLogFileDelete) {
				try {
					FileUtil.deletePastFile(cfLogDir, this.cfLogDelDayBetween);
					logger.info("Past log file has been deleted successfully.");
				} catch (Exception e) {
					logger.error("Exception occurred when deleting past log files.", e);
				}
			}		
		} catch (Exception e) {
			logger.error("Master Exception occurred when procesing job timertask.", e);
		} finally {
			// The finally block runs after every execution, so the next one starts with the flag
			// false and connects again.
			this.dbHandler.close();
			this.isConnectedDB = false;
		}
	}
}
