/*
 * Schedules the statistics jobs: one StatisticsJobThread per database index, all on a single
 * scheduler thread, so they run one after another and never at the same time. The first run is set
 * for the configured HH:mm today, or for the next slot on the interval if that time has passed.
 * Runs then repeat at the configured interval. activate starts them and deactivate stops the
 * scheduler.
 */
package biz.elberio.worker;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsScheduler {
  
  static final Logger logger = LoggerFactory.getLogger(StatisticsScheduler.class);

  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

  private int dbCount = 0;

  private boolean useSmsMt = false;
  private boolean useUrlMt = false;
  private boolean useMmsMt = false;
  private boolean useSmsMo = false;
  private boolean useMmsMo = false;

  private BIZConfiguration ataConf = null;

  private int cfInterval = 0;
  private String cfRuntime = null;

  public StatisticsScheduler(int dbCount, boolean useSmsMt, boolean useUrlMt, boolean useMmsMt
      , boolean useSmsMo, boolean useMmsMo) throws IBException {
    
    this.dbCount = dbCount;
    this.useSmsMt = useSmsMt;
    this.useUrlMt = useUrlMt;
    this.useMmsMt = useMmsMt;
    this.useSmsMo = useSmsMo;
    this.useMmsMo = useMmsMo;
    
    this.init();
  }

  public void init() throws IBException {
    ataConf = BIZConfiguration.getInstance("ata.cf");

    // The interval is read in minutes (default 1440, one day) and kept in seconds, 86400 by
    // default; the runtime is an HH:mm string whose hour comes from characters 0-1 and minute from
    // 3-4.
    cfInterval = ataConf.getInt("statscheduler.interval", 1440) * 60; // minute -> second
    cfRuntime = ataConf.get("runtime.statscheduler.start", "04:00");
  }

  public void activate() throws IBException {

    String firstTime = null;
    try {
      firstTime = DateUtil.getCurrentDateString(); // yyyyMMdd
      firstTime += cfRuntime.substring(0, 2); // HH
      firstTime += cfRuntime.substring(3, 5); // mm
      firstTime += "00"; // ss

    } catch (IBException e) {
      logger.error("IBException occurred when running statistics scheduler.", e);
    }

    // firstTime has the form yyyyMMddHHmmss; with the default 04:00 it ends in 040000.
    String yearString = firstTime.substring(0, 4);
    String monthString = firstTime.substring(4, 6);
    String dayString = firstTime.substring(6, 8);
    String hourString = firstTime.substring(8, 10);
    String minString  = firstTime.substring(10, 12);
    String secString  = firstTime.substring(12, 14);

    int year = Integer.parseInt(yearString);
    // Calendar months count from 0, so 01 becomes 0.
    int month = Integer.parseInt(monthString) - 1;
    int day = Integer.parseInt(dayString);
    int hour = Integer.parseInt(hourString);
    int min = Integer.parseInt(minString);
    int sec = Integer.parseInt(secString);

    long initialDelay = 0;
    Calendar date = new GregorianCalendar();
    date.set(year, month, day, hour, min, sec);
    long scheduledTime = date.getTimeInMillis(); // 하루의 첫 실행 시간
    long currTime = System.currentTimeMillis(); // 현재 시간
    // If the start time has already passed today this is negative, so it is moved forward to the
    // next run time on the configured interval.
    initialDelay = (scheduledTime - currTime) / 1000; // 첫 실행까지 대기 시간 (second)
    // Example with the defaults: at 10:00 the delay is -21600 s, and floorMod(-21600, 86400) gives
    // 64800 s, which is the next 04:00. Without a positive interval the negative delay stays as it
    // is.
    if (initialDelay < 0 && cfInterval > 0) {
      initialDelay = Math.floorMod(initialDelay, (long) cfInterval);
    }

    logger.debug("initialDelay: {}", initialDelay);
    
    for (int i = 0; i < dbCount; i++) {
      StatisticsJobThread statJob = new StatisticsJobThread(i, useSmsMt, useUrlMt, useMmsMt, useSmsMo, useMmsMo);
      // scheduleAtFixedRate rejects a period of zero or less, so statscheduler.interval must be
      // positive; a run that overruns the period makes the next one start late rather than
      // overlap.
      this.scheduler.scheduleAtFixedRate(statJob, initialDelay, cfInterval, TimeUnit.SECONDS);
    }

  }

  public void deactivate() {
    // With the default policy, a job that is already running finishes, but no further periodic
    // runs start.
    scheduler.shutdown();
  }

}
