/*
 * Runs a worker thread that connects to the database, creates the RCS file table once, and then,
 * at a configured interval, has the RCS uploader handle expired files and upload pending ones.
 * init must run before run, because it reads the interval and builds the DB handler and the
 * uploader. The handler is shared by this loop and the uploader. A lost or failed connection
 * clears isConnectedDB, which sends the outer loop back to reconnect. The ATA shutdown flag or an
 * interrupt ends the loop.
 */
package biz.elberio.worker;

import biz.elberio.db.RCSFileDBHandler;
import biz.elberio.main.ATA;
import biz.elberio.worker.fileuploader.FileSeeker;
import biz.elberio.worker.fileuploader.FileTransfer;
import biz.elberio.worker.fileuploader.RCSFileUploader;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 파일 전송을 위해서 파일을 첨부 전송시킨다.
 * 
 * <pre>
 * 환경설정파일명 : ata.cf
 * 변수명(기본값) : 의미
 * filesendscheduler.interval=10  : 파일 전송을 위해서 대기하는 시간(초단위, 최소 10초)
 * </pre>
 * 
 */
public class RCSFileSender extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(RCSFileSender.class);

	// DAO 클래스들
	private RCSFileDBHandler dbHandler = null;

	// 스레드 관련
	private long lastWorkTime = 0;
	private long currWorkTime = 0;

	// 환경변수 관련
	private int cfFileSenderInterval; // 파일전송 인터벌 (milisecond단위)

	private RCSFileUploader rcsfileUploader;
	
	public RCSFileSender() {
	}

	public RCSFileSender(ThreadGroup tg, String threadName) {
		super(tg, threadName);
	}

	/**
	 *
	 * @throws IBException
	 */
	public void init() throws IBException {
		super.init();
		readATACF();
		readDBMSCF();
		
		// The uploader gets the same handler built by readDBMSCF, so closing it here also cuts off
		// the uploader's database work.
		this.rcsfileUploader = new RCSFileUploader(this.dbHandler, new FileSeeker(), new FileTransfer());
	}

	/**
	 *
	 * @throws IBException
	 */
	private void readATACF() throws IBException {
		try {
			// ata.cf gives seconds and this converts them to milliseconds with a floor of 10
			// seconds: 3 becomes 3000 and is raised to 10000, while 30 becomes 30000.
			this.cfFileSenderInterval = ataConf.getInt("filesendscheduler.interval", 10) * 1000; // milisecond
			if (this.cfFileSenderInterval < 10000) {
				this.cfFileSenderInterval = 10000;
			}
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	/**
	 *
	 * @throws IBException
	 */
	private void readDBMSCF() throws IBException {
		this.dbHandler = RCSFileDBHandler.getDBHander(cfDbIndex);
	}

	/**
	 *
	 */
	public void shutdown() {
		if (this.dbHandler != null) {
			this.dbHandler.close();
		}
		logger.info("showdown is ok.");
	}

	/**
	 *
	 */
	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			this.isConnectedDB = this.dbHandler.connect();
			// A plain false from connect returns without closing the handler; run then sleeps
			// cfRetryInterval and tries again.
			if (!this.isConnectedDB) { return false; }
			logger.debug("DB connection established.");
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

		return true;
	}

	/**
	 * RCS 파일 테이블을 생성한다.
	 */
	public boolean initializeDB() {
		try {
			// Called only until it first succeeds; a failure closes the handler and clears
			// isConnectedDB, so the next pass reconnects before retrying table creation.
			this.dbHandler.createRcsFileTable();
			logger.info("DB connection established successfully.");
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

		return true;
	}

	/**
	 *
	 */
	public void run() {
		boolean isFirstRun = true;

		logger.debug("running normally...");

		// Starting the clock here means the first doSendFiles call sees a gap near zero and only
		// sleeps, so the first upload waits one full interval.
		this.lastWorkTime = System.currentTimeMillis();

		// *** 무한 루프 ***
		for (;;) {
			if (isInterrupted()) {
				break;
			}

			this.refresLasthWorkTime();

			// 프로세스 종료
			if (ATA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}

			// 최초수행이거나 이전에 DB연결 실패를 하게되면 DB연결을 기다리면서 실패하면 다시 무한루프 반복
			if (!this.isConnectedDB) {
				if (!this.connectDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
			}
			
			// 최초수행시 DB의 테이블을 초기화한다.
			// 이후부터는 연결이 실패되면 무한루프의 반복만 수행하고 DB 초기화는 수행하지않는다.
			if (isFirstRun) {
				// isFirstRun stays true until table creation succeeds, so later reconnects skip
				// this step.
				if (!this.initializeDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
				isFirstRun = false;
			}

			// DB연결된 상태가 되면 파일전송 처리를 수행한다.
			while (this.isConnectedDB) {
				// 스레드 실행시간 갱신
				this.refresLasthWorkTime();

				// 프로세스 종료
				if (ATA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}
				
				// 불법 disconnected된 경우 루프를 탈출한다.
				if (!this.dbHandler.isConnected()) {
					// Clearing the flag ends the inner loop, and the outer loop then reconnects.
					this.isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}
				
				// 연결이 끊기지 않은 경우에만 파일전송을 수행한다.
				this.doSendFiles();
			}
			// *** while 로직 끝 ***
		}
		// *** 무한 루프 끝 ***
	}

	/**
	 * 파일 업로드를 수행한다.<br>
	 */
	private void doSendFiles() {
		this.currWorkTime = System.currentTimeMillis();
		long diffWorkTime = this.currWorkTime - this.lastWorkTime;

		// With a 10000 ms interval, a call 10200 ms after the last work uploads; a call 4000 ms
		// after only sleeps.
		if (diffWorkTime >= this.cfFileSenderInterval) {
			try {
				this.rcsfileUploader.handleExpirationFiles();
				logger.debug("handle expiration files.");

				this.rcsfileUploader.doProcess();
				logger.debug("files upload.");
			} catch (DBException e) {
				if (!ATA.isShutdown) {
					logger.error("DBException occurred when uploading files", e);
				}
				if (this.dbHandler != null) {
					this.dbHandler.close();
				}
				// Only a DBException drops the connection; other failures keep it and retry at the
				// next interval.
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

			// Reset even after a failure, so a failing upload is retried only after another full
			// interval.
			this.lastWorkTime = System.currentTimeMillis();
		} // if - diffWorkTime

		// When the DB is neither shared nor keep-alive, the connection is closed after every pass,
		// so each cycle reconnects.
		if (!this.dbHandler.getDbShareYn() && !this.dbHandler.getKeepAlive()) {
			this.dbHandler.close();
			this.isConnectedDB = false;
		}

		// Sleeping on every call, whether or not it uploaded, keeps the inner loop from spinning.
		ThreadUtil.sleep(this.cfFileSenderInterval);
	}
}
