/*
 * Remote-terminal session handler for a card presented to the server. It loads the service request
 * named by the "sr" parameter and runs the action named by "action" with that card, acting as the
 * subject the token is registered to. It returns one line of text for the session: either an error
 * or the result's state and message. Only ServiceRequestSmartCardHSMAction actions are run, and
 * run refuses a card whose id differs from the action's token path.
 */
package org.obleria.pkicard;

import de.cardcontact.opencard.web.RemoteTerminalServlet;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequestWithFormBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a token action of a service request with the token presented in a card session. The
 * parameters name the service request (sr) and the action; the token's owner is the acting
 * subject.
 */
public class ServiceRequestCardSessionFactory implements RemoteTerminalServlet.SessionFactory {

	private final Logger logger = LoggerFactory.getLogger(ServiceRequestCardSessionFactory.class);

	@Override
	public String handleCard(SmartCardHSMProvider provider, Map<String, String> parameters) throws Exception {
		// The card service id is the token path; it is used both to find the token row and, inside
		// run, to match the action's token.
		String path = provider.getSmartCardHSMCardService().getId();
		ServiceRequestDTO dto;
		TokenDTO token;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			dto = handle.attach(ServiceRequestDAO.class).getServiceRequest(Long.valueOf(parameters.get("sr")));
			token = handle.attach(TokenDAO.class).getToken(path);
		} catch (NumberFormatException e) {
			dto = null;
			token = null;
		}
		if (dto == null) {
			return "Unknown service request " + parameters.get("sr");
		}
		// An unregistered token still goes on, with a null user id passed to the registry.
		Long userId = (token != null) ? token.getSubjectId() : null;
		ServiceRequestWithFormBase sr = PKIDMContext.getServiceRequestFactoryRegistry().getServiceRequest(dto, userId);
		JSONAction jsonAction = new JSONAction();
		jsonAction.action = parameters.get("action");
		ServiceRequestAction action = (sr == null) ? null : sr.getActionFor(jsonAction);
		// instanceof is false for null, so both a request that could not be built and an action
		// that needs no token end here.
		if (!(action instanceof ServiceRequestSmartCardHSMAction)) {
			return "Action " + jsonAction.action + " is not offered for service request " + dto.getId();
		}
		logger.info("Token {} runs {} on service request {}", path, jsonAction.action, dto.getId());
		JSONActionResult result = ((ServiceRequestSmartCardHSMAction) action).run(provider);
		return result.state + ": " + result.message;
	}
}
