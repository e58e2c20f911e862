package biz.elberio.worker;

import biz.elberio.db.MMTDBHandler;

import ib.frame.exception.IBException;

/**
 * Hybrid MT collector (message types 3001, 3002, 3004, broadcasts and attachments): the MMS MT
 * collector's loop, reading the hybrid MT tables through the hybrid handler into the MMS MT queues.
 */
public class HybridMTCollector extends MMSMTCollector {

	public HybridMTCollector() {
		super();
	}

	public HybridMTCollector(ThreadGroup tg, String name) {
		super(tg, name);
	}

	/**
	 * Only the handler differs from the MMS MT collector: the third argument true gets the hybrid
	 * tables' handler from the same lookup.
	 */
	@Override
	void readDBMSCF() throws IBException {
		dbHandler = MMTDBHandler.getDBHander(cfDbIndex, cfMmsMtFilePath, true);
	}
}
