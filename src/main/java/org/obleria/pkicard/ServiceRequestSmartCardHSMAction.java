package org.obleria.pkicard;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionBase;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service request action that works with a SmartCard-HSM token: either the token presented in a
 * card session or the token connected to the HSM service.
 */
public abstract class ServiceRequestSmartCardHSMAction extends ServiceRequestActionBase {

	private final Logger logger = LoggerFactory.getLogger(ServiceRequestSmartCardHSMAction.class);

	public ServiceRequestSmartCardHSMAction(String key, ServiceRequest serviceRequest) {
		super(key, serviceRequest);
	}

	/**
	 * Perform the action with the token.
	 *
	 * @param provider for the token
	 */
	public abstract void execute(SmartCardHSMProvider provider);

	/**
	 * Update the service request after the token work was done.
	 *
	 * @return state to record or null
	 */
	protected ServiceRequestStateContent postProcess() throws ServiceRequestActionException {
		return null;
	}

	/**
	 * @return the path of the token this action needs
	 */
	public String getTokenPath() {
		return serviceRequest.getTokenPath();
	}

	@Override
	public String getKeyWithContext() {
		return getKey() + " " + getTokenPath();
	}

	/**
	 * Run the action with the token that the HSM service holds.
	 */
	@Override
	public JSONActionResult execute() {
		String path = getTokenPath();
		SmartCardHSMProvider provider = (path == null) ? null : PKIDMContext.getHSMService().getProvider(path);
		if (provider == null) {
			return new JSONActionResult(ServiceRequestActionStates.FAILED, "Token " + path + " is not connected");
		}
		return run(provider);
	}

	/**
	 * Run the action with a token and store the service request.
	 *
	 * @param provider for the token
	 * @return the result of the action
	 */
	public JSONActionResult run(SmartCardHSMProvider provider) {
		try {
			execute(provider);
		} catch (RuntimeException e) {
			logger.error("Action " + getKey() + " failed", e);
			serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
			return new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
		}
		serviceRequest.commit(null);
		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, getKey() + " completed");
	}
}
