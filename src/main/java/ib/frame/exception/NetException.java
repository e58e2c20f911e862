/*
 * Network-failure IBException built from a message, optionally with its cause.
 */
package ib.frame.exception;

public class NetException extends IBException {

	private static final long serialVersionUID = 1L;

	public NetException(String msg) {
		super(msg);
	}

	public NetException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
