package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * Save the form of a service request. The form values are taken by processForm before the
 * action runs, so the action only answers.
 */
public class ServiceRequestSaveAction extends ServiceRequestActionBase {

	/**
	 * The key a client posts to save the form.
	 */
	public static final String ACTION = "action.save";

	public ServiceRequestSaveAction(ServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
	}

	/**
	 * Does no work and always reports COMPLETED; the form values were already taken.
	 */
	@Override
	public JSONActionResult execute() {
		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Data saved");
	}
}
