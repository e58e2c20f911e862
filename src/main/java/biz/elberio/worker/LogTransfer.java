/*
 * Long-running worker thread that moves MMS MT result rows into the log table at intervals through
 * an RPTDBHandler. init() reads the working window, interval and feature switches from ata.cf and
 * gets the handler for cfDbIndex. run() loops, reconnecting with retries, and creates the MMS MT
 * table once after the first successful connection. It calls moveToLogTable() only inside the
 * configured time window. When the database is neither shared nor kept alive, the connection is
 * closed after each cycle, which drops run() back to its outer loop to reconnect.
 */
package biz.elberio.worker;

import biz.elberio.db.RPTDBHandler;
import biz.elberio.main.ATA;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MMSMT 결과를 주기적으로 로그 테이블로 이동하는 Thread Class임
 */

public class LogTransfer extends IBDBThread {

    static final Logger logger = LoggerFactory.getLogger(LogTransfer.class);
    
    private RPTDBHandler dbHandler = null;
    
    private boolean auUseSmsMt;
    private boolean auUseCallback;
    private boolean auUseMmsMt;  

    //common
    private boolean cfUseMtRpt;
    /**
     * Set at the start of run() and after each move; moveToLogTable() compares against it so moves
     * are at least cfLogMoveInterval apart.
     */
    private long lastWorkTime = 0;
    private long currWorkTime = 0;
     
   
    //logmove
    private String cfLogMoveStartTime;
    private String cfLogMoveEndTime;
    private int  cfLogMoveInterval;
    /**
     * checkWorkingTime() recomputes this on every pass of the inner loop.
     */
    private boolean isLogMoveWorkingTime = false;
    private boolean cfUseHybridMTCollector = false;
    private boolean cfUseRCSCollector = false;


    public LogTransfer(){}
    
    public LogTransfer(ThreadGroup tg, String name) {
        super(tg,name);
    }

    public void setAuUseSmsMt(boolean auUseSmsMt) {
        this.auUseSmsMt = auUseSmsMt;
    }

    public void setAuUseCallback(boolean auUseCallback) {
    	this.auUseCallback = auUseCallback;
    }
    
    public void setAuUseMmsMt(boolean auuseMmsMt) {
        this.auUseMmsMt = auuseMmsMt;
    }

    public void init() throws IBException {
        super.init();
        readATACF();
        readDBMSCF();
    }

    //read ata.cf
    private void readATACF() throws IBException {

        try {
            String temp         = null;
            temp                = StringUtil.nvl(ataConf.get("que.use.mtrpt","1"));
            this.cfUseMtRpt     = ConvertUtil.toBoolean(temp);
            cfLogMoveStartTime  = ataConf.get("runtime.logtransfer.start","00:00").trim();
            cfLogMoveEndTime    = ataConf.get("runtime.logtransfer.end","24:00").trim();
            // The config value is in seconds and is stored in milliseconds: the default 60 becomes
            // 60000 ms. It serves as both the sleep between cycles and the minimum gap between
            // moves.
            cfLogMoveInterval   = ataConf.getInt("logtransfer.interval",60) * 1000;
            
            // Only the exact value "1", after trimming, enables the option; "true" or "yes" leave
            // it false.
            cfUseHybridMTCollector = (ataConf.get("process.use.hybridmtcollector", "0").trim().equals("1"))? true : false;
            cfUseRCSCollector = (ataConf.get("process.use.rcscollector", "0").trim().equals("1"))? true : false;
        }
        catch (Exception e) {
            throw new SysException(e.getMessage(), e);
        }
    }    
    
    //read dbms.cf
    private void readDBMSCF() throws IBException {

        dbHandler = RPTDBHandler.getDBHander(this.cfDbIndex);
    }
    
    public void shutdown() {
      if (dbHandler != null) {
          dbHandler.close();
      }
      logger.info("showdown is ok.");
    }
    
    public boolean connectDB(){
        
        try {
            logger.debug("Trying DB connection...");
            isConnectedDB = dbHandler.connect();
            if (! isConnectedDB )
                return false;
            logger.debug("DB connection established.");
            return true;
        } catch (DBException e) {
            logger.error("DBException occurred when connecting database.", e);
            if (dbHandler != null)
                dbHandler.close();
            isConnectedDB = false;
            return false;
        } catch (Exception e) {
            logger.error("Exception occurred when connecting database.", e);
            if (dbHandler != null)
                dbHandler.close();
            isConnectedDB = false;
            return false;
        }
    }
    
    /**
     * Creates the MMS MT table only when both MMS MT and MT reports are enabled; otherwise it just
     * returns true. On failure the connection is closed so run() reconnects before trying again.
     */
    public boolean initializeDB() {
        
        try {
            if (auUseMmsMt && cfUseMtRpt) {
                dbHandler.createMmtTable();    
            }
            logger.info("DB connection established successfully.");
            return true;
        } catch (DBException e) {
            logger.error("DBException occurred when initializing database.", e);
            if (dbHandler != null)
                dbHandler.close();
            isConnectedDB = false;
            return false;
        } catch (IBException e) {
            logger.error("IBException ",e);
          if (dbHandler != null)
              dbHandler.close();
          isConnectedDB = false;
          return false;
        }	
    }

    public void run() {

        // Stays true until initializeDB() succeeds, so table creation is retried after each
        // reconnect until it works.
        boolean isFirstRun = true;

        logger.debug("running normally...");
        lastWorkTime = System.currentTimeMillis();

        while (true == true) {
        	
            if (isInterrupted()) break;

            refresLasthWorkTime();
        
            if (ATA.isShutdown) {
              logger.info("shutdown now...");
                break;
            }
        
            // Failed connections are retried every cfRetryInterval ms without leaving the loop.
            if (!isConnectedDB ) {
                if (!connectDB()) {
                    ThreadUtil.sleep(cfRetryInterval);
                    continue;
                }
            }

            if (isFirstRun) {
            	if (!initializeDB()) {
                    ThreadUtil.sleep(cfRetryInterval);
                    continue;
            	}
            	isFirstRun = false;
            }
                        
            // Breaking out of this loop returns to the outer loop, which handles shutdown,
            // interruption and reconnection.
            while (isConnectedDB) {
                refresLasthWorkTime();
                if (ATA.isShutdown) {
                  logger.info("shutdown now...");
                    break;
                }

                // When the handler reports the link as lost, the outer loop reconnects instead of
                // working on a dead connection.
                if (!dbHandler.isConnected()){
                    isConnectedDB = false;
                    logger.info("disconnected DB...");
                    break;
                }

                checkWorkingTime();
                if (isLogMoveWorkingTime) {
                    moveToLogTable();
                } else {
                  logger.debug("this is not the time to run...");
                    // Outside the window, a connection that is not shared and not kept alive is
                    // released rather than held idle.
                    if (! dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
                        dbHandler.close();
                        isConnectedDB = false;
                    }
                    ThreadUtil.sleep(cfLogMoveInterval);
                }
            }
        }
    }
    
    public void checkWorkingTime() {
        
        // Both bounds must be five characters in HH:mm form, and two empty bounds mean always
        // active. Any other mix, such as "9:00" with "18:00", turns moving off entirely.
        if ( cfLogMoveStartTime.length() == 5 && cfLogMoveEndTime.length() == 5) {
            isLogMoveWorkingTime = DateUtil.isWorkingTime(cfLogMoveStartTime,cfLogMoveEndTime);
        } else if(cfLogMoveStartTime.equals("") && cfLogMoveEndTime.equals("")) {
            isLogMoveWorkingTime = true;
        } else {
            isLogMoveWorkingTime = false;
        }
    }
    
    private int moveToLogTable() {
        
        int rptCnt = 0;
        new SimpleDateFormat("yyyyMMdd HH:mm:ss.sss");
        
        currWorkTime = System.currentTimeMillis();

        // Example with the default 60000 ms: run() sets lastWorkTime at T. The first call, near T,
        // sees a gap below 60000 and only sleeps, and the next call, near T+60000, does the move.
        if ( currWorkTime - lastWorkTime >= cfLogMoveInterval) {
            
            if (auUseMmsMt && cfUseMtRpt){
                try {
                    // Adds the count returned by the handler; the hybrid collector switch is
                    // passed through to the move.
                    rptCnt += dbHandler.moveMmtToLog(this.cfUseHybridMTCollector);
                    logger.debug("MMSMT move log table.");
                } catch (DBException e) {
                  // Errors are not logged once shutdown has begun. A DBException marks the
                  // connection lost so the inner loop in run() exits and reconnects, while a
                  // SysException keeps the connection.
                  if(!ATA.isShutdown)logger.error("DBException occurred when moving MMSMT log table.", e);
                    if (dbHandler != null) 
                        dbHandler.close();
                    isConnectedDB = false;
                } catch (SysException e) {
                  if(!ATA.isShutdown)logger.error("SysException occurred when moving MMSMT log table.", e);
                }
            }
            // Updated even when the move failed, so the next attempt waits a full interval.
            lastWorkTime = System.currentTimeMillis();
        }
        
        // Applies the same release rule as outside the working window; clearing isConnectedDB ends
        // the inner loop in run().
        if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
            dbHandler.close();
            isConnectedDB = false;
        }
        // Sleeps after every call, whether or not a move happened, so the inner loop never spins.
        ThreadUtil.sleep(cfLogMoveInterval);
        return rptCnt;
    }
}
