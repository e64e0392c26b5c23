package org.obleria.kess.joingroup;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.kess.issuekdm.IssueKeyDomainMembershipServiceRequest;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionBase;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates or reuses the group member holder for a token below a group signer, then issues the key
 * domain membership request.
 */
public class CreateGroupMemberAction extends ServiceRequestActionBase {
	/** Action string to trigger action */
	public static final String ACTION = "action.submit"; //$NON-NLS-1$
	/** Action string to trigger action (updates token details with assigned subject) */
	public static final String ACTION_UPDATE = "action.update"; //$NON-NLS-1$

	private final Logger logger = LoggerFactory.getLogger(CreateGroupMemberAction.class);

	/** Service request this action is associated with */
	private JoinGroupServiceRequest sr;

	/** Content of the service request. */
	private JoinGroupContent content;

	/** DTO of the generated holder element representing the token member in the group signer certificate */
	protected HolderDTO dto;

	/**
	 * Construct a new action for a create holder action associated with a service request
	 * @param serviceRequest
	 */
	public CreateGroupMemberAction(JoinGroupServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.sr = serviceRequest;
		this.content = serviceRequest.getContent();
	}

	/**
	 * Create the holder element or update the existing one
	 * 
	 * @return The DTO of the created or updated holder  object
	 */
	protected HolderDTO createOrUpdateHolder() {
		Jdbi jdbi = PKIDMContext.getJDBI();

		try (Handle handle = jdbi.open()) {
			HolderDAO dao = handle.attach(HolderDAO.class);
			HolderDTO template = getTemplate();

			// Holders are looked up by certificate type, parent and name, so a token path joins a
			// given group signer at most once; a repeated join only reassigns the subject.
			Long holderId = dao.getHolderId(template.getCertificateType(), template.getParentId(), template.getName());
			if (holderId == null) {
				dto = dao.create(template);
			} else {
				dao.updateSubjectId(template.getSubjectId(), holderId);
				dto = dao.getHolder(holderId);
			}
	
			// The holder id is stored in the content so that certificate issuance can find the
			// holder later.
			content.setHolderId(dto.getId());
	        return dto;
		}
	}

	/**
	 * Create a template for holder representing the token in the group signer certificate
	 * 
	 * @return DTO of the holder object
	 */
	protected HolderDTO getTemplate() {
		HolderDTO holder = new HolderDTO();
		holder.setParentId(content.groupSignerHolderId);
		holder.setSubjectId(sr.getRecipientId());
		// The certificate type is fixed at 1 and must match between lookup and creation, since
		// checkHolder and createOrUpdateHolder both use this template.
		holder.setCertificateType(1);
		holder.setType("GroupMember"); //$NON-NLS-1$
		// The holder name is the token path currently selected in the form; it is null if no token
		// option is selected.
		holder.setName(sr.getForm().getTokenPath());
		return holder;
	}

	/**
	 * Check if the holder object is already existing
	 */
	public void checkHolder() {
		Jdbi jdbi = PKIDMContext.getJDBI();

		try (Handle handle = jdbi.open()) {
			HolderDAO dao = handle.attach(HolderDAO.class);
			HolderDTO template = getTemplate();

			Long id = dao.getHolderId(template.getCertificateType(), template.getParentId(), template.getName());
			if (id != null) {
				content.setHolderId(id);
				serviceRequest.setActionInfo("Token is already part of the group. Association with subject will change if token was re-assigned"); //$NON-NLS-1$
				// Switches the action key so the user is offered an update rather than a new
				// submit.
				key = ACTION_UPDATE;
			}
		}		
	}

	/**
	 * Optional post processing step after generating of holder element. 
	 */
	protected ServiceRequestStateContent postProcess() throws Exception {
		// Requires dto to have been set by createOrUpdateHolder.
		serviceRequest.updateDetails(dto.getName());
		serviceRequest.setStatusInfo("Group joined"); //$NON-NLS-1$
		// Lifecycle 11 marks the request as completed here; clearing the role takes it out of any
		// role's work queue.
		serviceRequest.setLifeCycle(11);
		serviceRequest.setRoleId(null);

		return null;
	}

	/**
	 * Perform the action operations. Creates or updates the holder element
	 * in the group signer certificate which represents the token and its
	 * associated member.
	 * Afterwards create the key domain membership service request.
	 */
	@Override
	public JSONActionResult execute() {
		try {
			createOrUpdateHolder();

			// The membership request is created only after the holder exists, because it receives
			// the holder DTO.
			IssueKeyDomainMembershipServiceRequest.create(sr, dto);

			ServiceRequestStateContent content = postProcess();
			serviceRequest.commit(content);
		} catch (Exception e) {
			logger.error("Joining group failed", e); //$NON-NLS-1$
			serviceRequest.setStatusInfo("Joining group failed"); //$NON-NLS-1$
			serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));

			return new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
		}

		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Group joined"); //$NON-NLS-1$
	}

}
