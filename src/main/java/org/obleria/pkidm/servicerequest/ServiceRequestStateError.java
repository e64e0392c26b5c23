package org.obleria.pkidm.servicerequest;

/**
 * An error recorded as state of a service request.
 */
public class ServiceRequestStateError implements ServiceRequestStateContent {

	private final String message;

	public ServiceRequestStateError(String message) {
		this.message = message;
	}

	@Override
	public String getState() {
		// Stored as state text, e.g. "Error: " followed by the message.
		return "Error: " + message;
	}
}
