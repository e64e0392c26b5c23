/*
 * Drives a send-to-escrow service request: it exposes the lazily built form, saves posted form
 * data and decides which actions the current user may run. Edit rights depend on the life cycle
 * and on who owns the chosen token. If that owner is a trust center, the user must hold its CA
 * role. The recipient trust center is resolved once and cached, while role checks query the
 * database on each call. On the first save the request is assigned the recipient trust center's CA
 * role.
 */
package org.obleria.kess.sendtoescrow;

import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.escrow.send.EnumerateKeysAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowSharedServiceRequest;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ActionList;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;
import org.obleria.pkidm.subject.Subject;
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendKeyToEscrowServiceRequest
extends SendKeyToEscrowSharedServiceRequest 
implements ServiceRequestCreationValidator, ServiceRequestForm, ActionList {

	private final Logger logger = LoggerFactory.getLogger(SendKeyToEscrowServiceRequest.class);

	public static final String PROCESS = "SendKeyToEscrow";

	private TrustCenter trustCenter;
	private SendKeyToEscrowForm form;

	public SendKeyToEscrowServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	public TrustCenter getTrustCenter() {
		// Resolved from the recipient id on first use and cached for the life of this object.
		if (trustCenter == null) {
			Long tId = getRecipientId();
			trustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(tId, TrustCenter.class);
		}
		return trustCenter;
	}

	public Subject getSubject(Long id) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			SubjectDAO dao = handle.attach(SubjectDAO.class);
			SubjectDTO subjectDTO = dao.getSubject(id);
			return PKIDMContext.getSubjectFactoryRegistry().getByDTO(subjectDTO);
		}
	}

	/**
	 * True when an assigned-role record exists for the current userId and the given role; each
	 * call opens its own handle.
	 */
	public boolean hasRole(Long roleId) {
		AssignedRoleDTO roleAssignment;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			RoleDAO dao = handle.attach(RoleDAO.class);
			roleAssignment = dao.getAssignedRole(userId, roleId);
		}
		return (roleAssignment != null);
	}

	public boolean isCAOfficer() {
		return hasRole(getTrustCenter().getCaRoleId());
	}

	/**
	 * Example: life cycle 3 or above is never editable; with no token chosen yet it is; a token
	 * owned by a trust center needs that center's CA role; a token owned by any other subject is
	 * editable.
	 */
	public boolean isEditable() {
		if (getLifeCycle() >= 3)
			return false;
		String path = getContent().getTokenPath();
		if (path == null)
			return true;

		try (Handle handle = PKIDMContext.getJDBI().open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);
			TokenDTO token = dao.getToken(path);
			// getSubject opens a second handle while this one is still open.
			Subject subject = getSubject(token.getSubjectId());
			if (!(subject instanceof TrustCenter))
				return true;
			TrustCenter tc = (TrustCenter) subject;
			return hasRole(tc.getCaRoleId());
		}
	}

	@Override
	public SendKeyToEscrowForm getForm() {
		if (form == null) {
			form = new SendKeyToEscrowForm(this);
		}
		return form;
	}

	/**
	 * Save and submit share one path; unknown actions are ignored but still return true, and false
	 * comes only from setFields rejecting the arguments.
	 */
	public boolean processForm(JSONAction data) {
		switch (data.action) {
		case "action.save":
		case "action.submit": {
			Form form = getForm();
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

	public void commitForm() {
		if (getForm().saveForm()) {
			// The first save of a new request (life cycle 1) moves it to 2 and sets the request's
			// role to the recipient trust center's CA role.
			if (this.getLifeCycle() == 1) {
				this.setLifeCycle(2);
				setRoleId(getTrustCenter().getCaRoleId());
			}
			setStatusInfo("Data saved");
			commit(userId, null);
		}
	}

	public boolean validateCreation() {
		dto.setTitle("Send Key to Escrow");
		dto.setState("Created");
		return true;
	}

	protected List<ServiceRequestAction> getActions() {
		ArrayList<ServiceRequestAction> list = new ArrayList<ServiceRequestAction>();
		// A user without edit rights gets no actions at all, not even save.
		if (!isEditable())
			return list;

		// Example: at life cycle 2 with a token path and two enumerated aliases the list is save,
		// enumerate keys and send; with no token chosen it is save only.
		if (getLifeCycle() <= 2) {

			list.add(new ServiceRequestSaveAction(this));

			if (getContent().getTokenPath() != null)
				list.add(new EnumerateKeysAction(this));

			if (getContent().aliases != null && getContent().aliases.size() > 0)
				list.add(new SendKeyToEscrowAction(this));	
		}

		return list; 
	}

	public List<String> getActionList() {
		ArrayList<String> actions = new ArrayList<String>();
		List<ServiceRequestAction> list = getActions();
		list.forEach(serviceAction -> {
			actions.add(serviceAction.getKeyWithContext());
		});

		return actions;
	}

	/**
	 * Compares the posted action with each action's plain key; null when it is not in the list
	 * allowed for the current state.
	 */
	public ServiceRequestAction getActionFor(JSONAction action) {
		List<ServiceRequestAction> list = getActions();
		for (ServiceRequestAction serviceAction : list) {
			if (serviceAction.getKey().equals(action.action)) {
				return serviceAction;
			}
		}
		return null;
	}

}
