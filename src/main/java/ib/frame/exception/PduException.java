/*
 * SysException for unreadable PDU frames and fields, optionally with a result code.
 */
package ib.frame.exception;

public class PduException extends SysException {

	private static final long serialVersionUID = 1L;

	public PduException(String msg) {
		super(msg);
	}

	public PduException(String code, String msg) {
		super(code, msg);
	}
}
