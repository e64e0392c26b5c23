/*
 * Pairs the state an executed action reached with a message text; both fields are public and can
 * be changed.
 */
package org.obleria.pkidm.json;

import org.obleria.pkidm.action.ServiceRequestActionStates;

/**
 * The result of an executed action.
 */
public class JSONActionResult {
	public ServiceRequestActionStates state;
	public String message;

	public JSONActionResult(ServiceRequestActionStates state, String message) {
		this.state = state;
		this.message = message;
	}
}
