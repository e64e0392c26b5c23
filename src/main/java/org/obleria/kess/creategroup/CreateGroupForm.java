package org.obleria.kess.creategroup;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.List;

import opencard.core.OpenCardException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.groupsigner.CreateSignerContent;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.form.Binder;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.form.InputField;
import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.form.SelectField;
import org.obleria.pkidm.form.SelectValue;
import org.obleria.pkidm.form.StringInputField;
import org.obleria.pkidm.form.StringSelectField;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form for the service request to create a <code>Group Signer Certificate</code>.
 * <br/>
 * The form consists of a single section <code>token</code> with all necessary information
 * to create the <code>Group Signer Certificate</code>. The following form fields and order of fields may
 * change depending on the <code>Life Cycle</code> see: {@link org.obleria.pkidm.servicerequest.ServiceRequest} of the service request.
 * <ul>
 * <li>{@link StringSelectField} <code>tokenPath</code> : label= <code>msg.token</code></li><br/>
 * <li>{@link SelectField} <code>keyDomain</code> : label= <code>msg.keydomain</code></li><br/>
 * <li>{@link StringInputField} <code>holderName</code> : label= <code>msg.kess.groupName</code></li><br/>
 * <li>{@link StringInputField} <code>label</code> : label= <code>msg.kess.groupLabel</code></li><br/>
 * </ul>
 *
 * <br/>
 * Action: <br/>
 * <ul>
 * <li>{@link org.obleria.pkicard.groupsigner.EnumerateKeyDomains}</li><br/>
 * <li>{@link org.obleria.pkicard.groupsigner.CreateGroupSignerAction}</li><br/>
 * </ul>
 */
public class CreateGroupForm extends Form {
    final private Logger logger = LoggerFactory.getLogger(CreateGroupForm.class);
    private CreateGroupServiceRequest sr;
    Binder<CreateSignerContent> binder;
    Binder.Binding tokenBinding;
    StringSelectField tokenField;

    /**
     * Constructor
     *
     * @param sr this form is for
     */
    public CreateGroupForm(CreateGroupServiceRequest sr) {
        // The service request must be set before buildForm, which reads its token path, life cycle
        // and content.
        this.sr = sr;
        buildForm();
    }

    /**
     * Build the fields of this form.
     */
    public void buildForm() {
        Section section;

        // Build binder for this form
        binder = new Binder<>(CreateSignerContent.class);

        section = new Section();
        section.id ="token";
        section.legend = "msg.kess.groupSigner";

        // The token field is always added first so a token can be chosen before any key domain is
        // known.
        tokenField = getTokenField();
        section.fields.add(tokenField);
        // Key domain, name and label fields only appear once a token path has been saved.
        if (sr.getTokenPath() != null) {
            if (sr.getLifeCycle() <= 3) {
                try {
                    // Enumerating key domains talks to the token; if that fails the form is still
                    // built, just without the key domain field.
                    section.fields.add(getKeyDomainField());
                } catch (OpenCardException ex) {
                    logger.error("Key domain enumeration failed", ex);
                }
            } else {
                section.fields.add(getReadOnlyKeyDomainField());
            }
            // Name and label are asked for only after key domains have been enumerated, which sets
            // defaultKeyDomain.
            if (sr.getContent().defaultKeyDomain != null) {
                section.fields.add(getCHRField());
                section.fields.add(getLabelField());
            }
        }
        sections.add(section);

        // Update field values from the service request
        binder.from(sr.getContent());
    }

    /**
     * Save data from the form into the service request.
     *
     * @return true if data has changed
     */
    public boolean saveForm() {
        CreateSignerContent content = sr.getContent();
        boolean hasChanged;

        // Changes are compared against the stored content before it is overwritten.
        hasChanged = binder.hasChanged(content);
        if (hasChanged) {
            binder.to(content);
        }

        // tokenBinding is compared after binder.to has copied the new value, so this relies on
        // hasChanged seeing the tokenPath change independently of the copy above.
        if (tokenBinding.hasChanged(content)) {
            // Key domains belong to the previously selected token, so they are cleared and must be
            // enumerated again.
            content.defaultKeyDomain = null;
            content.keyDomains = null;
            // A name that was free under the old token may already exist under the new one.
            if (!isValidGroupName(content.holderName)) {
                content.holderName = "";
            }
        }
        return hasChanged;
    }

    /**
     * Create the<code>msg.kess.groupName</code> field.
     *
     * @return StringInputField for CHR
     */
    private StringInputField getCHRField() {
        StringInputField fld;

        fld = new StringInputField("holderName", "msg.kess.groupName", InputField.TYPE_TEXT, 11, sr.isEditable()) {
            @Override
            public boolean isValid(String value) {
                // The check runs against the token currently selected in tokenField.
                if (!isValidGroupName(value)) {
                    message= "A group with that name does already exist";
                    return false;
                }
                return true;
            }
        };
        fld.required = true;
        fld.min = 3;
        fld.max = 11;
        // The placeholder has 6 characters, within the 3 to 11 range set above.
        fld.placeholder = "UTGRS1";
        binder.bind(fld, content -> content.getHolderName(), (content, value) -> content.setHolderName(value));
        return fld;
    }

    /**
     * Ensure that the holderName field only contains a non-existing name for the group
     * signer.
     *
     * @param name of the group
     * @return true if no group with that name exists
     */
    private boolean isValidGroupName(String name) {
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            // The token path is resolved to its holder id, which is the parent under which group
            // names must be unique.
            Long parentId = dao.determineId((String)tokenField.getValue(), 1);
            Long holderId = dao.getHolderId(1, parentId, name);
            return holderId == null;
        } catch (Exception ex) {
            logger.error("DAO error", ex);
        }
        return false;
    }

    /**
     * Create the<code>Certificate Label</code> field.
     *
     * @return StringInputField for certificateLabel
     */
    private StringInputField getLabelField() {
        StringInputField fld;

        fld = new StringInputField("label", "msg.kess.groupLabel", InputField.TYPE_TEXT, 50, sr.isEditable());
        fld.required = true;
        fld.placeholder = "Group Signer 1";
        binder.bind(fld, content -> content.getLabel(), (content, value) -> content.setLabel(value));
        return fld;
    }

    /**
     * Create SelectField for signature parameters.
     *
     * @return Field
     */
    private SelectField getParameter() {
        SelectField sf;

        sf = new SelectField();
        sf.id = "groupParam";
        sf.label = "msg.kess.groupParam";
        return sf;
    }

    /**
     * Create SelectField for tokens managed by the trustcenter.
     *
     * @return SelectField
     */
    private StringSelectField getTokenField() {
        StringSelectField fld;
        List<TokenDTO> list;
        boolean isEditable;

        // Tokens can be chosen while the life cycle is at most 3.
        isEditable = ((sr.getLifeCycle() <= 3) ? true : false);
        fld = new StringSelectField("tokenPath", "msg.token", isEditable, true);
        // Posting on change rebuilds the form so the key domain fields follow the chosen token.
        fld.postOnChange = true;
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            TokenDAO tokenDAO = handle.attach(TokenDAO.class);
            list = tokenDAO.getTokenList(sr.getRecipientId());
            for (TokenDTO token : list) {
                fld.add(new SelectValue(token.getId(),token.getPath()));
            }
        }
        // The binding is kept so saveForm can tell when the token changed.
        tokenBinding = binder.bind(fld, content -> content.getTokenPath(), (content, value) -> content.setTokenPath(value));
        return fld;
    }

    /**
     * Create SelectField for key domains.
     *
     * @return SelectField
     */
    private SelectField getKeyDomainField() throws OpenCardException {
        SelectField fld;
        boolean isEditable;
        HSMService hsmService;
        SmartCardHSMProvider provider;
        SmartCardHSMCardService service;

        isEditable = ((sr.getLifeCycle() <= 3) ? true : false);
        fld = new SelectField("keyDomain", "msg.keydomain", isEditable, true);
        fld.postOnChange = true; // to rebuild the form when selecting a new key Domain
        hsmService = PKIDMContext.getHSMService();
        provider = hsmService.getProvider(sr.getTokenPath());
        if (provider != null) {
            service = provider.getSmartCardHSMCardService();
            // Without a provider the stored key domains are left untouched and only those already
            // in the content are offered.
            sr.setKeyDomains(service.getDefaultKeyDomainUID(), service.getKeyDomains());
        }

        if (sr.getContent().defaultKeyDomain != null) {
            // Select values are the hash codes of the key domain strings; the binding stores that
            // hash as the chosen key domain.
            int hashCode = sr.getContent().defaultKeyDomain.hashCode();
            // Only the first 6 characters of the default key domain are shown; a shorter value
            // would throw here.
            fld.add(new SelectValue(hashCode,"Default (" + sr.getContent().defaultKeyDomain.substring(0, 6) + "...)"));
            for (String kd : sr.getContent().keyDomains) {
                fld.add(new SelectValue(kd.hashCode(),kd));
            }
            fld.required = true;
        } else {
            // Token not initialised
            fld.editable = false;
        }
        binder.bind(fld, content -> content.getKeyDomain(), (content, value) -> content.setKeyDomain(value));

        return fld;
    }

    private StringInputField getReadOnlyKeyDomainField() {
        StringInputField fld;

        fld = new StringInputField("keyDomain", "msg.kess.keyDomain", InputField.TYPE_TEXT, 50, false);
        // In the read-only view the stored key domain is compared against the default to decide
        // whether to show the shortened default label.
        if (sr.getKeyDomain().equals(sr.getContent().defaultKeyDomain)) {
            fld.value = "Default (" + sr.getContent().defaultKeyDomain.substring(0, 6) + "...)";
        } else {
            fld.value = sr.getKeyDomain();
        }
        return fld;
    }
}
