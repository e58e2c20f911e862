/*
 * Runs a FileUploadTask on a java.util.Timer, but only when at least one of the SMS, URL or MMS
 * flags is set. The DB index and flags must be set before init, because init copies them into a
 * newly built task and then reads the interval from ata.cf. run starts the timer. shutdown cancels
 * the timer and closes the task's DB handler, so it needs init to have run first.
 */
package biz.elberio.worker;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSendScheduler extends IBThread {
	static final Logger logger = LoggerFactory.getLogger(FileSendScheduler.class);
	
	private FileUploadTask fileUploadTask = null;
	private volatile Timer timer = null;
	
	private BIZConfiguration ataConf = null;
	
	private int cfInterval = 0;
	private int cfDbIndex = -1;

	private boolean useSmsMt = false;
	private boolean useUrlMt = false;
	private boolean useMmsMt = false;	
	
	public FileSendScheduler() throws IBException {
	}

	public FileSendScheduler(ThreadGroup tg, String name) throws IBException {
		super(tg, name);
	}
	
	public void init() throws IBException {
		super.init();

		// FileUploadTask
		fileUploadTask = new FileUploadTask(cfDbIndex);
		fileUploadTask.setAuUseSmsMt(useSmsMt);
		fileUploadTask.setAuUseUrlMt(useUrlMt);
		fileUploadTask.setAuUseMmsMt(useMmsMt);
		fileUploadTask.init();
		
		ataConf = BIZConfiguration.getInstance("ata.cf");

		// 작업 수행 주기
		cfInterval = ataConf.getInt("filesendscheduler.interval", 1440);

		logger.info("file send scheduler is initiated.");
	}
	
	public void setDbIdx(int dbIndex) {
		this.cfDbIndex = dbIndex;
	}
	
	public int getDbIdx() {
		return cfDbIndex;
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
		// The volatile field is read once so the null check and cancel act on the same Timer. It
		// stays null when run found no job to schedule.
		Timer t = timer;
		if (t != null) {
			t.cancel();
		}
		fileUploadTask.shutdown();
	}
	
	public void run() {
		if(useSmsMt || useUrlMt || useMmsMt)
		{
			timer = new Timer();
			timer.schedule(fileUploadTask, 0,  (cfInterval * 1000));	
		}
		else
		{
			logger.info("No job is scheduled.");
		}
	}
}
