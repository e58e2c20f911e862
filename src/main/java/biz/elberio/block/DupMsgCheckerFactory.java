/*
 * Builds one DupMsgChecker for "SMT" and one for "MMT" on first request and then hands each caller
 * the stored object. Both getters lock on DupMsgChecker.class. The volatile fields let a reader
 * that skips the lock see a fully built checker.
 */
package biz.elberio.block;

import ib.frame.exception.SysException;

public class DupMsgCheckerFactory {

	private static volatile DupMsgChecker dupSmsChecker = null;
	private static volatile DupMsgChecker dupMmsChecker = null;
	
	public static DupMsgChecker getSmsInstance() throws SysException {
		// The null test is repeated inside the lock, so only one thread builds the checker.
		if(dupSmsChecker == null) {
			synchronized (DupMsgChecker.class) {
				if(dupSmsChecker == null) {
					dupSmsChecker = new DupMsgChecker("SMT");
				}
			}
		}
		
		return dupSmsChecker;
	}
	
	public static DupMsgChecker getMmsInstance() throws SysException {
		if(dupMmsChecker == null) {
			synchronized (DupMsgChecker.class) {
				if(dupMmsChecker == null) {
					dupMmsChecker = new DupMsgChecker("MMT");
				}
			}
		}
		
		return dupMmsChecker;
	}

}
