/*
 * Hands out one shared TpsController built with SMT and one built with MMT, each created on first
 * request. Both getters lock on TpsController.class. If the constructor throws, the field stays
 * null, so a later call tries again.
 */
package biz.elberio.block;

import ib.frame.exception.SysException;

public class TpsControllerFactory {

    private static volatile TpsController smsTpsController = null;
    private static volatile TpsController mmsTpsController = null;

    /**
     * The null check is repeated inside the lock, so only one thread builds
     * an instance.
     */
    public static TpsController getSmsInstance() throws SysException {

	if (smsTpsController == null) {
	    synchronized (TpsController.class) {
		if (smsTpsController == null) {
		    smsTpsController = new TpsController("SMT");
		}
	    }
	}

	return smsTpsController;
    }

    public static TpsController getMmsInstance() throws SysException {

	if (mmsTpsController == null) {
	    synchronized (TpsController.class) {
		if (mmsTpsController == null) {
		    // MMT is not SMT, so this instance reads the tpsc.mmsmt settings.
		    mmsTpsController = new TpsController("MMT");
		}
	    }
	}

	return mmsTpsController;
    }
}
