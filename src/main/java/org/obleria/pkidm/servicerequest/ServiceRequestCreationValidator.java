package org.obleria.pkidm.servicerequest;

/**
 * A service request that checks its data when it is created.
 */
public interface ServiceRequestCreationValidator {

	/**
	 * @return true if the service request may be created, false with the reason set as state
	 */
	boolean validateCreation();
}
