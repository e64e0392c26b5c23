/*
 * JAX-RS resource under "sr" that creates, shows and acts on service requests in JSON for the
 * subject whose name matches the client certificate's subject DN. Each call resolves that subject
 * through getUserId, then loads or builds the DTO and asks the PKIDMContext factory registry for
 * the process-specific request object for that user. Responses are built by view, or by message
 * for errors. getUserId reads the same certificate attribute that EnforceTLSFilter checks and
 * throws ForbiddenException when no subject row matches.
 */
package org.obleria.pkiapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.form.Field;
import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestWithFormBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST access to service requests. The acting subject is the subject named by the subject DN of
 * the client certificate.
 */
@Path("sr")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ServiceRequestResource {

	/**
	 * The mapper is used only to serialize the posted content into the DTO's content string.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private final Logger logger = LoggerFactory.getLogger(ServiceRequestResource.class);

	/**
	 * Injected per request; getUserId reads the client certificate chain from it.
	 */
	@Context
	private HttpServletRequest request;

	/**
	 * Create a service request: {process, recipientId, content}.
	 */
	@POST
	public Response create(Map<String, Object> data) throws JsonProcessingException {
		// Resolved first, so an unknown subject ends with a 403 before anything is built.
		Long userId = getUserId();
		ServiceRequestDTO dto = new ServiceRequestDTO();
		dto.setProcess((String) data.get("process"));
		// JSON numbers arrive as Integer or Long depending on size, so the value is read through
		// Number; for example, 42 becomes 42L.
		dto.setRecipientId(data.get("recipientId") == null ? null : ((Number) data.get("recipientId")).longValue());
		dto.setOriginatorId(userId);
		// The content is stored as JSON text; an absent content is stored as "{}".
		dto.setContent(mapper.writeValueAsString(data.getOrDefault("content", Map.of())));
		// The registry returns null for a process no factory knows, which is answered with 400.
		ServiceRequestWithFormBase sr = PKIDMContext.getServiceRequestFactoryRegistry().getServiceRequest(dto, userId);
		if (sr == null) {
			return message(Status.BAD_REQUEST, "Unknown process " + dto.getProcess());
		}
		// Only requests that implement the validator are checked; on refusal, the DTO state is
		// sent back as the message.
		if (sr instanceof ServiceRequestCreationValidator && !((ServiceRequestCreationValidator) sr).validateCreation()) {
			return message(Status.FORBIDDEN, dto.getState());
		}
		// The DTO is written only after validation passes; the log and the view read dto.getId()
		// after this call.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			handle.attach(ServiceRequestDAO.class).create(dto);
		}
		logger.info("Service request {} {} created by {}", dto.getId(), dto.getProcess(), userId);
		return Response.status(Status.CREATED).entity(view(sr)).build();
	}

	@GET
	@Path("{id}")
	public Response get(@PathParam("id") Long id) {
		// A 404 is returned both when no row has the id and when no factory builds a request for
		// it.
		ServiceRequestWithFormBase sr = load(id);
		if (sr == null) {
			return message(Status.NOT_FOUND, "Unknown service request " + id);
		}
		return Response.ok(view(sr)).build();
	}

	/**
	 * Take the form values of an action {action, args} and run the action.
	 */
	@POST
	@Path("{id}")
	public Response act(@PathParam("id") Long id, JSONAction action) {
		ServiceRequestWithFormBase sr = load(id);
		if (sr == null) {
			return message(Status.NOT_FOUND, "Unknown service request " + id);
		}
		// The action is checked before processForm so that form values are not applied for an
		// action that is not offered.
		if (sr.getActionFor(action) == null) {
			return message(Status.BAD_REQUEST, "Action " + action.action + " is not offered");
		}
		// When processForm returns false, the per-field messages left on the form are collected by
		// field id in form order, giving a body such as {"fields":{"name":"..."}}.
		if (!sr.processForm(action)) {
			Map<String, String> messages = new LinkedHashMap<>();
			for (Section section : sr.getForm().sections) {
				for (Field field : section.fields) {
					if (field.message != null) {
						messages.put(field.id, field.message);
					}
				}
			}
			return Response.status(Status.BAD_REQUEST).entity(Map.of("fields", messages)).build();
		}
		// The action is looked up again because processing the form can change which actions are
		// offered.
		ServiceRequestAction a = sr.getActionFor(action);
		if (a == null) {
			return message(Status.BAD_REQUEST, "Action " + action.action + " is not offered");
		}
		// The action's execute result becomes the 200 body.
		return Response.ok(a.execute()).build();
	}

	/**
	 * The user id is passed so the registry builds the request for the acting subject.
	 */
	private ServiceRequestWithFormBase load(Long id) {
		Long userId = getUserId();
		ServiceRequestDTO dto;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			dto = handle.attach(ServiceRequestDAO.class).getServiceRequest(id);
		}
		return dto == null ? null : PKIDMContext.getServiceRequestFactoryRegistry().getServiceRequest(dto, userId);
	}

	/**
	 * A LinkedHashMap keeps the key order fixed in the JSON output.
	 */
	private Map<String, Object> view(ServiceRequestWithFormBase sr) {
		ServiceRequestDTO dto = sr.getDTO();
		Map<String, Object> view = new LinkedHashMap<>();
		view.put("actions", sr.getActionList());
		view.put("sections", sr.getForm().sections);
		view.put("id", dto.getId());
		view.put("process", dto.getProcess());
		view.put("title", dto.getTitle());
		view.put("state", dto.getState());
		view.put("lifeCycle", dto.getLifeCycle());
		view.put("statusInfo", dto.getStatusInfo());
		view.put("actionInfo", dto.getActionInfo());
		return view;
	}

	/**
	 * @return the id of the subject named by the client certificate
	 */
	private Long getUserId() {
		// This is the attribute EnforceTLSFilter refuses requests for when it is missing or empty,
		// so certs[0] is the leaf.
		X509Certificate[] certs = (X509Certificate[]) request.getAttribute(EnforceTLSFilter.CERTIFICATE_ATTRIBUTE);
		SubjectDTO subject;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// Subjects are matched on the RFC 2253 string that getName() returns for the subject
			// DN.
			subject = handle.attach(SubjectDAO.class).getSubjectByName(certs[0].getSubjectX500Principal().getName());
		}
		if (subject == null) {
			// A JAX-RS exception makes the runtime answer 403 instead of returning a result.
			throw new jakarta.ws.rs.ForbiddenException("Unknown subject " + certs[0].getSubjectX500Principal().getName());
		}
		return subject.getId();
	}

	private static Response message(Status status, String message) {
		// All errors share one JSON shape: {"message": "..."}.
		return Response.status(status).entity(Map.of("message", message)).build();
	}
}
