package biz.elberio.exception;

import ib.frame.exception.IBException;

/**
 * Thrown by a collector when the sender queue file has grown past its size limit; the collector
 * waits and tries again later.
 */
public class MaxQueSizeExceededException extends IBException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is passed; the exception type itself is what tells the collector to wait and
	 * retry.
	 */
	public MaxQueSizeExceededException(String msg) {
		super(msg);
	}
}
