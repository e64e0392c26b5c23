package org.obleria.kess.joingroup;

import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.form.Binder;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.form.OptionGroupValue;
import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.form.SelectField;
import org.obleria.pkidm.form.SelectFieldValue;
import org.obleria.pkidm.form.SelectValue;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.subject.TrustCenter;

/**
 * Form used to pick a group signer and one of the recipient's tokens; field values are bound to
 * JoinGroupContent.
 */
public class JoinGroupForm extends Form {
	/** The service request this form is associated to */
	private JoinGroupServiceRequest sr;

	/** Binder instance to handle data transfer between form and JSON content */
	private Binder<JoinGroupContent> binder;

	/** Select field to choose the token that shall join the group */
	private SelectField selectToken;

	/**
	 * Construct a new form for join group service request
	 * 
	 * @param sr Instance of the join group service request
	 */
	public JoinGroupForm(JoinGroupServiceRequest sr) {
		this.sr = sr;
		buildForm();
	}

	
	/**
	 * Construct the form.
	 */
	@Override
	public void buildForm() {
		binder = new Binder<JoinGroupContent>(JoinGroupContent.class);

		Section section = new Section();
		section.id = "token"; //$NON-NLS-1$
		section.legend = "msg.kess.join"; //$NON-NLS-1$
		section.fields.add(getGroupSignerField());
		section.fields.add(getTokenField());
		sections.add(section);

		// Fields must be added and bound before the binder loads the content, because from() only
		// fills fields that are already bound.
		binder.from(sr.getContent());
	}

	/**
	 * Save the form through the binder into the content container. Returns if data has change or not.
	 * 
	 * @return True if form data has been changed by the user, otherwise false.
	 */
	@Override
	public boolean saveForm() {
		JoinGroupContent content = sr.getContent();

		// The content is written only when something changed; the return value tells commitForm
		// whether to commit.
		boolean hasChanged = binder.hasChanged(content);
		if (hasChanged) {
			binder.to(content);
		}

		return hasChanged;
	}

	/**
	 * Create the select field to choose the group signer certificate to join
	 * 
	 * @return Select field to choose group signer certificate
	 */
	private SelectField getGroupSignerField() {
		SelectField selectGroup = new SelectField();
		selectGroup.id = "selectGroup"; //$NON-NLS-1$
		selectGroup.label = "msg.kess.group"; //$NON-NLS-1$
		// Editable only up to lifecycle 2; later stages show the value read-only.
		selectGroup.editable = sr.getLifeCycle() <= 2;

		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			HolderDAO holderDAO = handle.attach(HolderDAO.class);
			SubjectDAO subjectDAO = handle.attach(SubjectDAO.class);

			List<SubjectDTO> tcList = subjectDAO.listSubjects("TrustCenter"); //$NON-NLS-1$
			for (SubjectDTO dto : tcList) {
				TrustCenter tc = PKIDMContext.getSubjectFactoryRegistry().getById(dto.getId(), TrustCenter.class);
				// Only trust centers whose RA role the current user holds contribute options.
				if (sr.hasRole(tc.getRaRoleId())) {
					OptionGroupValue opt = new OptionGroupValue();
					opt.label = tc.getName();
					List<HolderDTO> gsList = holderDAO.getHolderListBySubjectAndType(tc.getId(), "GroupSigner"); //$NON-NLS-1$
					for (HolderDTO gsDTO : gsList) {
						GroupSigner gs = new GroupSigner(gsDTO);
						String value = gs.getContent().label + " (" + gs.getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
						opt.value.add(new SelectValue(gs.getId(), value));
					}
					// Trust centers that have no group signers are left out, so no empty option
					// groups appear.
					if (opt.value.size() > 0) {
						selectGroup.add(opt);
					}
				}
			}
	
			binder.<Long, SelectField>bind(selectGroup, content -> content.getGroupSignerHolderId(), (content, id) -> content.setGroupSignerHolderId(id));
			return selectGroup;
		}
	}

	/**
	 * Create the select field to choose the token that shall join the group signer certificate
	 * 
	 * @return Select field to choose the token
	 */
	private SelectField getTokenField() {
		selectToken = new SelectField();
		selectToken.id = "selectToken"; //$NON-NLS-1$
		selectToken.label = "msg.token"; //$NON-NLS-1$
		selectToken.editable = sr.getLifeCycle() <= 2;

		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);

			List<TokenDTO> list = dao.getTokenList(sr.getRecipientId());
			// Besides the lifecycle rule set above: with zero or one token the field is
			// read-only, and a single token is preselected.
			selectToken.editable = selectToken.editable && list.size() > 1;
			for (TokenDTO token : list) {
				selectToken.add(new SelectValue(token.getId(), token.getPath(), !selectToken.editable));
			}
		}

		binder.<Long, SelectField>bind(selectToken, content -> content.getTokenId(), (content, id) -> content.setTokenId(id));

		return selectToken;
	}

	/**
	 * Returns the path name of the token
	 * @return Name of the token
	 */
	public String getTokenPath() {
		// Depends on getTokenField having run, which buildForm ensures from the constructor.
		for (SelectFieldValue sfv :selectToken.options) {
			SelectValue sv = (SelectValue) sfv;
			if (sv.selected) {
				return sv.value;
			}
		}
		
		return null;
	}
}
