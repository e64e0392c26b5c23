/*
 * Stores the action key and target service request for concrete actions, which then only need to
 * implement execute; the key shown in the action list defaults to the posted key itself.
 */
package org.obleria.pkidm.action;

import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * Base of service request actions: the key and the service request acted on.
 */
public abstract class ServiceRequestActionBase implements ServiceRequestAction {

	protected String key;
	protected ServiceRequest serviceRequest;

	public ServiceRequestActionBase(String key, ServiceRequest serviceRequest) {
		this.key = key;
		this.serviceRequest = serviceRequest;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getKeyWithContext() {
		return getKey();
	}

	@Override
	public boolean preFlightCheck() {
		// Default allows every state; subclasses override this to refuse.
		return true;
	}

	@Override
	public ServiceRequest getServiceRequest() {
		return serviceRequest;
	}
}
