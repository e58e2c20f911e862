/*
 * Raised for settings that cannot be read or parsed, carrying the underlying cause.
 */
package ib.frame.conf;

import ib.frame.exception.IBException;

public class ConfigurationException extends IBException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
