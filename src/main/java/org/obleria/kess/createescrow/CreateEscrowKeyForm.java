/*
 * Builds and saves the form of a create-escrow-key request. The form shows a read-only group label
 * and a token select filled with the group signer's members, and it adds an escrow name field only
 * when the content already holds a token path. A binder ties each editable field to the request's
 * content, so buildForm must create the binder before the field builders bind to it. On save, a
 * changed token first clears the entered name unless that name is still unused under the new
 * token; then any changed values are written back to the content.
 */
package org.obleria.kess.createescrow;

import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.escrow.create.CreateEscrowKeyContent;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.form.Binder;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.form.InputField;
import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.form.SelectValue;
import org.obleria.pkidm.form.StringInputField;
import org.obleria.pkidm.form.StringSelectField;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create Escrow Key Form.
 */
public class CreateEscrowKeyForm extends Form {

    private final Logger logger = LoggerFactory.getLogger(CreateEscrowKeyForm.class);
    private CreateEscrowKeyServiceRequest sr;
    private Binder<CreateEscrowKeyContent> binder;
    /**
     * Set while the token field is built, so that saveForm can tell whether the token selection
     * differs from the content.
     */
    private Binder.Binding tokenBinding;
    /**
     * Stays null when the content had no token path at build time, and saveForm then skips the
     * name check.
     */
    private StringInputField holderNameField;
    private StringSelectField tokenField;

    /**
     * Constructor 
     * 
     * @param sr
     */
    public CreateEscrowKeyForm(CreateEscrowKeyServiceRequest sr) {
        this.sr = sr;
        buildForm();
    }

    /**
     * Initialize the form
     */
    public void buildForm() {
        // The binder must exist before getEscrowToken and getHolderNameField run, because both
        // bind their fields to it.
        binder = new Binder<>(CreateEscrowKeyContent.class);
        Section section = new Section();
        section.id = "token";
        section.legend = "msg.kess.createEscrow";
        section.fields.add(getGroupNameField());
        tokenField = getEscrowToken();
        section.fields.add(tokenField);
        // The name field is only offered once a token path is stored, since checking a name needs
        // that token.
        if (sr.getContent().getTokenPath() != null) {
            holderNameField = getHolderNameField();
            section.fields.add(holderNameField);
        }
        sections.add(section);
        // binder initialization
        binder.from(sr.getContent());
    }

    @Override
    public boolean saveForm() {
        CreateEscrowKeyContent content = sr.getContent();
        // This compares the token field with the content's token path, so it must run before
        // binder.to overwrites the content.
        if (tokenBinding.hasChanged(content)) {
            // do we have a valid holder name
            if (holderNameField != null) {
                // Checks the new, still unsaved token value rather than the stored one; an empty
                // or already used name is cleared so it must be entered again.
                if (!isValidName((String) tokenField.getValue(), (String) holderNameField.getValue())) {
                    holderNameField.setValue(null);
                }
            }
        }
        // Returns false when nothing differs, so the caller can skip committing.
        boolean hasChanged = binder.hasChanged(content);
        if (hasChanged) {
            binder.to(content);
        }
        return hasChanged;
    }

    private boolean isEditable() {
        // Life cycles 1 and 2 leave the name editable, one stage fewer than the token select
        // allows.
        return sr.getLifeCycle() <= 2;
    }

    /**
     * Construct a field allowing token selection.
     *
     * @return a string select field (Token)
     */
    private StringSelectField getEscrowToken() {
        // The token stays selectable up to life cycle 3.
        boolean isEditable = sr.getLifeCycle() <= 3;

        StringSelectField fld =
                new StringSelectField("tokenPath", "msg.token", isEditable, true);
        fld.postOnChange = true;
        // Load the members of the group signer
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO holderDAO = handle.attach(HolderDAO.class);
            Long groupSignerHolderId = sr.getContent().groupSignerHolderId;
            // Asks for GroupMember holders of the recipient whose parent is the content's group
            // signer holder; each one becomes an option with its id as the value and its name as
            // the label.
            List<HolderDTO> list = holderDAO.getHolderListBySubjectTypeAndParent(sr.getRecipientId(), "GroupMember", groupSignerHolderId);
            for (HolderDTO groupMember: list) {
                fld.add(new SelectValue(groupMember.getId().longValue(), groupMember.getName()));           
            }
        }
        tokenBinding = binder.bind(
                fld,
                content -> ((CreateEscrowKeyContent) content).getTokenPath(), 
                (content, value) -> ((CreateEscrowKeyContent) content).setTokenPath((String) value)
        );
        return fld;
    }

    /**
     * Create an inputField allowing to set the holder Name for escrow creation.
     *
     * @return InputField
     */
    private StringInputField getHolderNameField() {
        
        // The length of 11 matches max below; the field is editable only while isEditable holds.
        StringInputField fld = new StringInputField("holderName", "msg.kess.escrowName", InputField.TYPE_TEXT, 11, isEditable()) {

            @Override
            public boolean isValid(String value) {
                // Empty names fail first; after that a name fails when isValidName(String) rejects
                // it, which also happens when the content has no token path.
                if (value == null || value.length() == 0) {
                    this.message = "Name is required";
                    return false;
                }
                if (isValidName(value) ==  false) {
                    this.message = "Am escrow with that name does already exist";
                    return false;
                }
                return true;
            }
        };
        // The name must be 3 to 11 characters long.
        fld.required = true;
        fld.min = 3;
        fld.max = 11;
        fld.placeholder = "UTEKT1";
        binder.bind(
                fld,
                content -> ((CreateEscrowKeyContent) content).getHolderName(),
                (content, value) -> ((CreateEscrowKeyContent) content).setHolderName((String) value));
        return fld;
    }
   
    /**
     * Uses the token path already stored in the content; the name field's validator calls this
     * overload.
     */
    private boolean isValidName(String name) {
        String tokenPath = sr.getContent().getTokenPath();
        if (tokenPath == null) {
            return false;
        }
        return isValidName(tokenPath, name);
    }
    /**
     * A name is free when no holder of that name exists under the id the token path resolves to.
     * For example, if the path resolves to 42 and getHolderId(1, 42, name) returns null, the name
     * is free. Empty inputs and DAO errors count as not free.
     */
    private boolean isValidName(String tokenPath, String name) {
        if (tokenPath == null || tokenPath.length() == 0) {
            return false;
        }
        if (name == null || name.length() == 0) {
            return false;
        }
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            // determine Issuer DTO
            Long issuerId = dao.determineId(tokenPath, 1);
            Long id = dao.getHolderId(1, issuerId, name);
            return id == null;
        } catch (Exception e) {
            logger.error("DAO error", e);
            return false;
        }

    }

    /**
     * Read-only display of the group signer as its label followed by its name in parentheses; a
     * label Finance and a name GS1 give "Finance (GS1)".
     */
    private StringInputField getGroupNameField() {

        try (Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
        
            Long groupSignerHolderId = sr.getContent().groupSignerHolderId;
            HolderDTO holder = dao.getHolder(groupSignerHolderId);
            GroupSigner gs = new GroupSigner(holder);
            String value = gs.getContent().label + " (" + gs.getName() + ")";
            return new StringInputField("group", "msg.kess.group", InputField.TYPE_TEXT, 50, false, value);
        }
    }
    
    
}
