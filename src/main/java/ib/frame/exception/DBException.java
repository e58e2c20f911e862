/*
 * A SysException for database failures, built from a message, a cause or both.
 */
package ib.frame.exception;

public class DBException extends SysException {

	private static final long serialVersionUID = 1L;

	public DBException(String msg) {
		super(msg);
	}

	public DBException(Throwable cause) {
		super(cause);
	}

	public DBException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
