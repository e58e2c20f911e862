/*
 * Runs a worker thread that, when MMS MT is enabled, periodically handles expired files and
 * uploads files through a FileUploader backed by a FileDBHandler. run has an outer loop that
 * connects or reconnects and creates the MMT table after the first successful connection. Inside
 * it, an inner loop calls doSendFiles until the connection drops or shutdown is flagged.
 * doSendFiles does the work once per interval and sleeps that interval on every call. It may also
 * close the connection, which forces a reconnect on the next outer pass. init must precede run
 * because it builds the handler and the uploader.
 */
package biz.elberio.worker;

import biz.elberio.db.FileDBHandler;
import biz.elberio.main.ATA;
import biz.elberio.worker.fileuploader.FileSeeker;
import biz.elberio.worker.fileuploader.FileTransfer;
import biz.elberio.worker.fileuploader.FileUploader;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSender extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(FileSender.class);

	private FileDBHandler dbHandler = null;
	private boolean auUseMmsMt;
	private long lastWorkTime = 0;
	private long currWorkTime = 0;
	private int cfFileSenderInterval;
	private boolean isFileSenderWorkingTime = false;
	private FileUploader fileUploader;
	
	public FileSender() {
		super();
	}

	public FileSender(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void setAuUseMmsMt(boolean auuseMmsMt) {
		this.auUseMmsMt = auuseMmsMt;
	}

	public void init() throws IBException {
		super.init();
		
		readATACF();
		readDBMSCF();
		fileUploader = new FileUploader(this.dbHandler, new FileSeeker(), new FileTransfer());
	}

	private void readATACF() throws IBException {
		try {
			//File sender 작업 시간 간격
			this.cfFileSenderInterval = this.ataConf.getInt("filesendscheduler.interval", 10) * 1000;
			if(this.cfFileSenderInterval < 1000 * 10)
			{
				this.cfFileSenderInterval = 1000 * 10;
			}
			
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException {
		this.dbHandler = FileDBHandler.getDBHander(this.cfDbIndex);
	}

	public void shutdown() {
		if (this.dbHandler != null) {
			this.dbHandler.close();
		}
		logger.info("showdown is ok.");
	}

	/**
	 * Returns the handler's connect result. On any exception it closes the handler and clears the
	 * flag, so run's retry loop starts again from a disconnected state.
	 */
	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			this.isConnectedDB = this.dbHandler.connect();
			if (!this.isConnectedDB) {
				return false;
			}

			logger.debug("DB connection established.");
			return true;
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e);
			if (this.dbHandler != null) {
				this.dbHandler.close();
			}
			this.isConnectedDB = false;
			return false;
		} catch (Exception e) {
			logger.error("Exception occurred when connecting database.", e);
			if (this.dbHandler != null) {
				this.dbHandler.close();
			}
			this.isConnectedDB = false;
			return false;
		}
	}
	
	public boolean initializeDB()
	{
		try
		{		
			// Only the MMS setting needs a table. With it off, this returns true without touching
			// the database.
			if (this.auUseMmsMt) {
				this.dbHandler.createMmtTable();
			}
	
			logger.info("DB connection established successfully.");
	
			return true;
		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.", e);
			if (this.dbHandler != null) {
				this.dbHandler.close();
			}
			this.isConnectedDB = false;
			return false;
		} catch (IBException e) {
			logger.error("IBException ", e);
			if (this.dbHandler != null) {
				this.dbHandler.close();
			}
			this.isConnectedDB = false;
			return false;
		}	
	}

	public void run() {
		boolean isFirstRun = true;

		logger.debug("running normally...");

		// 작업 수행주기
		this.lastWorkTime = System.currentTimeMillis();

		while (!isInterrupted()) {

			refresLasthWorkTime();
			if (ATA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}

			if (!this.isConnectedDB && !connectDB()) {
				ThreadUtil.sleep(this.cfRetryInterval);
				continue;
			}
			
			// Table 생성이 최초 1회만 되게 하기 위해 (최초 DB Connection이 될때)
			if(isFirstRun)
			{
				// On failure isFirstRun stays true, so initialization is tried again after the
				// next successful connection.
				if(!initializeDB())
				{
					ThreadUtil.sleep(this.cfRetryInterval);
					continue;
				}
				else
				{
					isFirstRun = false;
				}
			}
			
			while (this.isConnectedDB) {
				refresLasthWorkTime();
				if (ATA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}

				// Catches a connection that doSendFiles closed or that dropped underneath, and
				// returns to the outer loop to reconnect.
				if (!this.dbHandler.isConnected()) {
					this.isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}
				
				doSendFiles();
			}// while(this.isConnectedDB)

		}// while(!isInterrupted())
	}
	
	private void doSendFiles() {
		this.currWorkTime = System.currentTimeMillis();
		// lastWorkTime is set when run begins, so the first call normally skips the work. The work
		// first runs about one interval later, after the sleep at the end of this method.
		if (this.currWorkTime - this.lastWorkTime >= this.cfFileSenderInterval) {
			if (this.auUseMmsMt) {
				try {
					fileUploader.handleExpirationFiles();
					logger.debug("handle expiration files.");
					fileUploader.doProcess();
					logger.debug("files upload.");
				} catch (DBException e) {
					if (!ATA.isShutdown) {
						logger.error("DBException occurred when uploading files", e);
					}

					if (this.dbHandler != null) {
						this.dbHandler.close();
					}

					this.isConnectedDB = false;
				} catch (SysException e) {
					if (!ATA.isShutdown) {
						logger.error("SysException occurred when uploading files.", e);
					}
				} catch (Exception e) {
					if (!ATA.isShutdown) {
						logger.error("Exception occurred when uploading files.", e);
					}
				}
			}
			
			// The time is taken after the work finishes, so slow uploads push the next run back.
			this.lastWorkTime = System.currentTimeMillis();
		}

		// When the handler neither shares its connection nor keeps it alive, the connection is
		// closed after every call. It is reopened on the next pass of run's outer loop, and
		// isFirstRun is already false by then.
		if (!this.dbHandler.getDbShareYn() && !this.dbHandler.getKeepAlive()) {
			this.dbHandler.close();
			this.isConnectedDB = false;
		}
		
		ThreadUtil.sleep(this.cfFileSenderInterval);
	}
}
