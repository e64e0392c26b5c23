/*
 * Builds the send-to-escrow form: a token selector and, once key aliases have been enumerated into
 * the content, a multi-select of those aliases next to disabled entries for aliases already in
 * escrow. All fields bind to the request's content through one binder, which is loaded after every
 * field exists. saveForm uses the separate token binding to detect a token switch. On a switch it
 * clears both the alias selection and the escrowed list before the general compare-and-write, so
 * aliases from the previous token are not carried over.
 */
package org.obleria.kess.sendtoescrow;

import java.util.LinkedList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowContent;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.form.Binder;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.form.OptionGroupValue;
import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.form.SelectValue;
import org.obleria.pkidm.form.StringMultiSelectField;
import org.obleria.pkidm.form.StringSelectField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendKeyToEscrowForm extends Form {

	private final Logger logger = LoggerFactory.getLogger(SendKeyToEscrowForm.class);

	private SendKeyToEscrowServiceRequest sr;

	private Binder<SendKeyToEscrowContent> binder;
	/**
	 * Kept apart from the binder so saveForm can test the token alone before comparing all fields.
	 */
	private Binder.Binding tokenBinding;
	/**
	 * Stays null when the content had no alias list at build time; saveForm checks for that.
	 */
	private StringMultiSelectField aliasesSelectField;

	public SendKeyToEscrowForm(SendKeyToEscrowServiceRequest sr) {
		this.sr = sr;
		buildForm();
	}

	public void buildForm() {
		binder = new Binder<SendKeyToEscrowContent>(SendKeyToEscrowContent.class);

		Section section = new Section();
		section.id = "token";
		section.legend = "msg.kess.sendtoescrow";

		section.fields.add(getTokenSelectField());
		// A null alias list means keys have not been enumerated yet, so only the token selector is
		// shown.
		if (sr.getContent().aliases != null)
			section.fields.add(getAliasesSelectField());

		sections.add(section);

		binder.from(sr.getContent());		
	}

	public boolean saveForm() {
		SendKeyToEscrowContent content = sr.getContent();

		// If token is changed remove all aliases (again)
		if (tokenBinding.hasChanged(content)) {
			if (aliasesSelectField != null)
				aliasesSelectField.setValue(new LinkedList<String>());
			content.escrowedAliases = new LinkedList<String>();
		}

		// True if any bound field differs from the content; the content is written only then.
		boolean hasChanged = binder.hasChanged(content);
		if (hasChanged)
			binder.to(content);
		return hasChanged;
	}

	private StringSelectField getTokenSelectField() {
		// Token choice stays editable up to and including life cycle 3.
		boolean isEditable = sr.getLifeCycle() <= 3;
		StringSelectField fld = new StringSelectField("tokenPath", "msg.token", isEditable, true);
		fld.postOnChange = true;

		try (Handle handle = PKIDMContext.getJDBI().open()) {

			HolderDAO holderDAO = handle.attach(HolderDAO.class);
			Long groupSignerHolderId = sr.getKeyEscrowHolder().getContent().groupSignerHolderId;

			List<HolderDTO> list = holderDAO.getHolderListBySubjectTypeAndParent(sr.getOriginatorId(), "GroupMember", groupSignerHolderId);

			for (HolderDTO groupMember : list) {
				fld.add(new SelectValue(groupMember.getId(), groupMember.getName()));
			}
		}
		tokenBinding = binder.bind(fld, 
				content -> ((SendKeyToEscrowContent) content).getTokenPath(), 
				(content, value) -> ((SendKeyToEscrowContent) content).setTokenPath((String) value));

		return fld;
	}

	private StringMultiSelectField getAliasesSelectField() {

		aliasesSelectField = new StringMultiSelectField();
		aliasesSelectField.id = "aliases";
		aliasesSelectField.label = "msg.keys";
		// With no aliases the field keeps its default editable and required settings; with at
		// least one it takes editability from the request and becomes required.
		if (sr.getContent().getAliases().size() > 0) {
			aliasesSelectField.editable = sr.isEditable();
			aliasesSelectField.required = true;
		}

		OptionGroupValue availableAliases = new OptionGroupValue();
		availableAliases.label = "Available for Import";
		for (String alias : sr.getContent().getAliases()) {
			// Each option's id is the alias string's hashCode and its label is the alias itself;
			// for example alias "a" gets id 97.
			availableAliases.value.add(new SelectValue(alias.hashCode(), alias));
		}
		// Empty groups are left out, so with no aliases no "Available for Import" group appears.
		if (availableAliases.value.size() > 0)
			aliasesSelectField.add(availableAliases);				

		if (sr.getContent().escrowedAliases != null) {
			OptionGroupValue escrowedAliases = new OptionGroupValue();
			escrowedAliases.label = "Already in Escrow";
			for (String escrowedAlias : sr.getContent().escrowedAliases) {
				SelectValue sv = new SelectValue(escrowedAlias.hashCode(), escrowedAlias);
				// Escrowed entries are listed but marked disabled, separate from the selectable
				// aliases.
				sv.disabled = true;
				escrowedAliases.value.add(sv);
			}
			if (escrowedAliases.value.size() > 0)
				aliasesSelectField.add(escrowedAliases);		
		}

		// Only the aliases list is bound; escrowedAliases is not bound and is changed here only by
		// the reset in saveForm.
		binder.bind(aliasesSelectField,
				content -> ((SendKeyToEscrowContent) content).getAliases(),
				(content, value) -> ((SendKeyToEscrowContent) content).setAliases((List<String>) value));

		return aliasesSelectField;
	}

}
