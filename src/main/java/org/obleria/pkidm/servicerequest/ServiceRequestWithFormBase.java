package org.obleria.pkidm.servicerequest;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;

/**
 * Base of all service requests: the DTO, the acting user, the content as JSON view and the
 * handling of form and actions.
 */
public abstract class ServiceRequestWithFormBase implements ServiceRequest, ServiceRequestForm, ActionList {

	/** Reads and writes the content views by their fields */
	protected static final ObjectMapper mapper = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	protected ServiceRequestDTO dto;

	/** The id of the acting subject */
	protected Long userId;

	/**
	 * userId stays null until the factory sets it.
	 */
	public ServiceRequestWithFormBase(ServiceRequestDTO dto) {
		this.dto = dto;
	}

	/**
	 * @return the actions possible in the current state for the acting user
	 */
	protected abstract List<ServiceRequestAction> getActions();

	/**
	 * @return the content view of this service request
	 */
	public abstract Object getContent();

	public ServiceRequestDTO getDTO() {
		return dto;
	}


	@Override
	public Long getId() {
		return dto.getId();
	}

	@Override
	public int getLifeCycle() {
		return dto.getLifeCycle();
	}

	@Override
	public void setLifeCycle(int lifeCycle) {
		dto.setLifeCycle(lifeCycle);
	}

	public Long getRecipientId() {
		return dto.getRecipientId();
	}

	public Long getOriginatorId() {
		return dto.getOriginatorId();
	}

	@Override
	public void setRoleId(Long roleId) {
		dto.setAssignedToRole(roleId);
	}

	@Override
	public void setStatusInfo(String statusInfo) {
		dto.setStatusInfo(statusInfo);
	}

	@Override
	public void setActionInfo(String actionInfo) {
		dto.setActionInfo(actionInfo);
	}

	@Override
	public void updateDetails(String details) {
		dto.setDetails(details);
	}

	@Override
	public String getTokenPath() {
		// No token by default; requests that work with a token override this.
		return null;
	}

	/**
	 * Read the JSON content of the DTO as view.
	 *
	 * @param cls the class of the view
	 * @return the view, empty if the DTO has no content
	 */
	protected <T> T getContentView(Class<T> cls) {
		try {
			String json = dto.getContent();
			// Fields are read whatever their access, and null content gives an empty view. Each
			// call parses anew, so edits to an earlier view are not seen.
			return mapper.readValue(json == null ? "{}" : json, cls);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Invalid content in service request " + dto.getId(), e);
		}
	}

	/**
	 * Write a content view as JSON into the DTO.
	 *
	 * @param content the view
	 */
	public void setContent(Object content) {
		try {
			// Fields only are written, so getters on the view never add properties to the stored
			// JSON.
			dto.setContent(mapper.writeValueAsString(content));
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Content can not be written", e);
		}
	}

	public void updateContent(Object content) {
		setContent(content);
	}

	/**
	 * Store the DTO with the current content.
	 *
	 * @param userId the acting subject
	 * @param stateContent state to record, may be null
	 */
	public void commit(Long userId, ServiceRequestStateContent stateContent) {
		// The view is written back first, so changes made on it reach the DTO before it is stored.
		setContent(getContent());
		// A null state keeps the previous state text.
		if (stateContent != null) {
			dto.setState(stateContent.getState());
		}
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			handle.attach(ServiceRequestDAO.class).update(dto);
		}
	}

	@Override
	public void commit(ServiceRequestStateContent stateContent) {
		// Uses the acting user set by the factory.
		commit(userId, stateContent);
	}

	/**
	 * Take the posted values into the form and save them for the actions that change data.
	 *
	 * @param data the posted action
	 * @return false if a field was refused
	 */
	@Override
	public boolean processForm(JSONAction data) {
		// Only save and submit take form values; other actions pass without touching the form. A
		// null action key throws here.
		switch (data.action) {
		case "action.save":
		case "action.submit": {
			Form form = getForm();
			// A refused field stops here, so nothing is committed.
			if (!form.setFields(data.args)) {
				return false;
			}
			commitForm();
			break;
		}
		default:
			break;
		}
		return true;
	}

	@Override
	public List<String> getActionList() {
		ArrayList<String> actions = new ArrayList<String>();
		// getActions is asked anew on each call, so the list follows the current state.
		getActions().forEach(e -> actions.add(e.getKeyWithContext()));
		return actions;
	}

	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		for (ServiceRequestAction a : getActions()) {
			// Matches the plain key, not the key with context that getActionList returns.
			if (a.getKey().equals(action.action)) {
				return a;
			}
		}
		return null;
	}
}
