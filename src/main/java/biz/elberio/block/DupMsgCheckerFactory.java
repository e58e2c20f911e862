package biz.elberio.block;

import ib.frame.exception.SysException;

/**
 * Holds one shared checker for SMS and one for MMS.
 */
public class DupMsgCheckerFactory {

	private static DupMsgChecker dupSmsChecker = null;
	private static DupMsgChecker dupMmsChecker = null;
	
	public static DupMsgChecker getSmsInstance() throws SysException {
		// The null test sits outside the lock, so two threads can both see null and each build its
		// own checker.
		if(dupSmsChecker == null) {
			synchronized (DupMsgChecker.class) {
				dupSmsChecker = new DupMsgChecker("SMT");
			}
		}
		
		return dupSmsChecker;
	}
	
	public static DupMsgChecker getMmsInstance() throws SysException {
		if(dupMmsChecker == null) {
			synchronized (DupMsgChecker.class) {
				dupMmsChecker = new DupMsgChecker("MMT");
			}
		}
		
		return dupMmsChecker;
	}

}
