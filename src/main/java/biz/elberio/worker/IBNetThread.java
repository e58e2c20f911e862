package biz.elberio.worker;

import biz.elberio.callback.BIZAlimCallback;
import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.callback.BIZHybridCallback;
import biz.elberio.callback.BIZRCSCallback;
import biz.elberio.callback.BIZSMTCallback;
import biz.elberio.constant.BgmsConst;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.EmmaDelayQueueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;

/**
 * Base of the threads that hold a gateway session (MTSender, MTRPTReceiver). init(ipPort) keeps
 * the address it was given, so a thread that died can be rebuilt on the same one.
 */
public abstract class IBNetThread extends IBThread {

	protected String threadName = null;

	private String ipPort = null;

	protected String rsIP = null;
	protected int rsPort = 0;

	protected boolean isConnectedMMG = false;

	protected int rsCurRetryCount = 0;
	protected int cfMmgpMaxRetryCnt;		// ata.cf : retry.mmg.maxcount
	protected long cfPingInterval;			// ata.cf : ping.interval (seconds, kept in ms)
	protected long cfQuePollInterval;		// ata.cf : que.pollinginterval (ms)

	protected String cfAuthId = null;		// the auth id the daemon authenticated with
	protected byte[] cfAuthKeyBuffer = null;	// ./cert/<auth id>_pri.der
	protected String cfGwCharset = null;	// ata.cf : gw.charset
	protected boolean cfUseBridge = false;	// ata.cf : service.bridge.use
	protected boolean cfUseHidePersonalInfo = false;	// ata.cf : log.use.personalinfo.hide

	protected String cfWorkingStartTime = null;	// ata.cf : runtime.sender.start
	protected String cfWorkingEndTime = null;	// ata.cf : runtime.sender.end
	protected boolean isWorkingTime = true;

	protected IBDelayQueue<FaultDelayed> faultQue = null;

	protected BIZCallbackManager callbackManager = null;
	protected BIZSMTCallback smtCallback = null;
	protected BIZAlimCallback mmtCallback = null;
	protected BIZHybridCallback hybridCallback = null;
	protected BIZRCSCallback rcsCallback = null;

	public IBNetThread() {
		super();
		// Without a name argument this is Thread's default name.
		threadName = getName();
	}

	public IBNetThread(ThreadGroup tg, String name) {
		super(tg, name);
		threadName = name;
	}

	/** Keeps ipPort ("ip:port", "ip:port:bgms" or "") for getIpPort(), then runs init(). */
	public void init(String ipPort) throws IBException {
		// Stored before init(), so the address is kept even when init() throws.
		this.ipPort = ipPort;
		init();
	}

	public String getIpPort() {
		return ipPort;
	}

	@Override
	public void init() throws IBException {
		// Must run first because it loads ataConf.
		super.init();
		try {
			cfMmgpMaxRetryCnt  = ataConf.getInt("retry.mmg.maxcount", 2880);
			// 1000L makes the product a long, so 30 s gives 30000 ms.
			cfPingInterval     = ataConf.getInt("ping.interval", 30) * 1000L;
			cfGwCharset        = StringUtil.nvl(ataConf.get("gw.charset", ""));
			cfUseBridge        = ataConf.get("service.bridge.use", "0").equals("1");
			cfUseHidePersonalInfo = ataConf.get("log.use.personalinfo.hide", "0").equals("1");
			// The defaults 00:00 to 24:00 span the whole day.
			cfWorkingStartTime = ataConf.get("runtime.sender.start", "00:00").trim();
			cfWorkingEndTime   = ataConf.get("runtime.sender.end", "24:00").trim();
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
		cfQuePollInterval = readQuePollingInterval();

		// The key file name follows the fixed auth id: ./cert/<BS_ID>_pri.der. A missing file
		// makes init() throw SysException.
		cfAuthId = BgmsConst.BS_ID;
		cfAuthKeyBuffer = KeyUtil.loadKeyFromDer("./cert/" + cfAuthId + "_pri.der");

		faultQue = EmmaDelayQueueFactory.getInstance();

		// The manager is a single shared instance, and the callbacks are whatever it hands out,
		// taken once per init().
		callbackManager = BIZCallbackManager.getInstance();
		smtCallback = callbackManager.getSmtCallbackInstance();
		mmtCallback = callbackManager.getMmtCallbackInstance();
		hybridCallback = callbackManager.getHybridCallbackInstance();
		rcsCallback = callbackManager.getRCSCallbackInstance();
	}

	/** Blank instead of the value when log.use.personalinfo.hide is 1. */
	protected String hidePersonalInfo(String personalInfo) {
		return cfUseHidePersonalInfo ? "" : personalInfo;
	}
}
