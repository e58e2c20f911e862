/*
 * Schedules one recurring maintenance task on a java.util.Timer. The setters store the DB index
 * and the three MT flags. init() passes these to a new JobTimerTask and reads the start time and
 * period from ata.cf. run() starts the Timer at today's configured clock time, so the setters must
 * be called before init(), and init() before run() or shutdown(). shutdown() may run on another
 * thread, so the Timer reference is volatile and is read once into a local.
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

/**
 *
 * 상위 JobScheduler Class입니다. 주기적으로 수행되어야 하는 Job을 Timer에 등록하고 관리합니다.
 *
 */

public class JobScheduler extends IBThread {

	static final Logger logger = LoggerFactory.getLogger(JobScheduler.class);    

    private JobTimerTask jobTimerTask = null;    
    /**
     * Stays null when run() returns early because no MT flag is set, and shutdown() checks for
     * that.
     */
    private volatile Timer timer = null;
    private BIZConfiguration ataConf = null;
    private int cfInterval = 0;
    private String cfRuntime = null;
    private int cfDbIndex = -1;
    
    private boolean useSmsMt = false;
    private boolean useUrlMt = false;
    private boolean useMmsMt = false;
    
	public JobScheduler()
			throws IBException {
	}

	public JobScheduler(ThreadGroup tg, String name)
			throws IBException {
		super(tg, name);
	}

	public void init()
			throws IBException {
		super.init();

        // The task takes the index and flags at this point, so setters called after init() do not
        // reach it.
        jobTimerTask = new JobTimerTask(cfDbIndex);
        jobTimerTask.setAuUseSmsMt(useSmsMt);
        jobTimerTask.setAuUseUrlMt(useUrlMt);
        jobTimerTask.setAuUseMmsMt(useMmsMt);
        jobTimerTask.init();
        
        //initialize conf
        ataConf = BIZConfiguration.getInstance("ata.cf");
        // The config value is in minutes and is stored in seconds: the default 1440 minutes
        // becomes 86400, and run() multiplies that by 1000 to get a one-day period in
        // milliseconds.
        cfInterval = ataConf.getInt("jobscheduler.interval",1440)*60;
        cfRuntime = ataConf.get("runtime.jobscheduler.start","04:00");

        logger.info("job scheduler is initiated.");
	}

	public void setDbIdx(int dbIndex) {
		this.cfDbIndex = dbIndex;
	}
	
	public int getDbIdx() {
		return this.cfDbIndex;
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
    
    public void shutdown() {
    	
    	// This cancels the Timer thread, if started, and closes the task's DB handler.
    	Timer t = timer;
    	if (t != null) {
    		t.cancel();
    	}
    	jobTimerTask.shutdown();
    }

    public void run() {
        
    	// With none of the three flags set, no Timer is created and the task never runs.
    	if (!useSmsMt && !useUrlMt && !useMmsMt) {
        	logger.info("No job is scheduled.");
    		return;
    	}
    		
        String firstTime = null;
        try {
            //set first execute time
            firstTime  = DateUtil.getCurrentDateString();
            // Builds yyyyMMddHHmmss from today's date plus the HH:mm runtime. For "04:00" the
            // substrings are "04" and "00", so the string ends in "040000".
            firstTime += cfRuntime.substring(0, 2);
            firstTime += cfRuntime.substring(3, 5);
            firstTime += "00";
        }
        catch (IBException e) {
            logger.error("IBException occurred when running job scheduler.", e);
        }

        String yearString   = firstTime.substring(0, 4);
        String monthString  = firstTime.substring(4, 6);
        String dayString    = firstTime.substring(6, 8);
        String hourString   = firstTime.substring(8, 10);
        String minString    = firstTime.substring(10, 12);
        String secString    = firstTime.substring(12, 14);

        int year            = Integer.parseInt(yearString);
        // Calendar months are zero-based, so "07" becomes 6.
        int month           = Integer.parseInt(monthString)-1;
        int day             = Integer.parseInt(dayString);
        int hour            = Integer.parseInt(hourString);
        int min             = Integer.parseInt(minString);
        int sec             = Integer.parseInt(secString);

        timer = new Timer();
        Calendar date = new GregorianCalendar();
        date.set(year, month, day, hour, min, sec);
		// If today's start time has already passed, fixed-rate scheduling runs the task at once to
		// catch up. JobTimerTask.run() skips any run that starts 30 minutes or more late.
		timer.scheduleAtFixedRate(jobTimerTask, date.getTime(), cfInterval*1000);         
    }
}
