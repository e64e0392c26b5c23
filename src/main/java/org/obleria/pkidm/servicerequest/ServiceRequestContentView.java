package org.obleria.pkidm.servicerequest;

/**
 * A typed view of the JSON content of a service request.
 */
public interface ServiceRequestContentView {
}
