/*
 * Runs one statistics pass on one database each time run is called. It loops until a connection is
 * made (connectDB also creates the statistics table), then calls executeStatistics with the
 * enabled message types, and it always closes the connection at the end. StatisticsScheduler gives
 * each instance to a scheduled executor, so run is called again every period and reconnects each
 * time.
 */
package biz.elberio.worker;

import biz.elberio.db.JSCDBHandler;
import biz.elberio.main.ATA;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StatisticsJobThread extends IBThread {

  static final Logger logger = LoggerFactory.getLogger(StatisticsJobThread.class);

  private JSCDBHandler dbHandler = null;

  private boolean isConnectedDB = false;

  private int cfDbIndex = 0;

  private boolean useSmsMt = false;
  private boolean useUrlMt = false;
  private boolean useMmsMt = false;
  private boolean useSmsMo = false;
  private boolean useMmsMo = false;

  /**
   * The flags choose which message types executeStatistics covers; init runs here, so the DB
   * handler exists as soon as the object is built.
   */
  public StatisticsJobThread(int dbIndex, boolean useSmsMt, boolean useUrlMt, boolean useMmsMt
      , boolean useSmsMo, boolean useMmsMo) throws IBException {
    this.cfDbIndex = dbIndex;
    this.useSmsMt = useSmsMt;
    this.useUrlMt = useUrlMt;
    this.useMmsMt = useMmsMt;
    this.useSmsMo = useSmsMo;
    this.useMmsMo = useMmsMo;

    this.init();
  }

  public void init() throws IBException {
    super.init();

    ataConf = BIZConfiguration.getInstance("ata.cf");

    readDBMSCF();

    logger.debug("statistics thread is initiated.");
  }

  private void readDBMSCF() throws IBException {
    dbHandler = JSCDBHandler.getDBHander(cfDbIndex);  
  }

  public void shutdown() {
    if (dbHandler != null) dbHandler.close();
    
    isConnectedDB = false;
    logger.info("statistics thread showdown is ok.");
  }

  /**
   * Connecting and creating the table count as one step: a failure in either closes the handler
   * and returns false, so run retries after cfRetryInterval.
   */
  public boolean connectDB() {
    try {
      logger.debug("Trying DB connection...");
      isConnectedDB = dbHandler.connect();
      if (isConnectedDB == false) return false;
      logger.debug("DB connection established.");
      
      dbHandler.createStatisticsTable();
      
      logger.info("DB connection established successfully.");

      return true;

    } catch (DBException e) {
      logger.error("DBException occurred when connecting database.", e);
      if (dbHandler != null) dbHandler.close();
      isConnectedDB = false;
      return false;
    } catch (IBException e) {
      logger.error("IBException occurred when connecting database.", e);
      if (dbHandler != null) dbHandler.close();
      isConnectedDB = false;
      return false;
    }

  }

  public void run() {

    while (true) {

      if (ATA.isShutdown == true) {
        logger.info("shutdown now...");
        break;
      }

      if (isConnectedDB == false) {
        if (connectDB() == false) {
          ThreadUtil.sleep(cfRetryInterval);
          continue;
        }
      }

      // Leaves the connect loop once a connection is up; the statistics work follows below.
      if (isConnectedDB == true) {
        logger.info("disconnected db...");
        break;
      }

    } // end while

    // Every exception is caught here because ScheduledExecutorService stops running a periodic
    // task once it throws, so one failed run would stop all later ones.
    try {
      
      dbHandler.executeStatistics(useSmsMt, useUrlMt, useMmsMt, useSmsMo, useMmsMo);
      
      logger.info("Daily statistics data has been made successfully.");

    } catch (DBException e) {
      logger.error("DBException occurred when procesing statistics job thread.", e);

    } catch (IBException e) {
      logger.error("IBException occurred when procesing statistics job thread.", e);

    } catch (Exception e) {
      logger.error("Exception occurred when procesing statistics job thread.", e);

    } finally {
      // Closing here leaves no connection open between scheduled runs; the next run connects
      // again.
      this.shutdown();
      
      isConnectedDB = false;
    }

  } // end run

}
