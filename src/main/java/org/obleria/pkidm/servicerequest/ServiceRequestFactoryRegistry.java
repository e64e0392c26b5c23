package org.obleria.pkidm.servicerequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.obleria.pkidb.dto.ServiceRequestDTO;

/**
 * The service request factories by process.
 */
public class ServiceRequestFactoryRegistry {

	private final Map<String, ServiceRequestFactoryBase> factories = new ConcurrentHashMap<>();

	public void addServiceRequestFactory(ServiceRequestFactoryBase factory) {
		// A later factory for the same process replaces the earlier one.
		factories.put(factory.getProcess(), factory);
	}

	public ServiceRequestFactoryBase getServiceRequestFactory(String process) {
		return factories.get(process);
	}

	/**
	 * Make the service request of a DTO for the acting subject.
	 *
	 * @param dto the service request data
	 * @param userId the id of the acting subject
	 * @return the service request or null if its process is unknown
	 */
	public ServiceRequestWithFormBase getServiceRequest(ServiceRequestDTO dto, Long userId) {
		// The DTO's process picks the factory. An unknown process gives null, not an exception.
		ServiceRequestFactoryBase factory = factories.get(dto.getProcess());
		if (factory == null) {
			return null;
		}
		return factory.getServiceRequest(dto, userId);
	}
}
