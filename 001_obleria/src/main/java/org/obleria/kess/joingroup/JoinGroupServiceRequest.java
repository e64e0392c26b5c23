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

public class JoinGroupServiceRequest extends ServiceRequestWithFormBase implements ServiceRequestCreationValidator, ServiceRequestForm, ActionList {

	public static final String PROCESS = "JoinGroup";
	
	private JoinGroupContent content;
	
	private JoinGroupForm form;
	private GroupSigner groupSigner;
	
	public JoinGroupServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}
	
	@Override
	protected List<ServiceRequestAction> getActions() {
		
		ArrayList<ServiceRequestAction> list = new ArrayList<ServiceRequestAction>();
		
		// The save action is offered only while the life cycle is 1 or 2.
		if (getLifeCycle()<=2) {
			list.add(new ServiceRequestSaveAction(this));
		}

		if (getLifeCycle()==2) {
			// Member creation is offered only in life cycle 2 with a positive group signer id and
			// a positive token id; otherwise just an info message is set.
			if(getContent().getGroupSignerHolderId()>0) {
				if(getContent().getTokenId()!=null && getContent().getTokenId()>0) {
					CreateGroupMemberAction createHolderAction = new CreateGroupMemberAction(this);
					createHolderAction.checkHolder();
					list.add(createHolderAction);				
				} else {
					setActionInfo("No token assigned or no token selected");
				}			
			}
		}
		
		return list;
	}

	@Override
	public JoinGroupForm getForm() {
		if (form == null) {
			form = new JoinGroupForm(this);
		}
		return form;
	}
	
	/**
	 * Loads the group signer once per instance and keeps it; the database handle is closed after
	 * the single lookup.
	 */
	public GroupSigner getGroupSigner() {
		if(groupSigner==null) {
			try(Handle handle = PKIDMContext.getJDBI().open()) {
				HolderDAO dao = handle.attach(HolderDAO.class);
				HolderDTO hdto = dao.getHolder(getContent().getGroupSignerHolderId());
				groupSigner = new GroupSigner(hdto);
			}
		}
		return groupSigner;
	}
	
	public TrustCenter getTrustCenter() {
		// Null when no group signer is available; callers must allow for a null trust center.
		if(getGroupSigner()!=null) {
			return getGroupSigner().getTrustCenter();
		}
		return null;
	}

	@Override
	public boolean validateCreation() {
		dto.setTitle("Join Group");
		dto.setState("Created");
		dto.setOriginatorId(userId);
		return true;
	}

	@Override
	public void commitForm() {
		// Uses the form field directly, so getForm() must have created it before this is called.
		if (form.saveForm()) {
			// The first successful save moves the request from life cycle 1 to 2 and assigns it to
			// the trust center's RA role; later saves only commit.
			if (getLifeCycle()==1) {
				setLifeCycle(2);
				setRoleId(getTrustCenter().getRaRoleId());
			}			
			setStatusInfo("Data saved");
			commit(userId, null);						
		}
	}

	@Override
	public JoinGroupContent getContent() {
		if (content == null) {
			content = (JoinGroupContent) getContentView(JoinGroupContent.class);
		}
		return content;
	}

	/**
	 * True only if an assignment of roleId to the current user exists.
	 */
	public boolean hasRole(Long roleId) {

		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			RoleDAO dao = handle.attach(RoleDAO.class);
			AssignedRoleDTO roleAssignment = dao.getAssignedRole(userId, roleId);
			if (roleAssignment != null) {
				return true;
			}
		}
		return false;		
	}
}
