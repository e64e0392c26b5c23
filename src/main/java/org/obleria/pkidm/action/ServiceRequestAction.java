package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * An action offered on a service request.
 */
public interface ServiceRequestAction {

	/**
	 * @return the key a client posts to run this action
	 */
	String getKey();

	/**
	 * @return the key with what the action needs, as shown in the action list
	 */
	String getKeyWithContext();

	/**
	 * @return true if the action may run in the current state
	 */
	boolean preFlightCheck();

	/**
	 * The result carries a ServiceRequestActionStates value and a message.
	 */
	JSONActionResult execute();

	ServiceRequest getServiceRequest();
}
