/*
 * Service request that creates an escrow key for a group signer of a trust center.
 * validateCreation admits only CA officers, checks that the content names a GroupSigner holder
 * belonging to the recipient, and stores that signer's key domain as hex in the content. After
 * that, a lazily built form edits the cached content. The first save moves life cycle 1 to 2 and
 * assigns the request to the CA role. While the life cycle is at most 2, getActions offers saving,
 * and it also offers key creation once a token is chosen and that action's pre-flight check
 * passes.
 */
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
 * Create Escrow Service Request.
 * 
 */
public class CreateEscrowKeyServiceRequest extends CreateEscrowKeySharedServiceRequest implements ServiceRequestForm, ActionList,
        ServiceRequestCreationValidator {

    public static final String PROCESS = "CreateEscrowKey";

    private final Logger logger = LoggerFactory.getLogger(CreateEscrowKeyServiceRequest.class);
    /**
     * Resolved from the recipient id on first use and then cached.
     */
    private TrustCenter trustCenter;
    /**
     * Created on the first getForm call and reused by processForm and commitForm.
     */
    private CreateEscrowKeyForm form;

    /**
     * Cached content view; the form binds to this same object, so saved edits reach it before
     * commit.
     */
    private CreateEscrowKeyContent content;

    /**
     * Constructor
     *
     * @param dto
     */
    public CreateEscrowKeyServiceRequest(ServiceRequestDTO dto) {
        super(dto);
    }

    public TrustCenter getTrustCenter() {
        if (trustCenter == null) {
            Long tId = getRecipientId();
            trustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(tId, TrustCenter.class);

        }
        return trustCenter;
    }

    /**
     * True when the role DAO finds an assignment of the given role to the current user.
     */
    public boolean hasRole(Long roleId) {
        AssignedRoleDTO roleAssignment = null;
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            RoleDAO dao = handle.attach(RoleDAO.class);
            roleAssignment = dao.getAssignedRole(userId, roleId);
        }
        return roleAssignment != null;
    }

    public boolean isCAOfficer() {
        // A CA officer holds the trust center's CA role; each call reads the assignment from the
        // database again.
        return hasRole(getTrustCenter().getCaRoleId());
    }

    /**
     * Validate a new service request for the creation of an escrow key
     *
     * @return true if valid, false otherwise with the reason set as state
     */
    @Override
    public boolean validateCreation() {
        // Each failure leaves its reason in the state and returns false before anything else is
        // written.
        if (!isCAOfficer()) {
            dto.setState("User is not authorized");
            return false;
        }
        // validate the group signer holder id
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            Long groupSignerHolderId = getContent().groupSignerHolderId;
            if (groupSignerHolderId == null) {
                dto.setState("Invalid data");
                return false;
            }
            HolderDTO gsDTO = dao.getHolder(groupSignerHolderId);
            // The holder must exist, belong to this request's recipient and be of type
            // GroupSigner; otherwise the request could name a signer of another subject.
            if (gsDTO == null || !dto.getRecipientId().equals(gsDTO.getSubjectId()) || !gsDTO.getType().equals("GroupSigner")) {
                dto.setState("Invalid data");               
                return false;
            }
            GroupSigner gs = new GroupSigner(gsDTO);
            try {
                byte[] keyDomain = gs.getKeyDomainUID(); 
            
                // Kept in the content as hex; any exception while reading the UID rejects the
                // request.
                getContent().keyDomain = HexString.hexifyByteArray(keyDomain);
            } catch (Exception e) {
                dto.setState("Invalid data");
                return false;
            }
        }
        // Reached only when every check passed; the content, now holding the key domain, is
        // written back.
        dto.setTitle("Create Escrow Key");
        dto.setState("Created");
        dto.setOriginatorId(userId);
        updateContent(getContent());
        return true;
    }

    /**
     * Build a list of possible actions depending on the state of the service request
     *
     * @return the list of possible actions.
     */
    @Override
    protected List<ServiceRequestAction> getActions() {
        ArrayList<ServiceRequestAction> list = new ArrayList<>();
        // only CA officers may act on this service request
        if (!isCAOfficer()) {
            return list; 
        }
        // Saving and key creation are offered only up to life cycle 2; later stages get an empty
        // list.
        if (getLifeCycle() <= 2) {
            list.add(new ServiceRequestSaveAction(this));
            if (getTokenPath() != null) {
                // offer key creation once a token is selected
                CreateEscrowTargetKeyAction escrowAction = new CreateEscrowTargetKeyAction(this);
                if (escrowAction.preFlightCheck()) {
                    list.add(escrowAction);
                }
            }
        }
        return list;
    }

    /**
     * Get the action list
     *
     * @return the keys with context of the possible actions.
     */
    @Override
    public List<String> getActionList() {
        ArrayList<String> actions = new ArrayList<>();
        List<ServiceRequestAction> list = getActions();
        // Keeps the order of getActions, so the list is empty for users who are not CA officers.
        list.forEach(e -> actions.add(e.getKeyWithContext()));
        return actions;
    }

    @Override
    public Form getForm() {
        if (this.form == null) {
            this.form = new CreateEscrowKeyForm(this);
        }
        return this.form;
    }

    @Override
    public boolean processForm(JSONAction data) {
        Form form = getForm();
        // If the fields reject the data, nothing is saved or committed.
        if (!form.setFields(data.args)) {
            return false;
        }
        commitForm();
        return true;
    }

    @Override
    public void commitForm() {
        // Commits only when the form reports a change; later saves keep the life cycle and role
        // set by the first one.
        if (form.saveForm()) {
            if (getLifeCycle() == 1) {
                setLifeCycle(2);
                setRoleId(getTrustCenter().getCaRoleId());
            }
            setStatusInfo("Data saved");
            commit(userId, null);
        }
    }
    
    @Override
    public CreateEscrowKeyContent getContent() {
        if (this.content == null) {
            // Loaded once, so later calls return the same object that the form edits in place.
            this.content = getContentView(CreateEscrowKeyContent.class);
            
        }
        return this.content;
    }
    
    
}
