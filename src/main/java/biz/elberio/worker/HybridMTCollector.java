package biz.elberio.worker;

import biz.elberio.block.DupMsgChecker;
import biz.elberio.block.DupMsgCheckerFactory;
import biz.elberio.db.MMTDBHandler;
import biz.elberio.exception.MaxQueSizeExceededException;
import biz.elberio.main.ATA;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.AtaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hybrid MT collector (message types 3001, 3002, 3004, broadcasts and attachments): reads the
 * hybrid MT tables through the hybrid handler and feeds the MMS MT queues, very fast (VF), fast (F)
 * then normal (S), like MMSMTCollector.
 */
public class HybridMTCollector extends IBDBThread {

	static final Logger logger = LoggerFactory.getLogger(HybridMTCollector.class);

	private boolean useMmsMt;

	private String cfMmsMtFilePath;

	private MMTDBHandler dbHandler;

	private IBFlexNIOQue mmsMtSlowQue = null;
	private IBFlexNIOQue mmsMtFastQue = null;
	private IBFlexNIOQue mmsMtRealQue = null;

	private long lastTime = 0;

	DupMsgChecker dupChecker = null;

	public HybridMTCollector() {
		super();
	}

	public HybridMTCollector(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void setUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	public boolean getUseMmsMt() {
		return useMmsMt;
	}

	public void init() throws IBException {
		super.init();
		try {
			cfMmsMtFilePath = ataConf.get("file.path.mmsmt", "./attach_file/mmsmt/").trim();
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
		dbHandler = MMTDBHandler.getDBHander(cfDbIndex, cfMmsMtFilePath, true);

		mmsMtSlowQue = AtaQueFactory.getMmsMtSlowQueInstance(cfDbIndex);
		if (cfUseMmsFast) {
			mmsMtFastQue = AtaQueFactory.getMmsMtFastQueInstance(cfDbIndex);
		}
		if (cfUseMmsVeryFast) {
			mmsMtRealQue = AtaQueFactory.getMmsMtRealQueInstance(cfDbIndex);
		}

		dupChecker = DupMsgCheckerFactory.getMmsInstance();
	}

	public void shutdown() {
		if (dbHandler != null) dbHandler.close();

		logger.info("showdown is ok.");
	}

	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			isConnectedDB = dbHandler.connect();
			if (!isConnectedDB) {
				return false;
			}
			logger.debug("DB connection established.");
			return true;
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e);
		} catch (Exception e) {
			logger.error("Exception occurred when connecting database.", e);
		}
		if (dbHandler != null) dbHandler.close();
		isConnectedDB = false;
		return false;
	}

	public boolean initializeDB() {
		try {
			if (dbHandler.getCheckPrivilege()) {
				dbHandler.testDBPrivileges();
				logger.debug("DB privileges ok.");
			} else {
				logger.info("Skip DB privileges.");
			}

			dbHandler.createCommonTable();
			logger.debug("common table creation ok.");

			if (useMmsMt) {
				dbHandler.createMmtTable();
				logger.debug("hybrid mt table check ok.");
			}

			dbHandler.selectDbInfo();

			logger.info("DB connection established successfully.");
			return true;
		} catch (IBException e) {
			logger.error("IBException occurred when initializing database.", e);
		}
		if (dbHandler != null) dbHandler.close();
		isConnectedDB = false;
		return false;
	}

	public void run() {
		int iCnt = 0;
		boolean isFirstRun = true;

		logger.debug("running normally...");
		while (!isInterrupted()) {
			refresLasthWorkTime();
			if (ATA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}
			if (!ATA.doWork) {
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}
			if (!isConnectedDB && !connectDB()) {
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}
			// tables are checked once per thread; a failure is retried after reconnecting
			if (isFirstRun) {
				if (!initializeDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
				isFirstRun = false;
			}

			while (isConnectedDB && ATA.doWork) {
				refresLasthWorkTime();
				if (ATA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}
				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}

				iCnt = 0;
				try {
					if (dupChecker.checkDo()) {
						removeRecentCache();
					}
					// a polling interval of 0 switches collecting off
					if (dbHandler.getDbPollingInterval() != 0) {
						iCnt = enqueHybridMT();
					}
				} catch (MaxQueSizeExceededException e) {
					if (!ATA.isShutdown)
						logger.error("sender que file is full. collector doesn't work until free up space on the queue.", e.getRootCause());
					ThreadUtil.sleep(cfRetryInterval);
				} catch (DBException e) {
					if (!ATA.isShutdown)
						logger.error("DBException occurred when running.", e);
					dbHandler.close();
					isConnectedDB = false;
				} catch (Exception e) {
					if (!ATA.isShutdown)
						logger.error("Exception occurred when running.", e);
					ThreadUtil.sleep(cfRetryInterval);
				} finally {
					if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
						dbHandler.close();
						isConnectedDB = false;
					}
					// sleeps only after a pass that found nothing, so a backlog drains at once
					if (iCnt <= 0) {
						logger.debug("no data, sleep during polling interval.");
						ThreadUtil.sleep(dbHandler.getDbPollingInterval());
					} else {
						logger.debug("make record count: " + iCnt);
					}
				}
			}
		}
	}

	/** Purges the duplicate-check cache at most once every 10 s. */
	private void removeRecentCache() {
		try {
			if (System.currentTimeMillis() - lastTime >= 10000) {
				dupChecker.removeRecentMsg();
				lastTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			logger.error("Exception occurred when removing recent cache message", e);
		}
	}

	private int enqueHybridMT() throws IBException {
		int cnt = 0, total = 0;

		if (cfUseMmsVeryFast) {
			// 999999: until nothing is left
			for (int i = 0; cfMmsVeryFastCnt == 999999 || i < cfMmsVeryFastCnt; i++) {
				total += (cnt = enque(mmsMtRealQue, "VF"));
				if (cnt == 0) break;
			}
		}
		if (cfUseMmsFast) {
			for (int i = 0; i <= cfMmsFastCnt; i++) {
				total += (cnt = enque(mmsMtFastQue, "F"));
				if (cnt == 0) break;
			}
		}
		for (int i = 0; i <= cfMmsNormalCnt; i++) {
			total += (cnt = enque(mmsMtSlowQue, "S"));
			if (cnt == 0) break;
		}
		return total;
	}

	private int enque(IBFlexNIOQue que, String priority) throws IBException {
		long queSize = que.getFileLength();
		if (queSize > 1500000000L) {
			logger.error("QUE INFO: que_name={}.que/que_size={}bytes", que.getQueName(), queSize);
			throw new MaxQueSizeExceededException("an error occurred because real sender queue limit size exceeded.");
		}
		return dbHandler.selectMmtTable(que, priority, cfEmmaId);
	}

	@Override
	protected long getLastWorkTime() {
		return (lastWorkTime > dbHandler.getLastWorkTime()) ? lastWorkTime : dbHandler.getLastWorkTime();
	}
}
