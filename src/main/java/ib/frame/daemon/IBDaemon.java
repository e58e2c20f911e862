/*
 * Contract IBDaemonManager drives: start() returning false aborts startup; shutdown() runs once.
 */
package ib.frame.daemon;

import ib.frame.exception.IBException;

public interface IBDaemon {

	boolean start() throws IBException;

	boolean shutdown();
}
