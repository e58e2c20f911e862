/*
 * Satisfies the IBDaemon contract with no work: start and shutdown both just return true.
 */
package biz.elberio.daemon;

import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;

public class ShutdownDaemon implements IBDaemon {

	@Override
	public boolean start() throws IBException {
		
		return true;
	}

	@Override
	public boolean shutdown() {
		
		return true;
	}

}
