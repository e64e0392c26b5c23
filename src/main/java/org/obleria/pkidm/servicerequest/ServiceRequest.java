package org.obleria.pkidm.servicerequest;

/**
 * A service request as its actions see it.
 */
public interface ServiceRequest {

	Long getId();

	int getLifeCycle();

	/**
	 * Setters change only the request in memory; commit stores them.
	 */
	void setLifeCycle(int lifeCycle);

	void setRoleId(Long roleId);

	void setStatusInfo(String statusInfo);

	void setActionInfo(String actionInfo);

	void updateDetails(String details);

	/**
	 * @return the path of the token this service request works with, or null
	 */
	String getTokenPath();

	/**
	 * Store the service request.
	 *
	 * @param content state information to record, may be null
	 */
	void commit(ServiceRequestStateContent content);
}
