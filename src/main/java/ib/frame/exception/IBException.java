package ib.frame.exception;

/**
 * Base of the framework's checked exceptions; carries an optional result code ("E9xx") next to
 * the plain message.
 */
public class IBException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Null unless the exception was built with one of the code constructors.
	 */
	private String code = null;

	public IBException(String msg) {
		super(msg);
	}

	public IBException(Throwable cause) {
		super(cause);
	}

	public IBException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public IBException(String code, String msg) {
		super(msg);
		this.code = code;
	}

	public IBException(String code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Follows the cause chain to its innermost throwable and stops at a cause that is its own
	 * cause. With no cause, this exception itself is returned.
	 */
	public Throwable getRootCause() {
		Throwable root = this;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}
}
