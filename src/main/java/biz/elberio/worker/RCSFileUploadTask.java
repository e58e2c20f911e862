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

/**
 * 지난 MMS MT의 로그 이동과 과거 로그파일 삭제를 주기적으로 수행하는 TimerTask.
 */
class RCSFileUploadTask extends TimerTask {
	static final Logger logger = LoggerFactory.getLogger(RCSFileUploadTask.class);

	// 환경변수 관련
	protected BIZConfiguration ataConf = null;
	private JSCDBHandler dbHandler = null;
	private boolean isConnectedDB = false;
	protected int cfRetryInterval = 0; // DB연결오류시 재연결을 위해서 대기시간(milisecond단위)
	private String cfLogDir = null;
	private boolean cfLogFileDelete = false;
	private int cfLogDelDayBetween = 370;
	private int cfDbIndex = 0; // dbms index
	private boolean useSmsMt = false; // SMS MT(SC) 사용여부 - 이 값에 따라서 스케쥴러등의 job이 결정됨
	private boolean useUrlMt = false; // URL MT(SC) 사용여부 - 이 값에 따라서 스케쥴러등의 job이 결정됨
	private boolean useMmsMt = false; // MMS MT(SC) 사용여부 - 이 값에 따라서 스케쥴러등의 job이 결정됨

	 private FileUploader fileUploader;

	private String cfAuthId;

	/**
	 *
	 * @param dbIndex DBMS INDEX
	 */
	public RCSFileUploadTask(int dbIndex) {
		this.cfDbIndex = dbIndex;
	}

	/**
	 * Sets whether SMS MT(SC) is used.
	 * 
	 * @param useSmsMt : true if the sms mt(SC) is used.
	 */
	public void setAuUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	/**
	 * Sets whether URL MT(SC) is used.
	 * 
	 * @param useUrlMt : true if the url mt(SC) is used.
	 */
	public void setAuUseUrlMt(boolean useUrlMt) {
		this.useUrlMt = useUrlMt;
	}

	/**
	 * Sets whether MMS MT(SC) is used.
	 * 
	 * @param useMmsMt : true if the mms mt(SC) is used.
	 */
	public void setAuUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	/**
	 *
	 * @throws IBException
	 */
	public void init() throws IBException {
		this.ataConf = BIZConfiguration.getInstance("ata.cf");
		this.readATACF();
		this.readDBMSCF();
		logger.info("file upload task is initiated.");
	}

	/**
	 *
	 * @throws IBException
	 */
	private void readATACF() throws IBException {
		String temp = null;

		try {
			this.cfAuthId = StringUtil.nvl(ataConf.get("auth.id"));
			// The setting is given in seconds and stored in milliseconds; the default of 10 gives
			// 10000 ms.
			this.cfRetryInterval = this.ataConf.getInt("retry.interval", 10) * 1000;
			this.cfLogDir = this.ataConf.get("log.file.path", "./log/").trim();
			// The default "0" keeps log file deletion off unless the setting is turned on.
			temp = StringUtil.nvl(this.ataConf.get("log.file.delete", "0"));
			this.cfLogFileDelete = ConvertUtil.toBoolean(temp);
			// Files older than this many days are deleted. The field's initial 370 is replaced by
			// this default of 730.
			this.cfLogDelDayBetween = this.ataConf.getInt("log.file.duration", 730);
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	/**
	 *
	 * @throws IBException
	 */
	private void readDBMSCF() throws IBException {
		this.dbHandler = JSCDBHandler.getDBHander(cfDbIndex);
	}

	/**
	 * 프로그램 정상종료시 호출된다. 파일업로드 TImerTask의 DBHandler를 close 시킨다.
	 */
	public void shutdown() {
		if (this.dbHandler != null) {
			this.dbHandler.close();
		}
		logger.info("job timertask showdown is ok.");
	}

	/**
	 *
	 */
	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			this.isConnectedDB = this.dbHandler.connect();
			if (!this.isConnectedDB) { return false; }
			logger.info("DB connection established successfully.");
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

		return true;
	}

	/**
	 * Runs job timertask.
	 */
	public void run() {
		// it is too late to execute this job.
		long interval = System.currentTimeMillis() - this.scheduledExecutionTime();
		// A run that starts 30 minutes or more after it was due is dropped, so a backlog does not
		// run back-to-back.
		if (interval >= 30 * 60 * 1000) { // 30 min
			logger.debug("Too late, skip this execution, {}", interval);
			return;
		}

		// DB connect
		for (;;) {
			if (ATA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}

			if (!this.isConnectedDB) {
				if (!this.connectDB()) {
					ThreadUtil.sleep(this.cfRetryInterval);
					continue;
				}
			}

			if (this.isConnectedDB) {
				break;
			}
		}

		try {
			// Only the MMS flag triggers the move. The SMS and URL flags only decide, in the
			// scheduler, whether the task is scheduled at all.
			if (this.useMmsMt) {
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

			// 로그파일 삭제 사용 여부 - 파일 삭제 실패시 에러만 로깅한다.
			if (this.cfLogFileDelete) {
				try {
					// A failure here is only logged and does not stop the DB from being closed in
					// the finally block.
					FileUtil.deletePastFile(this.cfLogDir, this.cfLogDelDayBetween);
					logger.info("Past log file has been deleted successfully.");
				} catch (Exception e) {
					logger.error("Exception occurred when deleting past log files.", e);
				}
			}
		} catch (Exception e) {
			// Master Catch.
			logger.error("Master Exception occurred when procesing job timertask.", e);
		} finally {
			// DB close
			this.dbHandler.close();
			this.isConnectedDB = false;
		}
	}
}
