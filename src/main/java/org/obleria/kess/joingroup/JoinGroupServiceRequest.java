package org.obleria.kess.joingroup;

import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.servicerequest.ActionList;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;
import org.obleria.pkidm.servicerequest.ServiceRequestWithFormBase;
import org.obleria.pkidm.subject.TrustCenter;

/**
 * Service request that lets a recipient add one of its tokens to a group signer certificate.
 */
public class JoinGroupServiceRequest extends ServiceRequestWithFormBase 
	implements ServiceRequestCreationValidator, ServiceRequestForm, ActionList {

	/** Identifier of the join group service request process */
	public final static String PROCESS = "JoinGroup"; //$NON-NLS-1$

	/**
	 * Content view object binding the service request content of this service request type
	 */
	private JoinGroupContent content;

	/**
	 * Form instance of the service request
	 */
	private JoinGroupForm form;

	/**
	 * The group signer instance a user wants to join
	 */
	private GroupSigner groupSigner;

	/**
	 * Constructor for a join group service request.
	 * @param dto The base data of the service request.
	 */
	public JoinGroupServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	/**
	 * Returns the actions available on this service request
	 */
	@Override
	protected List<ServiceRequestAction> getActions() {
		ArrayList<ServiceRequestAction> list = new ArrayList<>();
		
		if (getLifeCycle() <= 2) {
			list.add(new ServiceRequestSaveAction(this));
		}

		Long groupSignerHolderId = getContent().getGroupSignerHolderId();
		Long tokenId = getContent().getTokenId();
		// Submit is offered only in lifecycle 2, and only after both the group signer and the
		// token have been chosen with positive ids.
		if (getLifeCycle() == 2 && groupSignerHolderId != null && groupSignerHolderId > 0L && tokenId != null && tokenId > 0L) {
			CreateGroupMemberAction createHolderAction = new CreateGroupMemberAction(this);
			// Called before the action is listed so that its key can switch to the update action
			// for a token already in the group.
			createHolderAction.checkHolder();
			list.add(createHolderAction);
		}

		return list;
	}

	/**
	 * Returns the form associated with this service request
	 */
	@Override
	public JoinGroupForm getForm() {
		if (form == null) {
			form = new JoinGroupForm(this);
		}

		return form;
	}

	/**
	 * Get the instance representing the group signer certificate a user wants to join.
	 * 
	 * @return The group signer certificate.
	 */
	public GroupSigner getGroupSigner() {
		// Cached after the first load; a later change to the group signer id does not refresh it.
		if (groupSigner == null) {
    		try (Handle handle = PKIDMContext.getJDBI().open()) {
    			HolderDAO dao = handle.attach(HolderDAO.class);
    			HolderDTO hdto = dao .getHolder(getContent().getGroupSignerHolderId());
    			groupSigner = new GroupSigner(hdto);
    		}
		}

		return groupSigner;
	}

	/**
	 * Identifies the trust center which manages the identified group signer the user wants to join.
	 * @return The trust center instance.
	 */
	public TrustCenter getTrustCenter() {
		if (getGroupSigner() != null) {
			return getGroupSigner().getTrustCenter();
		}
		
		return null;
	}

	/**
	 * Validation during service request creation.
	 *
	 * Sets title, initial state and the current user as originator.
	 */
	@Override
	public boolean validateCreation() {
		dto.setTitle("Join Group"); //$NON-NLS-1$
		dto.setState("Created"); //$NON-NLS-1$
		dto.setOriginatorId(userId);

		return true;
	}

	/**
	 * Commit the form data into the service request content. A newly created
	 * service request is moved into work and assigned to the registration
	 * authority role of the trust center.
	 */
	@Override
	public void commitForm() {
		// Uses the form field directly, so getForm() must already have been called.
		if (form.saveForm()) {
			if (getLifeCycle() == 1) {
				setLifeCycle(2);
				// On the first save the request moves from lifecycle 1 to 2 and is routed to the
				// trust center's RA role; this needs a group signer to be selected.
				setRoleId(getTrustCenter().getRaRoleId());
			}
			setStatusInfo("Data saved"); //$NON-NLS-1$
			commit(userId, null);
		}
	}

	/**
	 * Returns the content view of the service request.
	 */
	@Override
	public JoinGroupContent getContent() {
		if (content == null) {
			content = getContentView(JoinGroupContent.class);
		}

		return content;
	}


	/**
	 * Checks if the given role is assigned to the current user
	 * @param roleId Identifier of the role to check
	 * @return True if the role is assigned to the current user, false otherwise
	 */
	public boolean hasRole(Long roleId) {
		Jdbi jdbi = PKIDMContext.getJDBI();
		AssignedRoleDTO dto;

		try (Handle handle = jdbi.open()) {
			RoleDAO dao = handle.attach(RoleDAO.class);

			dto = dao.getAssignedRole(userId, roleId);
		}

		// A role counts as held when an assignment row exists for this user and role.
		return dto != null;
	}

}
