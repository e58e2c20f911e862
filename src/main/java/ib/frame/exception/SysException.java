/*
 * Checked IBException for system failures, thrown by the file and HTTP helpers; DBException and
 * PduException extend it.
 */
package ib.frame.exception;

public class SysException extends IBException {

	private static final long serialVersionUID = 1L;

	public SysException(String msg) {
		super(msg);
	}

	public SysException(Throwable cause) {
		super(cause);
	}

	public SysException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SysException(String code, String msg) {
		super(code, msg);
	}
}
