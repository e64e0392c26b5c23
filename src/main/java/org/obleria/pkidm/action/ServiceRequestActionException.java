package org.obleria.pkidm.action;

/**
 * A service request action failed or was refused.
 */
public class ServiceRequestActionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so execute may throw it without a throws clause.
	 */
	public ServiceRequestActionException(String message) {
		super(message);
	}

	public ServiceRequestActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
