/*
 * Builds service requests by reflection: the constructor looks up a class's public constructor
 * taking a ServiceRequestDTO and its public static PROCESS string once, and getServiceRequest
 * calls that constructor for each DTO and then sets the acting user.
 */
package org.obleria.pkidm.servicerequest;

import java.lang.reflect.Constructor;

import org.obleria.pkidb.dto.ServiceRequestDTO;

/**
 * Makes service requests of a class that has a static PROCESS field and a constructor taking the
 * DTO.
 */
public class ServiceRequestFactoryBase {

	private final Constructor<? extends ServiceRequestWithFormBase> constructor;
	private final String process;

	public ServiceRequestFactoryBase(Class<? extends ServiceRequestWithFormBase> cls) {
		try {
			constructor = cls.getConstructor(ServiceRequestDTO.class);
			// PROCESS is the key under which the registry stores this factory and picks it for a
			// DTO.
			process = (String) cls.getField("PROCESS").get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a service request class " + cls.getName(), e);
		}
	}

	public String getProcess() {
		return process;
	}

	public ServiceRequestWithFormBase getServiceRequest(ServiceRequestDTO dto, Long userId) {
		try {
			ServiceRequestWithFormBase sr = constructor.newInstance(dto);
			// The user id is set after construction, so a subclass constructor still sees userId
			// as null.
			sr.userId = userId;
			return sr;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Service request can not be made for " + process, e);
		}
	}
}
