/*
 * Links a receive-from-escrow service request to its form and to the actions allowed in each life
 * cycle. processForm feeds posted arguments into the lazily created form and commits them when
 * they change. getActions builds the list of offered actions from the life cycle and the
 * CA-officer role, and adds each key-handling action only if its preFlightCheck passes.
 * getActionList and getActionFor rebuild that list on every call, so both follow the current
 * state.
 */
package org.obleria.kess.receivefromescrow;

import java.util.ArrayList;
import java.util.List;

import org.obleria.pkicard.escrow.receive.GenerateExchangeKeyAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowSharedServiceRequest;
import org.obleria.pkicard.escrow.receive.RewrapKeyForReceiverAction;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ActionList;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveKeyFromEscrowServiceRequest 
extends ReceiveKeyFromEscrowSharedServiceRequest
implements ServiceRequestForm, ActionList, ServiceRequestCreationValidator {

	public static final String PROCESS = "ReceiveKeyFromEscrow";
	private final Logger logger = LoggerFactory.getLogger(ReceiveKeyFromEscrowServiceRequest.class);

	private ReceiveKeyFromEscrowForm form;

	public ReceiveKeyFromEscrowServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	/**
	 * Save and submit are handled the same way; any other action string is ignored and still
	 * reported as true. False comes only from the form rejecting the posted arguments, and then
	 * nothing is committed.
	 */
	public boolean processForm(JSONAction data) {
		switch (data.action) {
		case "action.save":
		case "action.submit": {
			Form form = getForm();

			if(!form.setFields(data.args)) {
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
	public ReceiveKeyFromEscrowForm getForm() {
		// Built once and cached; its fields are laid out from the life cycle at construction time.
		if (form == null) {
			form = new ReceiveKeyFromEscrowForm(this);
		}
		return form;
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
	 * Compares the posted action with each action's plain key, not the context key that
	 * getActionList returns; null when nothing matches, e.g. an action not offered in the current
	 * life cycle.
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

	protected List<ServiceRequestAction> getActions() {
		ArrayList<ServiceRequestAction> list = new ArrayList<ServiceRequestAction>();
		// Example: life cycle 1 gives only save; 2 gives save plus GenerateExchangeKeyAction if
		// its check passes; 3 gives save and rewrap to CA officers only; 6 gives receive; 4 and 5
		// give an empty list.
		if (getLifeCycle() <= 2) {
			list.add(new ServiceRequestSaveAction(this));
		}
		if (getLifeCycle() == 2){
			GenerateExchangeKeyAction action = new GenerateExchangeKeyAction(this);
			if (action.preFlightCheck())
				list.add(action);
		}

		if (getLifeCycle() == 3 && isCAOfficer()){
			list.add(new ServiceRequestSaveAction(this));
			RewrapKeyForReceiverAction action = new RewrapKeyForReceiverAction(this);
			if (action.preFlightCheck())
				list.add(action);
		}

		if (getLifeCycle() == 6){
			ReceiveKeyFromEscrowAction action = new ReceiveKeyFromEscrowAction(this);
			if (action.preFlightCheck())
				list.add(action);			
		}

		return list; 
	}

	public void commitForm() {
		// Only a changed form is persisted; the first save moves life cycle 1 to 2, which makes
		// exchange-key generation available in getActions.
		if (getForm().saveForm()) {
			if (this.getLifeCycle() == 1) 
				setLifeCycle(2);
			setStatusInfo("Data saved");
			commit(userId, null);
		}
	}

	/**
	 * Creation always succeeds; it only sets the title and the initial state on the DTO.
	 */
	public boolean validateCreation() {
		dto.setTitle("Receive Key From Escrow");
		dto.setState("Created");
		return true;
	}	

}
