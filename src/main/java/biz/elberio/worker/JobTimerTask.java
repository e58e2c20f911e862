/*
 * Timer task that does one round of maintenance each time the JobScheduler's Timer fires. init()
 * reads retry and log-file settings from ata.cf and gets a JSCDBHandler for the given DB index.
 * run() skips executions that start too late, then connects to the database with retries. It moves
 * past MMS MT records when that flag is set and deletes old log files when that is enabled. It
 * then closes the connection so the next run reconnects. The flag setters must be called before
 * the Timer starts the task.
 */
package biz.elberio.worker;

import biz.elberio.db.JSCDBHandler;
import biz.elberio.main.ATA;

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
 *
 * 실제 수행할 Timer기능을 가지고 있는 Class입니다. 
 * Timer에 의해 수행되는 Task가 여기에 위치합니다.
 *
 */
class JobTimerTask extends TimerTask {

	static final Logger logger = LoggerFactory.getLogger(JobTimerTask.class);

    
    /** configuration object               **/
    protected  BIZConfiguration  ataConf = null;
    private    JSCDBHandler      dbHandler = null;
    private    boolean           isConnectedDB = false;
    /**  common                      **/
    protected  int                 cfRetryInterval   = 0;
    /**  log file                     **/
    private    String             cfLogDir          = null;
    private    boolean            cfLogFileDelete   = false;
    /**
     * readATACF() replaces this with log.file.duration, which defaults to 730.
     */
    private    int                cfLogDelDayBetween= 370;
  
    private int cfDbIndex = 0;
    
    private boolean useSmsMt = false;
    private boolean useUrlMt = false;
    private boolean useMmsMt = false;

    private String cfAuthId;
    
    public JobTimerTask(int dbIndex) {    	
    	cfDbIndex = dbIndex;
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
    
    // initialize 
    public void init() throws IBException {

        ataConf = BIZConfiguration.getInstance("ata.cf");
        readATACF();
        readDBMSCF();
        logger.info("job timertask is initiated.");
    }

    //read ata.cf
    private void readATACF() throws IBException {
        
        String  temp = null;
        try {
            //common
            cfAuthId = StringUtil.nvl(ataConf.get("auth.id"));
            // The config value is in seconds and is stored in milliseconds: the default 10 becomes
            // 10000 ms between connection attempts.
            cfRetryInterval     = ataConf.getInt("retry.interval",10) * 1000;
            cfLogDir            = ataConf.get("log.file.path","./log/").trim();
            
            //log file
            temp                = StringUtil.nvl(ataConf.get("log.file.delete","0"));
            // The default "0" leaves log-file deletion off.
            cfLogFileDelete     = ConvertUtil.toBoolean(temp);
            cfLogDelDayBetween  = ataConf.getInt("log.file.duration",730);
        }
        catch (Exception e) {
            // Any failure while reading settings is wrapped in a SysException, so init() fails
            // with it.
            throw new SysException(e.getMessage(), e);
        }

     
    }    
    
    //read dbms.cf
    private void readDBMSCF() throws IBException {

            dbHandler = JSCDBHandler.getDBHander(cfDbIndex);

    }
    
    public void shutdown() {
    	
      if (dbHandler != null) {
          dbHandler.close();
      }

      logger.info("job timertask showdown is ok.");
    }
    
    /**
     * Returns true only when connect() reports success. On an exception the handler is closed and
     * the flag cleared, so the next attempt starts from a closed connection.
     */
    public boolean connectDB(){
        
        try {
          logger.debug("Trying DB connection...");
            isConnectedDB =  dbHandler.connect();
            if (! isConnectedDB ) 
              return false;
            logger.info("DB connection established successfully.");
            return true;
        } catch (DBException e) {
          logger.error("DBException occurred when connecting database.",e);
            if (dbHandler != null)
                dbHandler.close();
            isConnectedDB = false;
            return false;
        } catch (Exception e) {
            logger.error("IBException occurred when connecting database.",e);
            if (dbHandler != null)
                dbHandler.close();
            isConnectedDB = false;
            return false;
        }
    }
    
    public void run() {
    	
    	// scheduledExecutionTime() is the time this run was planned for; a catch-up or delayed run
    	// can begin much later.
    	long interval = System.currentTimeMillis() - this.scheduledExecutionTime();

    	// 1800000 ms is 30 minutes, so a run planned for 04:00 that starts at 04:30 or later does
    	// nothing, not even the DB connect.
    	if (interval >= 1800000) {
    		logger.debug("Too late, skip this execution, {}", interval);
    		return;
    	}

    	//1. Connect DB
        while (true ) {
            // isConnectedDB is false whenever run() begins, because it starts false and the
            // finally block clears it. Unless shutdown is already set, each run therefore calls
            // connectDB(), retrying every cfRetryInterval ms.
            if (ATA.isShutdown) {
              logger.info("shutdown now...");
                break;
            }
            if (!isConnectedDB ) {
                if (connectDB())
                    break;
                else {
                    ThreadUtil.sleep(cfRetryInterval);
                    continue;
                }
            } else {
                break;
            }
        }
        
        try {

            //2. do mmsmt
            if (useMmsMt) {
                try {
                    // Each job has its own catch, so a failure here is logged and the log-file
                    // step still runs.
                    dbHandler.moveMmtToLogPast();
                    logger.info("Moving of Past MMSMT has been performed successfully.");
                }
                catch (DBException e) {
                    logger.error("DBException occurred when moving past MMSMT.", e);
                }
                catch (IBException e) {
                    logger.error("IBException occurred when moving past MMSMT.", e);
                }
                catch (Exception e) {
                    logger.error("Exception occurred when moving past MMSMT.", e);
                }
            }

            //3. ata log file
            if (cfLogFileDelete) {
                try {
                    // Passes the log directory and the retention in days (730 by default) to
                    // FileUtil.deletePastFile.
                    FileUtil.deletePastFile(cfLogDir,cfLogDelDayBetween);
                    logger.info("Past log file has been deleted successfully.");
                }
                catch(Exception e) {
                    logger.error("Exception occurred when deleting past log files.", e);
                }
            }
        }
        catch (Exception e) {
            logger.error("Master Exception occurred when procesing job timertask.", e);
        }
        finally {
            // Closes the connection after every run, even on failure, and clears the flag so the
            // next scheduled run reconnects.
            dbHandler.close();
            isConnectedDB = false;
        }
    }
}
