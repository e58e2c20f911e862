/*
 * A polling worker thread that moves pending MMS MT rows from the database into file-backed sender
 * queues, split into slow, fast and very-fast queues. init reads the attachment path, builds the
 * DB handler and gets the queues and the duplicate checker. run then loops: it waits while the HA
 * flag is off, connects, creates tables once, and each pass may purge the recent-message cache
 * before pulling rows through enqueMMSMT and callStoredProcedure. Connection state lives in
 * isConnectedDB, which connectDB, initializeDB and run's error paths all clear on failure.
 */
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
import ib.frame.exception.SysException;
import ib.frame.util.StopWatch;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMSMTCollector extends IBDBThread {

	final static Logger    logger = LoggerFactory.getLogger(MMSMTCollector.class);
	/**
	 * Decides in initializeDB whether the MMS MT table is checked or created.
	 */
	private boolean        useMmsMt;

	String                 cfMmsMtFilePath;

	MMTDBHandler           dbHandler;
	
    private IBFlexNIOQue mmsMtSlowQue = null;
    private IBFlexNIOQue mmsMtFastQue = null;
    private IBFlexNIOQue mmsMtRealQue = null;

    /**
     * lastTime and currTime throttle removeRecentCache; lastTime starts at 0, so the first purge
     * always runs.
     */
    private long lastTime = 0;
    private long currTime = 0;
   
    DupMsgChecker dupChecker = null;
    
	public void setUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}
	public boolean getUseMmsMt() {
		return useMmsMt;
	}

	public MMSMTCollector() {
		super();
	}

	public MMSMTCollector(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void init() throws IBException {
		super.init();
		// The path must be read before the handler is built, because readDBMSCF passes it to the
		// handler.
		readATACF();
		readDBMSCF();
		
	    mmsMtSlowQue = AtaQueFactory.getMmsMtSlowQueInstance(cfDbIndex);
	    // The fast and very-fast queues stay null unless their flags are set; enqueMMSMT only uses
	    // them under the same flags.
	    if (cfUseMmsFast) {
		    mmsMtFastQue = AtaQueFactory.getMmsMtFastQueInstance(cfDbIndex);	    	
	    }
	    if (cfUseMmsVeryFast) {
		    mmsMtRealQue = AtaQueFactory.getMmsMtRealQueInstance(cfDbIndex);
	    }
	    
	    dupChecker = DupMsgCheckerFactory.getMmsInstance();
	}

	private void readATACF() throws IBException {
		try {
			// Falls back to ./attach_file/mmsmt/ and trims the value; any failure is rethrown as
			// ConfigurationException.
			this.cfMmsMtFilePath = ataConf.get("file.path.mmsmt","./attach_file/mmsmt/").trim();
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	void readDBMSCF() throws IBException {
		dbHandler = MMTDBHandler.getDBHander(
			cfDbIndex
		,	cfMmsMtFilePath
		);
	}

	public void shutdown() {
		if( dbHandler != null ) dbHandler.close();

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
		// Every failure path closes the handler and clears the flag, so run's next pass reconnects
		// from scratch.
		if( dbHandler != null ) dbHandler.close(); 
		isConnectedDB = false;
		return false;
	}

	public boolean initializeDB() {

		try {
			
			// check DB privileges if configured
			if (dbHandler.getCheckPrivilege()) {
				dbHandler.testDBPrivileges();
				logger.debug("DB privileges ok.");
			} else {
				logger.info("Skip DB privileges.");
			}

			// check or create common table
			dbHandler.createCommonTable();
			logger.debug("common table creation ok.");
			
			// check or create mmsmt table
			if( useMmsMt ) {
				dbHandler.createMmtTable();
				logger.debug("sms mt table check ok.");
			}
			
			// get db information
			dbHandler.selectDbInfo();
			dbHandler.selectBanList();
			
			logger.info("DB connection established successfully.");
			
			return true;

		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.",e);
		} catch (IBException e) {
			logger.error("IBException occurred when initializing database.",e);
		}
		if (dbHandler != null)
			dbHandler.close();
		isConnectedDB = false;
		return false;

	}

	public void run() {
		int iCnt = 0;
		long term = 0;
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

			if (!isConnectedDB) {
				if (!connectDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
			}
			// Tables are set up once per thread; if setup fails, isFirstRun stays true and it is
			// retried after the next connect.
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
				// The handler's own connection check can end the inner loop even when
				// isConnectedDB is still true.
				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}

				iCnt = 0;
				try {
					// Remove recent cache message
					if(dupChecker.checkDo()) {					
						removeRecentCache();
					}
					StopWatch sw = new StopWatch();
					term = 0;

					// A polling interval of 0 skips collecting, so iCnt stays 0 and the finally
					// block sleeps for that interval.
					if (dbHandler.getDbPollingInterval() != 0) {
						term = sw.getEllapsed();
						iCnt += enqueMMSMT();
					}

				} catch (MaxQueSizeExceededException e) {
					if (!ATA.isShutdown)
						logger.error("sender que file is full. collector doesn't work until free up space on the queue.", e.getRootCause());
					ThreadUtil.sleep(cfRetryInterval);
				} catch (DBException e) {
					if (!ATA.isShutdown)
						logger.error("DBException occurred when running.", e);
					if (dbHandler != null)
						dbHandler.close();
					// Only DB errors drop the connection, which sends control back to the outer
					// loop to reconnect.
					isConnectedDB = false;
				} catch(SysException e){
					if (!ATA.isShutdown)
							logger.error("SysException occurred when running.", e);
						ThreadUtil.sleep(cfRetryInterval);
				} catch(IBException e){
						if (!ATA.isShutdown)
							logger.error("IBException occurred when running.", e);
						ThreadUtil.sleep(cfRetryInterval);
				} catch(Exception e){
							if (!ATA.isShutdown)
								logger.error("Exception occurred when running.", e);
							ThreadUtil.sleep(cfRetryInterval);
				} finally {
					// Unless the connection is shared or kept alive, it is closed after every pass
					// and reopened on the next outer iteration.
					if ((!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) ) {
						dbHandler.close();
						isConnectedDB = false;
					}
					
					if( iCnt <= 0 ) {
						logger.debug("no data, sleep during polling interval.");
						ThreadUtil.sleep(dbHandler.getDbPollingInterval());
					} else {
						logger.debug("make record count: " + iCnt + ", working time: " + term);
					}
				}

			}
		}
		return;
	}    

    private boolean removeRecentCache()
    {
    	boolean ret = false;
    	try {
    		
    		currTime = System.currentTimeMillis();
    		// Purges at most once every 10000 ms; a skipped call still returns true.
    		if((currTime - lastTime) >= 10000) {
    			ret = dupChecker.removeRecentMsg();   
        		lastTime = System.currentTimeMillis();
    		} else {
    			ret = true;
    		}
		} catch (Exception e) {
			ret = false;
			logger.error("Exception occurred when removing recent cache message", e);
		}
    	return ret;
    }

	public int enqueMMSMT() throws IBException {
		int prcVFCnt =0;
		int prcFCnt =0;
		int prcNCnt =0;
		int i = 0, totalPrcCnt = 0;

		// Priorities run very fast, then fast, then normal, so higher ones drain first in each
		// pass.
		if (cfUseMmsVeryFast) {
			// 999999 means: keep collecting until nothing is left
			if (cfMmsVeryFastCnt == 999999) {
				i = 0;

				while ((prcVFCnt = callStoredProcedure(3)) != 0) {
					totalPrcCnt += prcVFCnt;
					i++;
				}
				totalPrcCnt += prcVFCnt;
			} else {
				// Here the loop makes up to cfMmsVeryFastCnt calls and stops at the first empty
				// result.
				for (i = 0; i < cfMmsVeryFastCnt; i++) {

					prcVFCnt = callStoredProcedure(3);
					totalPrcCnt += prcVFCnt;
					if (prcVFCnt == 0) {
						break;
					}
				}
			}
		}

		if (cfUseMmsFast) {
			// The <= bound allows cfMmsFastCnt + 1 calls, e.g. a count of 2 gives up to 3 calls;
			// the normal loop below is bounded the same way.
			for (i = 0; i <= cfMmsFastCnt; i++) {
				prcFCnt = callStoredProcedure(2);
				totalPrcCnt += prcFCnt;
				if (prcFCnt == 0) {
					break;
				}
			}
		}

		for (i = 0; i <= cfMmsNormalCnt; i++) {
			prcNCnt = callStoredProcedure(1);
			totalPrcCnt += prcNCnt;
			if (prcNCnt == 0) {
				break;
			}
		}

		// The total becomes iCnt in run; 0 there means sleep for the polling interval.
		return totalPrcCnt;
	}

	// priority: 1 = slow, 2 = fast, 3 = very fast
	private int callStoredProcedure( int priority ) throws IBException {
		// Any priority other than 1, 2 or 3 hits the default branch and returns 0 without touching
		// a queue.
		int ret = 0;
		IBFlexNIOQue mmsMtQue = null; 
		long queSize = 0;
		String queName = null;
		try {	
			switch(priority) {
				case 1 :
					  mmsMtQue = mmsMtSlowQue;
					  queSize = mmsMtQue.getFileLength();
					  queName = mmsMtQue.getQueName();
					  // A queue file over 1,500,000,000 bytes stops collection for this priority;
					  // run catches the exception and waits before retrying.
					  if (queSize > 1500000000L){
						  logger.error("QUE INFO: que_name={}.que/que_size={}bytes",queName,queSize);
						  throw new MaxQueSizeExceededException("an error occurred because real sender queue limit size exceeded.");
					  }
					  // The code passed with the queue (S, F or VF) tags the priority in the
					  // handler's select.
					  ret = dbHandler.selectMmtTable(mmsMtQue, "S", cfEmmaId);
					  break;
					  
				case 2 : 
					  mmsMtQue = mmsMtFastQue;
					  queSize = mmsMtQue.getFileLength();
					  queName = mmsMtQue.getQueName();
					  if (queSize > 1500000000L){
						  logger.error("QUE INFO: que_name={}.que/que_size={}bytes",queName,queSize);
						  throw new MaxQueSizeExceededException("an error occurred because real sender queue limit size exceeded.");
					  }
					  ret = dbHandler.selectMmtTable(mmsMtQue, "F", cfEmmaId);
					  break;
					  
				case 3 : 
					  mmsMtQue = mmsMtRealQue;
					  queSize = mmsMtQue.getFileLength();
					  queName = mmsMtQue.getQueName();
					  if (queSize > 1500000000L){
						  logger.error("QUE INFO: que_name={}.que/que_size={}bytes",queName,queSize);
						  throw new MaxQueSizeExceededException("an error occurred because real sender queue limit size exceeded.");
					  }
					  ret = dbHandler.selectMmtTable(mmsMtQue, "VF", cfEmmaId);
					  break;
				default :
					  break;
			}
			return ret;
		} catch( IBException e ) {
			throw e;
		}
	}

	@Override
	protected long getLastWorkTime() {
		// Reports the later of this thread's own work time and the handler's, so time spent inside
		// DB calls counts as activity.
		return (lastWorkTime > dbHandler.getLastWorkTime()) ? lastWorkTime : dbHandler.getLastWorkTime();
	}
	
}
