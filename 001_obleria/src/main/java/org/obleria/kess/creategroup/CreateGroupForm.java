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
import org.obleria.pkidm.json.JSONKeyDomain;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form for a group signer: the token is picked first, key domains are listed from that token, and
 * name and label fields appear only after a key domain is chosen.
 */
public class CreateGroupForm extends Form {
	private final Logger logger = LoggerFactory.getLogger(CreateGroupForm.class);
	private CreateGroupServiceRequest sr;
	private Binder<CreateSignerContent> binder;

	public CreateGroupForm(CreateGroupServiceRequest sr) {
		super();
		this.sr = sr;
		buildForm();
	}

	public void buildForm() {
		CreateSignerContent content = sr.getContent();
		binder = new Binder<CreateSignerContent>(CreateSignerContent.class);

		Section section = new Section();
		section.id = "token";
		section.legend = "msg.kess.groupSigner";
		tokenField = getTokenField();
		section.fields.add(tokenField);
		// Key domains can only be listed once a token is known; up to life cycle 3 they are read
		// live from the HSM, later only the stored choice is shown.
		if (sr.getTokenPath() != null) {
		    if (sr.getLifeCycle() <= 3) {
		        // Display a select field
		        try {
	                section.fields.add(getKeyDomainField());
	            } catch (OpenCardException e) {
	                // An HSM failure is logged and the key domain field left out, so the form
	                // still renders.
	                logger.error("Key domain enumeration failed", e);
	            }
		    } else {
		        // Display static field
		        section.fields.add(getReadOnlyKeyDomainField());
		    }
	        if (content.keyDomainList != null && content.keyDomain != null) {
	            section.fields.add(getCHRField());
	            section.fields.add(getLabelField());
	        }
		}
		sections.add(section);

		// Snapshot of the current content, used by saveForm to detect changes.
		binder.from(sr.getContent());
	}

	public boolean saveForm() {
		CreateSignerContent content = sr.getContent();
		boolean hasChanged = binder.hasChanged(content);
		if (hasChanged) {
		    binder.to(content);
		}
        // A new token makes the key domain list and choice stale, and a name that was free on the
        // old token may be taken on the new one.
        if (tokenBinding.hasChanged(content)) {
            // Clear key domain selection and an invalid holder name
            content.keyDomainList = null;
            content.keyDomain = null;
            if (!isValidGroupName(content.holderName)) {
                content.holderName = "";
            }
        }
		// A token change alone only counts as a change if the binder also saw it.
		return hasChanged;
	}

	private Binder.Binding tokenBinding;
	private StringSelectField tokenField;

	private StringInputField getCHRField() {
		StringInputField fld = new StringInputField("holderName", "msg.kess.groupName", InputField.TYPE_TEXT, 11,
				sr.isEditable()) {
			@Override
			public boolean isValid(String value) {
			    // Rejects a name already used by a holder under the selected token.
			    if (!isValidGroupName(value)) {
			        message = "A group with that name does already exist";
			        return false;
			    }
			    return true;
			}
		};

		// Length 3 to 11 characters, matching the field size of 11.
		fld.required = true;
		fld.min = 3;
		fld.max = 11;
        fld.placeholder = "UTGRS1";
		binder.bind(fld, target -> target.getHolderName(), (target, value) -> target.setHolderName((String) value));
		return fld;
	}

	/**
	 * Check if selected group name is valid, i.e. does not exist.
	 * 
	 * @param name holder name (CHR)
	 * @return <code>true</code>if group does not exist yet
	 */
    private boolean isValidGroupName(String name) {
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            // Determine the id of the token. Parent must be this token
            Long parentId = dao.determineId((String) tokenField.getValue(), 1);
            Long holderId = dao.getHolderId(1, parentId, name);
            return (holderId == null);
        } catch (Exception e) {
            logger.error("DAO error", e);
        }
        return false;
    }

	private StringInputField getLabelField() {
		StringInputField fld = new StringInputField("label", "msg.kess.groupLabel", InputField.TYPE_TEXT, 50,
				sr.isEditable());

		fld.required = true;
		fld.placeholder = "Group Signer 1";
		binder.bind(fld, target -> target.getLabel(), (target, value) -> target.setLabel((String) value));
		return fld;
	}

	/**
	 * Select the token where the group signer shall be deployed
	 * 
	 * @return select field
	 */
    private StringSelectField getTokenField() {
        // The token can only be changed up to life cycle 3.
        boolean isEditable = (sr.getLifeCycle() <= 3);
        StringSelectField fld = new StringSelectField("tokenPath", "msg.token", isEditable, true);

        // Posting on change lets the form be rebuilt with the key domains of the new token.
        fld.postOnChange = true;
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            TokenDAO tokenDAO = handle.attach(TokenDAO.class);
            List<TokenDTO> list = tokenDAO.getTokenList(sr.getRecipientId());
            for (TokenDTO token : list) {
                fld.add(new SelectValue(token.getId().longValue(), token.getPath()));
            }
        }
        tokenBinding = binder.bind(fld, target -> target.getTokenPath(), (target, value) -> target.setTokenPath((String) value));
        return fld;
    }

    /**
     * UIDs longer than 16 characters are cut to 16 plus "..."; a label, if present, is shown with
     * the UID in parentheses.
     */
    private static String describeKeyDomain(JSONKeyDomain keyDomain) {
        String text = keyDomain.uid;
        if (text.length() > 16) {
            text = text.substring(0,16) + "...";
        }
        if (keyDomain.label != null) {
            text = keyDomain.label + " (" + text + ")";
        }
        return text;
    }

	private SelectField getKeyDomainField() throws OpenCardException {
		boolean isEditable = (sr.getLifeCycle() <= 3);
		SelectField fld = new SelectField("keyDomain", "msg.keydomain", isEditable, true);

		fld.postOnChange = true;

		// Get token and list of key domains
		HSMService hsmService = PKIDMContext.getHSMService();
		SmartCardHSMProvider provider = hsmService.getProvider(sr.getTokenPath());
		if (provider != null) {
            SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
            // Refreshes the stored key domain list from the token; if no provider is found, the
            // previously stored list is kept.
            sr.setKeyDomains(service.getDefaultKeyDomainUID(), service.getKeyDomains());
		}

		if (sr.getContent().keyDomainList != null) {
            // Fill select list
            int ofs = 0;
		    for (JSONKeyDomain keyDomain : sr.getContent().keyDomainList) {
	            String text = describeKeyDomain(keyDomain);
		        fld.add(new SelectValue(ofs++, text));
		    }
		    fld.required = true;
		} else {
		    // Without a list there is nothing to choose, so the field is locked.
		    fld.editable = false;
		}

		binder.bind(fld, target -> target.getKeyDomain(), (target, value) -> target.setKeyDomain((Long) value));
		return fld;
	}

	private StringInputField getReadOnlyKeyDomainField() {
	    // Unbound and never editable, so saveForm never writes it back.
	    StringInputField fld = new StringInputField("keyDomain", "msg.kess.keyDomain", InputField.TYPE_TEXT, 50, false);
	    JSONKeyDomain keyDomain = sr.getKeyDomain();
	    if (keyDomain != null) {
	        fld.value = describeKeyDomain(keyDomain);
	    } else {
	        fld.value = "*** Unknown ***";
	    }
	    return fld;
	}

}
