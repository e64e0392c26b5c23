package org.obleria.pkidm.servicerequest;

import org.obleria.pkidb.dto.ServiceRequestDTO;

/**
 * Makes the service requests of one process.
 */
public interface ServiceRequestFactory {

	String getProcess();

	ServiceRequestWithFormBase getServiceRequest(ServiceRequestDTO dto, Long userId);
}
