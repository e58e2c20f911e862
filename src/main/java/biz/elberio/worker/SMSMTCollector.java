/*
 * Polls the SMS MT tables of one database and pushes the rows it finds into up to three priority
 * queues (slow, fast, real), which init takes from a factory by database index. run keeps the
 * thread going through HA standby, lost connections and errors: it connects, sets up tables and
 * lookup data once, then loops calling enqueSMSMT, which drains the very fast, fast and normal
 * priorities in that order through callStoredProcedure. Between polls it prunes the duplicate
 * checker's recent-message cache at most every ten seconds, and it sleeps the DB polling interval
 * whenever a pass finds no rows.
 */
package biz.elberio.worker;

import biz.elberio.block.DupMsgChecker;
import biz.elberio.block.DupMsgCheckerFactory;
import biz.elberio.db.SMTDBHandler;
import biz.elberio.main.ATA;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.AtaQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StopWatch;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSMTCollector extends IBDBThread {

  static final Logger logger = LoggerFactory.getLogger(SMSMTCollector.class);

  /**
   * When either flag is set, initializeDB calls createSmtTable; both flags are also passed to
   * every selectSmtTable call.
   */
  private boolean useSmsMt;
  private boolean useCallback;

  private SMTDBHandler dbHandler;

  public void setUseSmsMt(boolean ynUseCol) {
    this.useSmsMt = ynUseCol;
  }

  public boolean getUseSmsMt() {
    return this.useSmsMt;
  }

  public void setUseCallback(boolean ynUse) {
    this.useCallback = ynUse;
  }

  public boolean getUseCallback() {
    return this.useCallback;
  }

  /**
   * The fast and real queues stay null unless cfUseSmsFast or cfUseSmsVeryFast is on, and
   * enqueSMSMT checks the same flags before it uses them.
   */
  private IBFlexNIOQue smsMtSlowQue = null;
  private IBFlexNIOQue smsMtFastQue = null;
  private IBFlexNIOQue smsMtRealQue = null;

  /**
   * Millisecond timestamps for removeRecentCache; lastTime stays zero until run sets it before the
   * first poll.
   */
  private long lastTime = 0L;
  private long currTime = 0L;
  DupMsgChecker dupChecker = null;
  
  public SMSMTCollector(ThreadGroup tg, String s) {
    super(tg, s);
  }

  /**
   * run and the DB methods use the handler, queues and duplicate checker set here, so this has to
   * be called first.
   */
  public void init() throws IBException {
    super.init();
    this.readATACF();
    this.readDBMSCF();

    smsMtSlowQue = AtaQueFactory.getSmsMtSlowQueInstance(cfDbIndex);
    if (cfUseSmsFast) {
      smsMtFastQue = AtaQueFactory.getSmsMtFastQueInstance(cfDbIndex);
    }
    if (cfUseSmsVeryFast) {
      smsMtRealQue = AtaQueFactory.getSmsMtRealQueInstance(cfDbIndex);
    }
    dupChecker = DupMsgCheckerFactory.getSmsInstance();
  }

  private void readATACF() throws IBException {

  }

  private void readDBMSCF() throws IBException {
    // One handler per cfDbIndex, taken from the SMTDBHandler factory.
    dbHandler = SMTDBHandler.getDBHander(cfDbIndex);  

  }

  public void shutdown() {
    if (dbHandler != null) dbHandler.close();
    logger.info("showdown is ok.");
  }

  /**
   * Returns false on any failure instead of throwing, so run can sleep cfRetryInterval and try
   * again; after an exception the handler is closed before the flag is cleared.
   */
  public boolean connectDB() {
    try {
      isConnectedDB = dbHandler.connect();
      
      if (isConnectedDB == false) return false;
      
      logger.debug("DB connection established.");
      
      return true;
      
    } catch (DBException e) {
      logger.error("DBException occurred when connecting database.", e);
      if (dbHandler != null) dbHandler.close();
      isConnectedDB = false;
      return false;
    } catch (Exception e) {
      logger.error("Exception occurred when connecting database.", e);
      if (dbHandler != null) dbHandler.close();
      isConnectedDB = false;
      return false;
    }
  }

  /**
   * run calls this on the first successful connection (isFirstRun), not after reconnects.
   * Privileges are tested only if the handler asks for it; then tables are created and the DB info
   * and ban list are loaded. Any failure closes the handler and clears isConnectedDB, so run
   * reconnects and repeats all of it.
   */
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

      if (useSmsMt || useCallback) {
        dbHandler.createSmtTable();
        logger.debug("sms mt table check ok.");
      }
      
      dbHandler.selectDbInfo();
      dbHandler.selectBanList();

      logger.info("DB connection established successfully.");

      return true;
    } catch (DBException e) {
      logger.error("DBException occurred when initializing database.", e);
      if (dbHandler != null) dbHandler.close();
      isConnectedDB = false;
      return false;
    } catch (IBException e) {
      logger.error("IBException occurred when initializing database.", e);
      if (dbHandler != null) dbHandler.close();
      isConnectedDB = false;
      return false;
    }
  }

  public void run() {

    int iCnt = 0;
    long term = 0;
    boolean isFirstRun = true;

    logger.debug("running normally...");

    while (true) {

      if (isInterrupted()) break;

      refresLasthWorkTime();// thread lifecycle check.

      // While this node is not the working HA node (ATA.doWork false), the thread only idles in
      // cfRetryInterval steps; the shutdown flag ends the thread.
      if (ATA.isShutdown == false) {
        if (ATA.doWork == false) {
          logger.debug("HA not doWorking...");
          ThreadUtil.sleep(cfRetryInterval);
          continue;
        }
      } else {
        logger.info("shutdown now...");
        break;
      }

      if (isConnectedDB == false) {
        if (connectDB() == false) {
          ThreadUtil.sleep(cfRetryInterval);
          continue;
        }
      }

      if (isFirstRun == true) {
        if (initializeDB() == false) {
          ThreadUtil.sleep(cfRetryInterval);
          continue;
        }
        isFirstRun = false;
      }

      // Starts the ten-second clock for removeRecentCache on the first pass only; a reconnect does
      // not reset it.
      if (lastTime == 0L) {
        lastTime = System.currentTimeMillis();
      }
      
      // 데이터가 없는 경우 dbPollingInterval 만큼 대기
      while (isConnectedDB == true && ATA.doWork == true) {
        
        refresLasthWorkTime();// thread lifecycle check.
        
        if (ATA.isShutdown == true) {
          logger.info("shutdown now...");
          break;
        }
        
        // A dropped handler ends the inner loop, and the outer loop then reconnects without
        // calling initializeDB again.
        if (dbHandler.isConnected() == false) {
          isConnectedDB = false;
          logger.info("disconnected DB...");
          break;
        }
        
        // Reset so that a pass that throws counts as empty and sleeps in finally.
        iCnt = 0;

        try {
          // checkDo lets the duplicate checker decide whether pruning runs at all, and
          // removeRecentCache then limits how often it runs.
          if (dupChecker.checkDo()) {
            removeRecentCache();
          }
          
          StopWatch sw = new StopWatch();
          term = 0;
          
          // Checking enable polling
          if (dbHandler.getDbPollingInterval() != 0) {
            // Number of rows moved to the queues over all priorities; term is the pass's elapsed
            // time, used only in the log.
            iCnt = enqueSMSMT();
            term = sw.getEllapsed();
          }
          
        } catch (DBException e) {
          if (ATA.isShutdown == false) {
            logger.error("DBException occurred when running.", e);
          }
          // A DB error drops the connection so the outer loop reconnects; the other exceptions
          // keep the connection and wait cfRetryInterval.
          if (dbHandler != null) dbHandler.close();
          isConnectedDB = false;
          
        } catch (SysException e) {
          if (ATA.isShutdown == false) {
            logger.error("SysException occurred when running.", e);
          }
          ThreadUtil.sleep(cfRetryInterval);
          
        } catch (IBException e) {
          if (ATA.isShutdown == false) {
            logger.error("IBException occurred when running.", e);
          }
          ThreadUtil.sleep(cfRetryInterval);
          
        } catch (Exception e) {
          if (ATA.isShutdown == false) {
            logger.error("Exception occurred when running.", e);
          }
          ThreadUtil.sleep(cfRetryInterval);
          
        } finally {

          // Unless the connection is shared or kept alive, it is closed after every pass, so each
          // poll goes back through the outer loop's connectDB.
          if (dbHandler.getDbShareYn() || dbHandler.getKeepAlive()) {
            // do nothing
          } else {
            dbHandler.close();
            isConnectedDB = false;
          }

          // An empty or failed pass waits the polling interval; a pass that found rows polls again
          // at once.
          if (iCnt <= 0) {
            logger.debug("no data, sleep during polling interval.");
            ThreadUtil.sleep(dbHandler.getDbPollingInterval());
          } else {
            logger.debug("make record count: " + iCnt + ", working time: " + term);
          }
        }
      } // end while

    } // end while
  } // end run
  
  /**
   * Example: lastTime 100000 and currTime 108000 give 8000 ms, under 10 * 1000, so nothing is
   * removed and true is returned; at 110000 or later removeRecentMsg runs and lastTime moves to
   * now. An exception is logged and reported as false.
   */
  private boolean removeRecentCache() {
    boolean ret = false;
    
    try {
      
      currTime = System.currentTimeMillis();
      if (currTime - lastTime >= 10 * 1000) {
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

  /**
   * Very fast rows go first, then fast, then normal. Each level repeats callStoredProcedure until
   * a call returns 0 or its count runs out. cfSmsVeryFastCnt of 999999 means no limit; any other
   * value caps the calls at that number. The fast and normal loops use <= and so allow one call
   * more than their count: cfSmsFastCnt 2 allows up to 3.
   */
  public int enqueSMSMT() throws IBException {
    int prcVFCnt = 0;
    int prcFCnt = 0;
    int prcNCnt = 0;
    int totalPrcCnt = 0;
    
    if (cfUseSmsVeryFast) {
      if (cfSmsVeryFastCnt == 999999) {
        /* loop until no more process */
        int i = 0;
        while (true) {
          prcVFCnt = this.callStoredProcedure(3);
          totalPrcCnt += prcVFCnt;
          if (prcVFCnt == 0) {
            break;
          }
          i++;
        }
        
      } else {
        for (int i = 0; i < cfSmsVeryFastCnt; i++) {
          // Very fast
          prcVFCnt = this.callStoredProcedure(3);
          totalPrcCnt += prcVFCnt;
          if (prcVFCnt == 0) {
            break; // 더이상 조회 데이터가 없으면 탈출.
          }
        }
      }
    }
    
    if (cfUseSmsFast) {
      for (int i = 0; i <= cfSmsFastCnt; i++) {
        // Fast
        prcFCnt = this.callStoredProcedure(2);
        totalPrcCnt += prcFCnt;
        if (prcFCnt == 0) {
          break; // 더이상 조회 데이터가 없으면 탈출.
        }
      }
    }
    
    for (int i = 0; i <= cfSmsNormalCnt; i++) {
      // normal
      prcNCnt = this.callStoredProcedure(1);
      totalPrcCnt += prcNCnt;
      if (prcNCnt == 0) {
        break; // 더이상 조회 데이터가 없으면 탈출.
      }
    }
    
    return totalPrcCnt;
  }

  /**
   * Picks the queue that matches the priority code. Any other priority leaves ret at 0, which ends
   * the calling loop. IBException passes through unchanged.
   */
  private int callStoredProcedure(int priority) throws IBException {
    int ret = 0;
    IBFlexNIOQue smsMtQue = null;
    try {

      // priority 1: normal(S), 2: fast(F), 3: very fast(VF)
      switch (priority) {
      
        case 1:
          smsMtQue = smsMtSlowQue;
          ret = dbHandler.selectSmtTable(smsMtQue, useSmsMt, useCallback, "S", cfEmmaId);
          break;

        case 2:
          smsMtQue = smsMtFastQue;
          ret = dbHandler.selectSmtTable(smsMtQue, useSmsMt, useCallback, "F", cfEmmaId);
          break;

        case 3:
          smsMtQue = smsMtRealQue;
          ret = dbHandler.selectSmtTable(smsMtQue, useSmsMt, useCallback, "VF", cfEmmaId);
          break;
      }
      
      return ret;

    } catch (IBException e) {
      throw e;
    }
  }

  /**
   * The later of this thread's and the handler's last work time, so work done inside the handler
   * also counts as activity.
   */
  protected long getLastWorkTime() {
    return lastWorkTime > dbHandler.getLastWorkTime() ? lastWorkTime : dbHandler.getLastWorkTime();
  }

}
