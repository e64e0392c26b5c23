package org.obleria.kess.creategroup;

import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkicard.groupsigner.CreateGroupSharedServiceRequest;
import org.obleria.pkicard.groupsigner.CreateGroupSignerAction;
import org.obleria.pkicard.groupsigner.CreateSignerContent;
import org.obleria.pkicard.groupsigner.EnumerateKeyDomains;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ActionList;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service Request to create a <code>Group Signature Certificate</code>.
 * <br/>
 * Actions: <br/>
 * <ul>
 * <li>{@link org.obleria.pkicard.groupsigner.EnumerateKeyDomains}</li>
 * <li>{@link org.obleria.pkicard.groupsigner.CreateGroupSignerAction}</li>
 * </ul>
 * <br/>
 * Set the following DTO values <br/>
 * DTO:
 * <ul>
 * <li>Process - CreateGroup</li><br/>
 * <li>Title - Create Group</li><br/>
 * <li>State - Created</li><br/>
 * <li>OriginatorId - userId of the creating user</li>
 * <li>Content - CreateSignerContent</li>
 * </ul>
 */
public class CreateGroupServiceRequest extends CreateGroupSharedServiceRequest
        implements ServiceRequestForm, ActionList, ServiceRequestCreationValidator {

    final public static String PROCESS = "CreateGroup";
    final private Logger logger = LoggerFactory.getLogger(CreateGroupServiceRequest.class);

    private TrustCenter trustCenter;
    private CreateGroupForm form;
    private CreateSignerContent signerContent;

    /**
     * Constructor
     *
     * @param dto DTO for the service request
     */
    public CreateGroupServiceRequest(ServiceRequestDTO dto) {
        super(dto);
    }

    /**
     * Get the list of available service request actions for this service request.
     *
     * @see ServiceRequestAction
     *
     * @return list of service request actions
     */
    protected List<ServiceRequestAction> getActions() {
        ArrayList<ServiceRequestAction> list = new ArrayList<ServiceRequestAction>();
        CreateGroupSignerAction gsAction;

        // Users without the trustcenter's CA role get no actions at all.
        if (!isCAOfficer() ) {
            return list;    // empty action list
        }

        // Saving is allowed only while the life cycle is 1 or 2.
        if (getLifeCycle() <= 2) {
            // Action 'Save'
            list.add(new ServiceRequestSaveAction(this));
        }
        // Enumeration is offered once data has been saved and the request advanced to life cycle
        // 2.
        if (getLifeCycle() == 2) {
            // Action 'EnumerateKeyDomains' - Enumerate key domains after token path is known
            list.add(new EnumerateKeyDomains(this));
        }

        if (getLifeCycle() == 2 || getLifeCycle() == 3) {
            // Action 'CreateSigner' - Create group signer.
            // gsAction is first created to check if precheck is ok. Only then it will be added to the
            // action list.
            gsAction = new CreateGroupSignerAction(this);
            // The create action is offered only if its own precondition holds.
            if (gsAction.preFlightCheck()) {
                list.add(gsAction);
            }
        }

        return list;
    }

    /**
     * Builds the action list of this service request. The action list
     * contains the <code>Action key</code> of every <code>ServiceRequestAction</code>.
     *
     * @see #getActions()
     * @return list of action keys
     */
    public List<String> getActionList() {
        ArrayList<String> actions = new ArrayList<String>();
        List<ServiceRequestAction> list = getActions();

        // Keys with context identify each action for the client.
        list.forEach(e -> actions.add(e.getKeyWithContext()));
        return actions;
    }

    /**
     * Get the form of this service request. If the form does not exist yet then allocate
     * a new one.
     *
     * @see ServiceRequestForm
     *
     * @return Form for this service request
     */
    @Override
    public CreateGroupForm getForm() {
        if (form == null) {
            form = new CreateGroupForm(this);
        }
        return form;
    }

    /**
     * Process the a form associated with this service request and returned by
     * the user.
     *
     * @param data JSON data from the client used to update or create the form of this <code>CreateGroupServiceRequest</code>.
     * @return false if validation failed
     */
    public boolean processForm(JSONAction data) {
        Form form;

        // Only save and submit update the form; any other action returns true so the default
        // handling applies.
        switch(data.action) {
            case "action.save" :
            case "action.submit" :
                form = getForm();
                // If field validation fails nothing is saved.
                if(!form.setFields(data.args)) {
                    return false;
                }
                commitForm();
                break;
            default :
                // Signal to use the default action
                break;
        }
        return true;
    }

    /**
     * Save the form of this service request.
     */
    public void commitForm() {

        // Nothing is committed when no bound value changed.
        if (form.saveForm()) {
            // The first successful save moves the request to life cycle 2 and assigns it to the CA
            // role, which enables enumeration and signer creation.
            if (getLifeCycle() == 1) {
                // Make service request valid for processing i.e. assign to a user
                setLifeCycle(2);
                setRoleId(getTrustCenter().getCaRoleId());
            }
            setStatusInfo("Data saved");
            commit(userId, null);
        }
    }

    /**
     * Return the trustcenter which is associated with this service request.
     *
     * @return TrustCenter
     */
    public TrustCenter getTrustCenter() {
        Long tId;

        // The trustcenter is looked up once from the recipient id and cached.
        if (trustCenter == null) {
            tId = getRecipientId();
            trustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(tId, TrustCenter.class);
        }
        return trustCenter;
    }

    /**
     * Check if a given <code>userId</code> has a specific <code>roleId</code>
     * assigned.
     *
     * @param roleId identifies the role
     * @return true if the user/operator is assigned to the given role
     */
    public boolean hasRole(Long roleId) {
        Jdbi jdbi = PKIDMContext.getJDBI();
        AssignedRoleDTO roleAssignment;

        try (Handle handle = jdbi.open()) {
            RoleDAO dao = handle.attach(RoleDAO.class);
            roleAssignment = dao.getAssignedRole(userId, roleId);
        }
        // Any assignment row counts as having the role.
        return (roleAssignment != null);
    }

    /**
     * Check if the current user has a role assigned that allows to sign
     * a credential for a given trustcenter.
     *
     * @return true if the current user is allowed to sign a credential for the trustcenter
     */
    public boolean isCAOfficer() {
        return hasRole(getTrustCenter().getCaRoleId());
    }

    /**
     * Validate data during creation of the service request. The service request
     * will be assigned and the state will be set.
     *
     * @see ServiceRequestCreationValidator
     *
     * @return true if data are ok
     */
    public boolean validateCreation() {
        if (!isCAOfficer()) {
            // A refused creation records the reason in the state.
            dto.setState("User is not authorized");
            return false;
        }
        dto.setTitle("Create Group");
        dto.setState("Created");
        dto.setOriginatorId(userId);
        return true;
    }

    /**
     * Return if data of the form may be modified.
     *
     * @return true if the form may be updated
     */
    public boolean isEditable() {
        // Editable in life cycles 1 and 2; from 3 on fields become read only.
        if (getLifeCycle() <= 2) {
            return true;
        }
        return false;
    }

    /**
     * Get the data of this service request linked into the content of the DTO associated with
     * this service request.
     *
     * @see CreateSignerContent
     *
     * @return CreateSignerContent
     */
    @Override
    public CreateSignerContent getContent() {
        // The content view is created once and reused, so form edits and commits act on the same
        // object.
        if (signerContent == null) {
            signerContent = getContentView(CreateSignerContent.class);
        }
        return signerContent;
    }


}
