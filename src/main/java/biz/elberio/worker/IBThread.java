package biz.elberio.worker;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;

/**
 * Base of every worker thread: the ata.cf settings all workers share and the time of the last
 * pass of the worker's loop.
 */
public abstract class IBThread extends Thread {

	protected BIZConfiguration ataConf = null;

	protected int cfRetryInterval = 0;		// ata.cf : retry.interval (seconds, kept in ms)

	/**
	 * Starts at construction time, and refresLasthWorkTime() moves it on.
	 */
	protected long lastWorkTime = System.currentTimeMillis();

	// queue priorities, the same for the collectors that fill the queues and the senders that
	// empty them: only the normal (slow) queues unless que.use.*.fast / .veryfast is 1
	protected boolean cfUseSmsFast = false;
	protected boolean cfUseSmsVeryFast = false;
	protected boolean cfUseMmsFast = false;
	protected boolean cfUseMmsVeryFast = false;
	protected int cfSmsVeryFastCnt;			// 999999 = until the queue is empty
	protected int cfSmsFastCnt;
	protected int cfSmsNormalCnt;
	protected int cfMmsVeryFastCnt;
	protected int cfMmsFastCnt;
	protected int cfMmsNormalCnt;

	public IBThread() {
		super();
	}

	public IBThread(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void init() throws IBException {
		// One shared instance per file name. This call also rereads the file when it changed, so
		// each init() sees current values.
		ataConf = BIZConfiguration.getInstance("ata.cf");
		try {
			// Seconds to ms, e.g. 10 gives 10000. The product stays an int, so values above
			// 2147483 s wrap.
			cfRetryInterval = ataConf.getInt("retry.interval", 10) * 1000;

			// Trimmed because the settings reader keeps trailing blanks. Anything but "1" means
			// off.
			cfUseSmsFast     = ataConf.get("que.use.smsmt.fast", "0").trim().equals("1");
			cfUseSmsVeryFast = ataConf.get("que.use.smsmt.veryfast", "0").trim().equals("1");
			cfUseMmsFast     = ataConf.get("que.use.mmsmt.fast", "0").trim().equals("1");
			cfUseMmsVeryFast = ataConf.get("que.use.mmsmt.veryfast", "0").trim().equals("1");
			cfSmsVeryFastCnt = ataConf.getInt("que.cnt.smsmt.veryfast", 999999);
			cfSmsFastCnt     = ataConf.getInt("que.cnt.smsmt.fast", 5);
			cfSmsNormalCnt   = ataConf.getInt("que.cnt.smsmt.normal", 1);
			cfMmsVeryFastCnt = ataConf.getInt("que.cnt.mmsmt.veryfast", 999999);
			cfMmsFastCnt     = ataConf.getInt("que.cnt.mmsmt.fast", 5);
			cfMmsNormalCnt   = ataConf.getInt("que.cnt.mmsmt.normal", 1);
		} catch (Exception e) {
			// A malformed number, e.g. an empty value, surfaces here with the parse error as
			// cause.
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/** Queue polling interval in ms, for the threads that take packets off a queue. */
	protected long readQuePollingInterval() throws IBException {
		// 0.5 gives 500 ms and 0.25 gives 250 ms. The cast truncates, so anything below 0.001
		// gives 0.
		try {
			// seconds, fractions allowed, like db.pollinginterval
			return (long) (ataConf.getFloat("que.pollinginterval", 0.5f) * 1000.0f);
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Called by a worker on each pass of its loop. getLastWorkTime() then shows the time since the
	 * last pass.
	 */
	protected void refresLasthWorkTime() {
		lastWorkTime = System.currentTimeMillis();
	}

	protected long getLastWorkTime() {
		return lastWorkTime;
	}
}
