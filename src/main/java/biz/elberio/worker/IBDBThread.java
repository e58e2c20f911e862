package biz.elberio.worker;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.EmmaDelayQueueFactory;
import ib.frame.exception.IBException;

/**
 * Base of the threads that work on one customer database (collectors, distributor, log transfer,
 * file senders). The database index is set before init().
 */
public abstract class IBDBThread extends IBThread {

	protected int cfDbIndex = 0;

	protected boolean isConnectedDB = false;

	protected String cfEmmaId = null;		// ata.cf : ha.ata.id

	protected long cfQuePollingInterval;	// ata.cf : que.pollinginterval (ms)

	protected IBDelayQueue<FaultDelayed> faultQue = null;

	public IBDBThread() {
		super();
	}

	public IBDBThread(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void setDbIndex(int dbIndex) {
		this.cfDbIndex = dbIndex;
	}

	public int getDbIndex() {
		return cfDbIndex;
	}

	@Override
	public void init() throws IBException {
		// Runs first because it loads ataConf, which every read below uses.
		super.init();

		cfEmmaId = ataConf.get("ha.ata.id", " ").trim();
		// keep a single space when the id is blank, as the DB handlers do
		if (cfEmmaId.equals("")) cfEmmaId = " ";

		// Same key and conversion as IBNetThread, e.g. 0.5 s gives 500 ms.
		cfQuePollingInterval = readQuePollingInterval();

		// The one process-wide queue, shared with every other thread.
		faultQue = EmmaDelayQueueFactory.getInstance();
	}
}
