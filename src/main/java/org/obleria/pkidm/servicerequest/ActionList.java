/*
 * Lists a service request's action keys and maps a posted action back to the action it names.
 */
package org.obleria.pkidm.servicerequest;

import java.util.List;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

/**
 * A service request that offers actions.
 */
public interface ActionList {

	List<String> getActionList();

	ServiceRequestAction getActionFor(JSONAction action);
}
