/*
 * Starts a java.util.Timer that runs UserTimerTask first at the configured HH:mm of the current
 * day and then once every configured interval. The database index and count must be set through
 * setDbIdx and setDbCount before init, because init passes them into the task. run only works out
 * the start time and schedules the task, and shutdown cancels the timer.
 */
package biz.elberio.worker;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserScheduler extends IBThread {

  static final Logger logger = LoggerFactory.getLogger(UserScheduler.class);

  private UserTimerTask userTimerTask = null;
  /**
   * volatile because run sets it while shutdown may read it from another thread; shutdown copies
   * it to a local before the null check.
   */
  private volatile Timer timer = null;

  private BIZConfiguration ataConf = null;

  private int cfInterval = 0;
  private String cfRuntime = null;
  
  private int cfDbIndex = -1;
  private int cfDbCount = -1;
  
  public UserScheduler() throws IBException {
    super();
  }
  
  public UserScheduler(ThreadGroup tg, String s) throws IBException {
    super(tg, s);
  }

  public void init() throws IBException {
    super.init();

    // Takes cfDbIndex and cfDbCount as they are at this point, -1 unless the setters were called
    // first.
    userTimerTask = new UserTimerTask(cfDbIndex, cfDbCount);

    ataConf = BIZConfiguration.getInstance("ata.cf");

    // Minutes to seconds, 86400 with the default 1440.
    cfInterval = ataConf.getInt("userscheduler.interval", 1440) * 60; // minute -> second
    cfRuntime = ataConf.get("runtime.userscheduler.start", "02:00");

    logger.info("User scheduler is initiated.");

  }

  public void setDbIdx(int dbIdx) {
    this.cfDbIndex = dbIdx;
  }

  public void setDbCount(int dbCount) {
    this.cfDbCount = dbCount;
  }
  
  public int getDbIdx() {
    return this.cfDbIndex;
  }
  
  public void shutdown() {
    Timer t = timer;
    if (t != null) {
      t.cancel();
    }
    userTimerTask.shutdown();
  }

  public void run() {

    String firstTime = null;
    try {
      firstTime = DateUtil.getCurrentDateString(); // yyyyMMdd
      firstTime += cfRuntime.substring(0, 2); // HH
      firstTime += cfRuntime.substring(3, 5); // mm
      firstTime += "00"; // ss

    } catch (IBException e) {
      logger.error("IBException occurred when running daily statistics scheduler.", e);
    }

    String yearString = firstTime.substring(0, 4);
    String monthString = firstTime.substring(4, 6);
    String dayString = firstTime.substring(6, 8);
    String hourString = firstTime.substring(8, 10);
    String minString  = firstTime.substring(10, 12);
    String secString  = firstTime.substring(12, 14);

    int year = Integer.parseInt(yearString);
    int month = Integer.parseInt(monthString) - 1;
    int day = Integer.parseInt(dayString);
    int hour = Integer.parseInt(hourString);
    int min = Integer.parseInt(minString);
    int sec = Integer.parseInt(secString);

    timer = new Timer();
    Calendar date = new GregorianCalendar();
    date.set(year, month, day, hour, min, sec);
    // Fixed-rate Timer scheduling counts from the start time even when that time has already
    // passed today. Started at 10:00 with 02:00, the first run is due at once and is 8 hours late,
    // and UserTimerTask skips it. The period cfInterval * 1000 uses int arithmetic, which holds
    // for intervals up to 2147483 seconds.
    timer.scheduleAtFixedRate(userTimerTask, date.getTime(), cfInterval * 1000);
  }

}
