package org.obleria.pkidm.servicerequest;

/**
 * State information recorded when a service request is committed.
 */
public interface ServiceRequestStateContent {

	/**
	 * @return the text stored as state of the service request
	 */
	String getState();
}
