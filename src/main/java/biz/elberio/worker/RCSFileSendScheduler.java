package biz.elberio.worker;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RCSFileUploadTask를 Timer로 주기적으로 실행시키는 스케쥴러.
 */
public class RCSFileSendScheduler extends IBThread {
	static final Logger logger = LoggerFactory.getLogger(FileSendScheduler.class);

	private RCSFileUploadTask fileUploadTask = null;
	private volatile Timer timer = null;

	// 환경변수 관련
	private BIZConfiguration ataConf = null;
	private int cfInterval = 0;
	private int cfDbIndex = -1;			// dbms index
	private boolean useSmsMt = false;	// SMS MT(SC) 사용여부
	private boolean useUrlMt = false;	// URL MT(SC) 사용여부
	private boolean useMmsMt = false;	// MMS MT(SC) 사용여부

	/**
	 *
	 * @throws IBException
	 */
	public RCSFileSendScheduler() throws IBException {
	}

	/**
	 *
	 * @param tg
	 * @param threadName
	 * @throws IBException
	 */
	public RCSFileSendScheduler(ThreadGroup tg, String threadName) throws IBException {
		super(tg, threadName);
	}

	/**
	 *
	 * @throws IBException
	 */
	public void init() throws IBException {
		super.init();
		// The task takes the db index and the MT flags here, so setDbIdx and the setAuUse* setters
		// must be called before init(), or the task keeps its defaults.
		this.fileUploadTask = new RCSFileUploadTask(this.cfDbIndex);
		this.fileUploadTask.setAuUseSmsMt(this.useSmsMt);
		this.fileUploadTask.setAuUseUrlMt(this.useUrlMt);
		this.fileUploadTask.setAuUseMmsMt(this.useMmsMt);
		this.fileUploadTask.init();
		// The interval is read after the task is built and is used only by run().
		ataConf = BIZConfiguration.getInstance("ata.cf");
		this.cfInterval = ataConf.getInt("filesendscheduler.interval", 1440); // 초단위
		logger.info("file send scheduler is initiated.");
	}

	/**
	 * @param dbIndex
	 */
	public void setDbIdx(int dbIndex) {
		this.cfDbIndex = dbIndex;
	}
	
	/**
	 * @return DBMS INDEX
	 */
	public int getDbIdx() {
		return this.cfDbIndex;
	}

	/**
	 * Sets whether SMS MT(SC) is used.
	 * @param useSmsMt : true if the sms mt(SC) is used.
	 */
	public void setAuUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}
	
	/**
	 * Sets whether URL MT(SC) is used.
	 * @param useUrlMt : true if the url mt(SC) is used.
	 */
	public void setAuUseUrlMt(boolean useUrlMt) {
		this.useUrlMt = useUrlMt;
	}
	
	/**
	 * Sets whether MMS MT(SC) is used.
	 * @param useMmsMt : true if the mms mt(SC) is used.
	 */
	public void setAuUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	/**
	 * 프로그램 정상종료시에 RCSFileUploadTask 객체를 종료시키기 위해서 호출된다.
	 */
	public void shutdown() {
		// This calls straight into the task, so it throws NullPointerException if init() was never
		// called.
		Timer t = this.timer;
		if (t != null) {
			t.cancel();
		}
		this.fileUploadTask.shutdown();
	}

	/**
	 * timertask로 실행되기 때문에 무한루프 필요되지 않다.
	 */
	public void run() {
		// sms mt, url mt, mms mt가 모두 사용하지 않은 경우 job을 예약하지 않는다
		if(!this.useSmsMt && !this.useUrlMt && !this.useMmsMt) {
			logger.info("No job is scheduled.");
			return;
		}

		// The Timer is kept so that shutdown() can cancel it. The default constructor of Timer
		// creates a non-daemon thread.
		timer = new Timer();
		// The period is cfInterval seconds times 1000; the default of 1440 gives 1,440,000 ms,
		// which is 24 minutes. The first run has no delay. The result is int arithmetic, so a zero
		// or negative value makes schedule throw IllegalArgumentException.
		timer.schedule(this.fileUploadTask, 0, this.cfInterval * 1000);
	}
}
