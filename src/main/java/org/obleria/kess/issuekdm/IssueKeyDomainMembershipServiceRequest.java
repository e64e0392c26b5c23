package org.obleria.kess.issuekdm;

import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.kess.ImportDeviceCertificate;
import org.obleria.kess.joingroup.JoinGroupServiceRequest;
import org.obleria.pkicard.kdm.CreateKeyDomainAction;
import org.obleria.pkicard.kdm.DeleteKeyDomainAction;
import org.obleria.pkicard.kdm.IssueKeyDomainMembership;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipAction;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipContent;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipSharedServiceRequest;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ActionList;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;

/**
 * Service request to issue a <code>Key Domain Membership</code>
 * for the member of a group.
 *
 * {@link org.obleria.kess.joingroup.JoinGroupServiceRequest}
 */
public class IssueKeyDomainMembershipServiceRequest extends IssueKeyDomainMembershipSharedServiceRequest
    implements ServiceRequestForm, ActionList, IssueKeyDomainMembership, ImportDeviceCertificate {

    private Form form;

    /**
     * Constructor.
     *
     * @param dto of the service request
     */
    public IssueKeyDomainMembershipServiceRequest(ServiceRequestDTO dto) {
        super(dto);
    }

    @Override
    protected List<ServiceRequestAction> getActions() {
        ArrayList<ServiceRequestAction> list = new ArrayList<ServiceRequestAction>();

        // Up to life cycle 2 the device certificate must be imported before membership can be
        // issued.
        if (getLifeCycle() <= 2) {
            if (!hasDeviceCertificate()){
                list.add(new ImportDeviceCertificateAction(this));
            } else {
                // Issue key domain membership
                list.add(new IssueKeyDomainMembershipAction(this));
            }
        } else if (getLifeCycle() == 7 || getLifeCycle() == 12) {
            // Create key domain
            list.add(new CreateKeyDomainAction(this));
        } else if (getLifeCycle() == 11) {
            // Delete key domain
            list.add(new DeleteKeyDomainAction(this));
        }
        return list;
    }

    /**
     * Build the list of actions for this service request.
     */
    @Override
    public List<String> getActionList() {
        ArrayList<String> actions = new ArrayList<String>();
        List<ServiceRequestAction> list = getActions();

        list.forEach(e -> actions.add(e.getKeyWithContext()));
        return actions;
    }

    /**
     * Returns the action for a given key.
     *
     * @param action containing the key of the action
     * @return found action or null if no action was found for key
     */
    public ServiceRequestAction getActionFor(JSONAction action) {
        List<ServiceRequestAction> list = getActions();

        for (ServiceRequestAction a : list) {
            // Matching uses the plain key, not the key with context sent in the action list.
            if (a.getKey().equals(action.action)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Get the the form of this service request.
     *
     * @return Form
     */
    public Form getForm() {
        if (form == null) {
            form = new IssueKeyDomainMembershipForm(this);
        }
        return form;
    }

    /**
     * Update the values of this form with the data received from the user.
     *
     * @param data json data
     * @return true if processing was successful
     */
    public boolean processForm(JSONAction data) {
        Form form = getForm();

        if(!form.setFields(data.args)) {
            return false;
        }
        commitForm();
        return true;
    }

    /**
     * Nothing to store, the form has no input fields.
     */
    public void commitForm() {
    }

    /**
     * Create a new service request in context of a <code>JoinGroupServiceRequest</code>.
     *
     * @param parent is the <code>JoinGroupServiceRequest</code>
     * @param groupMember holder of the group member
     * @return the new service request
     */
    public static IssueKeyDomainMembershipServiceRequest create(JoinGroupServiceRequest parent, HolderDTO groupMember) {
        ServiceRequestDTO dto = new ServiceRequestDTO();
        String chr;
        String tokenPath;

        dto.setProcess("IssueKeyDomainMembership");
        dto.setTitle("Issue Key Domain Membership");
        chr = parent.getGroupSigner().getCurrentCertificate().getCertificateHolderReference().toString();
        tokenPath = parent.getForm().getTokenPath();
        // Details show the holder reference and the last path element of the token, e.g.
        // "/a/b/tok1" gives "tok1".
        dto.setDetails(chr + " for "+ tokenPath.substring(tokenPath.lastIndexOf('/') + 1));
        dto.setState("Created");
        // The parent's recipient becomes the originator; the new request is sent to the
        // trustcenter's CA role.
        dto.setOriginatorId(parent.getRecipientId());
        dto.setRecipientId(parent.getTrustCenter().getId());
        dto.setAssignedToRole(parent.getTrustCenter().getCaRoleId());
        dto.setParentServiceRequestId(parent.getId());

        IssueKeyDomainMembershipContent content = new IssueKeyDomainMembershipContent();
        content.groupSignerHolderId = parent.getContent().groupSignerHolderId;
        content.tokenPath = tokenPath;
        content.groupMemberHolderId = groupMember.getId();

        IssueKeyDomainMembershipServiceRequest kdm = new IssueKeyDomainMembershipServiceRequest(dto);
        // Content is set before dao.create so it is stored with the new row.
        kdm.setContent(content);
        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
            dao.create(dto);
        }
        return kdm;
    }

    @Override
    public IssueKeyDomainMembershipContent getContent() {
        if (content == null) {
            content = getContentView(IssueKeyDomainMembershipContent.class);
        }
        return content;
    }


}
