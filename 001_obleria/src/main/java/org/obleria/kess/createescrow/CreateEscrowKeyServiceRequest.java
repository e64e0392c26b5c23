package org.obleria.kess.createescrow;

import de.cardcontact.tlv.HexString;

import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.escrow.create.CreateEscrowKeyContent;
import org.obleria.pkicard.escrow.create.CreateEscrowKeySharedServiceRequest;
import org.obleria.pkicard.escrow.create.CreateEscrowTargetKeyAction;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ActionList;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service request of process "CreateEscrowKey", addressed to a trust center; only holders of that
 * trust center's CA role may create it or see its actions.
 */
public class CreateEscrowKeyServiceRequest extends CreateEscrowKeySharedServiceRequest implements ServiceRequestForm, ActionList, ServiceRequestCreationValidator {
	private final Logger logger = LoggerFactory.getLogger(CreateEscrowKeyServiceRequest.class);
	public static final String PROCESS = "CreateEscrowKey";
	private TrustCenter trustCenter;

	public CreateEscrowKeyServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	/**
	 * Resolved once from the recipient id and cached for the lifetime of this object.
	 */
	public TrustCenter getTrustCenter() {
		if (trustCenter == null) {
		    Long tId = getRecipientId();
		    trustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(tId, TrustCenter.class);
		}
		return trustCenter;
	}

	/**
	 * True only if an assignment of roleId to the current user exists.
	 */
	public boolean hasRole(Long roleId) {
		AssignedRoleDTO roleAssignment;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			RoleDAO dao = handle.attach(RoleDAO.class);
			roleAssignment = dao.getAssignedRole(userId, roleId);
		}
		return roleAssignment != null;
	}

	public boolean isCAOfficer() {
		return hasRole(getTrustCenter().getCaRoleId());
	}

	/**
	 * Each rejection writes its reason into the request state and returns false before anything is
	 * saved.
	 */
	public boolean validateCreation() {
		// Check if user is a CAO
		if (!isCAOfficer()) {
			dto.setState("User is not authorized");
			return false;
		}
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			HolderDAO dao = handle.attach(HolderDAO.class);
			Long groupSignerHolderId = getContent().groupSignerHolderId;
			if (groupSignerHolderId == null) {
				dto.setState("No group signer holder selected");
				return false;
			}
			HolderDTO gsDTO = dao.getHolder(groupSignerHolderId);
			// The holder must exist and have type "GroupSigner"; any other holder type is refused.
			if (gsDTO == null || !gsDTO.getType().equals("GroupSigner")) {
				dto.setState("The group signer holder does not exist or has the wrong type");
				return false;
			}
			GroupSigner gs = new GroupSigner(gsDTO);
			// Any failure reading the key domain UID from the group signer rejects the request as
			// "Invalid data".
			try {
				byte[] keyDomain = gs.getKeyDomainUID();
				getContent().keyDomain = HexString.hexifyByteArray(keyDomain);
			} catch (Exception e) {
				dto.setState("Invalid data");
				return false;
			}
		}
		dto.setTitle("Create Escrow Key");
		dto.setState("Created");
		dto.setOriginatorId(userId);
		// Stores the hex key domain copied from the group signer, so the content is only written
		// after all checks pass.
		updateContent(getContent());
		return true;
	}

	/**
	 * Users without the CA role get an empty list; otherwise save is offered up to life cycle 2,
	 * and escrow only once a token path is set and its pre-flight check passes.
	 */
	protected List<ServiceRequestAction> getActions() {
		ArrayList<ServiceRequestAction> list = new ArrayList<ServiceRequestAction>();
		// Check if user is a CAO
		if (!isCAOfficer()) {
			return list;
		}
		if (getLifeCycle() <= 2) {
			list.add(new ServiceRequestSaveAction(this));
			if (getTokenPath() != null) {
				// Check if the escrow action can be performed
				CreateEscrowTargetKeyAction escrowAction = new CreateEscrowTargetKeyAction(this);
				if (escrowAction.preFlightCheck()) {
					list.add(escrowAction);
				}
			}
		}
		return list;
	}

	@Override
	public List<String> getActionList() {
		ArrayList<String> actions = new ArrayList<>();

		List<ServiceRequestAction> list = getActions();
		list.forEach(e -> actions.add(e.getKeyWithContext()));

		return actions;
	}

	private CreateEscrowKeyForm form;

	@Override
	public Form getForm() {
		if (form == null) {
			form = new CreateEscrowKeyForm(this);
		}
		return form;
	}

	@Override
	public boolean processForm(JSONAction data) {
		Form form = getForm();
		// Invalid field data returns false before anything is committed.
		if (!form.setFields(data.args)) {
			return false;
		}
		commitForm();
		return true;
	}

	@Override
	public void commitForm() {
		// Commits only when the form reports a change; the first save moves life cycle 1 to 2 and
		// assigns the request to the trust center's CA role.
		if (form.saveForm()) {
			if (getLifeCycle() == 1) {
				setLifeCycle(2);
				setRoleId(getTrustCenter().getCaRoleId());
			}
			setStatusInfo("Data saved");
			commit(userId, null);
		}
	}

	private CreateEscrowKeyContent content;

	/**
	 * Typed content view, read once and cached; validateCreation edits this same instance before
	 * saving it.
	 */
	@Override
	public CreateEscrowKeyContent getContent() {
		if (content == null) {
			content = (CreateEscrowKeyContent) getContentView(CreateEscrowKeyContent.class);
		}
		return content;
	}

}
