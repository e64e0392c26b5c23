/*
 * Builds the one-section form for a receive-from-escrow request and moves values between its
 * fields and the request's content through a binder. The constructor builds everything at once. It
 * always adds a token selector, and from life cycle 3 on it also adds a grouped multi-select of
 * escrowed keys. Each field is bound as it is created, and the binder is loaded from the content
 * only after all fields exist. saveForm can then compare field values with the content and write
 * back changes.
 */
package org.obleria.kess.receivefromescrow;

import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowContent;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.form.Binder;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.form.MultiSelectField;
import org.obleria.pkidm.form.OptionGroupValue;
import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.form.SelectValue;
import org.obleria.pkidm.form.StringSelectField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveKeyFromEscrowForm extends Form {

	private final Logger logger = LoggerFactory.getLogger(ReceiveKeyFromEscrowForm.class);

	/**
	 * Owning request; supplies the content, life cycle, originator id, escrow holder and
	 * CA-officer flag that every field here is built from.
	 */
	private ReceiveKeyFromEscrowServiceRequest sr;

	private Binder<ReceiveKeyFromEscrowContent> binder;
	private Binder.Binding keyDomainBinding;

	public ReceiveKeyFromEscrowForm(ReceiveKeyFromEscrowServiceRequest sr) {
		this.sr = sr;
		buildForm();
	}

	/**
	 * Must run before saveForm, because it creates the binder and every binding that saveForm
	 * compares.
	 */
	public void buildForm() {
		binder = new Binder<ReceiveKeyFromEscrowContent>(ReceiveKeyFromEscrowContent.class);

		Section section = new Section();
		section.id = "token";
		section.legend = "msg.kess.receivefromescrow";

		section.fields.add(getTokenSelectField());
		// The key list only exists from life cycle 3 on; in earlier life cycles the form offers
		// just the token choice.
		if (sr.getLifeCycle() >= 3)
			section.fields.add(getAliasesSelectField());

		sections.add(section);

		// Called last so that each binding registered above receives its current value from the
		// content.
		binder.from(sr.getContent());		
	}

	/**
	 * Returns true only when a bound field differs from the content, and writes field values into
	 * the content only in that case.
	 */
	public boolean saveForm() {
		ReceiveKeyFromEscrowContent content = sr.getContent();
		boolean hasChanged = binder.hasChanged(content);
		if (hasChanged)
			binder.to(content);
		return hasChanged;
	}

	private StringSelectField getTokenSelectField() {
		// Token choice is editable only while the life cycle is below 3, i.e. until the
		// escrowed-key list appears.
		boolean isEditable = sr.getLifeCycle() < 3;
		StringSelectField fld = new StringSelectField("tokenPath", "msg.token", isEditable, true);
		fld.postOnChange = true;

		try (Handle handle = PKIDMContext.getJDBI().open()) {

			HolderDAO holderDAO = handle.attach(HolderDAO.class);
			// Choices are the group members under the escrow holder's group signer, filtered by
			// originator id and subject type "GroupMember"; the handle closes before the field is
			// bound.
			Long groupSignerHolderId = sr.getKeyEscrowHolder().getContent().groupSignerHolderId;

			List<HolderDTO> list = holderDAO.getHolderListBySubjectTypeAndParent(sr.getOriginatorId(), "GroupMember", groupSignerHolderId);

			for (HolderDTO groupMember : list) {
				fld.add(new SelectValue(groupMember.getId(), groupMember.getName()));
			}
		}
		binder.bind(fld, 
				content -> ((ReceiveKeyFromEscrowContent) content).getTokenPath(), 
				(content, value) -> ((ReceiveKeyFromEscrowContent) content).setTokenPath((String) value));

		return fld;
	}

	private MultiSelectField getAliasesSelectField() {

		MultiSelectField fld = new MultiSelectField();
		fld.id = "keysInEscrow";
		fld.label = "msg.kess.keysInEscrow";
		// Keys can be picked only at life cycle 3 and only by a CA officer; in every other case
		// the list is read-only.
		fld.editable = (sr.getLifeCycle() == 3 && sr.isCAOfficer()) ? true : false;

		try (Handle handle = PKIDMContext.getJDBI().open()) {

			SignerDAO signerDAO = handle.attach(SignerDAO.class);
			KeyEscrowDAO escrowDAO = handle.attach(KeyEscrowDAO.class);

			// Each signer of the escrow holder becomes one option group labelled with the signer's
			// name, holding the escrowed keys stored under that signer; a signer with no keys
			// still adds an empty group.
			List<SignerDTO> keyEscrowSigners = signerDAO.getSignerByHolderId(sr.getContent().keyEscrowHolderId);

			for (SignerDTO keyEscrowSigner : keyEscrowSigners) {
				List<KeyEscrowDTO> keysInEscrow = escrowDAO.getKeyEscrowBySigner(keyEscrowSigner.getId());
				// The field turns required as soon as any signer has at least one escrowed key; if
				// none do, it stays optional.
				if (keysInEscrow.size() > 0)
					fld.required = true;
				OptionGroupValue opt = new OptionGroupValue();
				opt.label = keyEscrowSigner.getName();
				for(KeyEscrowDTO keyInEscrow : keysInEscrow) {
					opt.value.add(new SelectValue(keyInEscrow.getId(), keyInEscrow.getName()));
				}
				fld.add(opt);
			}
		}

		// The selection is stored as a list of escrow-record ids, since each option's value is the
		// KeyEscrowDTO id.
		binder.bind(fld,
				content -> ((ReceiveKeyFromEscrowContent) content).getKeysToImport(),
				(content, value) -> ((ReceiveKeyFromEscrowContent) content).setKeysToImport((List<Long>) value));

		return fld;
	}

}
