package biz.elberio.block;

import ib.frame.exception.SysException;

public class TpsControllerFactory {

    private static TpsController smsTpsController = null;
    private static TpsController mmsTpsController = null;

    /**
     * The null check is outside the lock and not repeated inside it, so two threads can each build
     * an instance.
     */
    public static TpsController getSmsInstance() throws SysException {

	if (smsTpsController == null) {
	    synchronized (TpsController.class) {
		smsTpsController = new TpsController("SMT");
	    }
	}

	return smsTpsController;
    }

    public static TpsController getMmsInstance() throws SysException {

	if (mmsTpsController == null) {
	    synchronized (TpsController.class) {
		mmsTpsController = new TpsController("MMT");
	    }
	}

	return mmsTpsController;
    }
}
