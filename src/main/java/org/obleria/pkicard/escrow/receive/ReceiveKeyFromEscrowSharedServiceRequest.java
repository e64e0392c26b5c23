package org.obleria.pkicard.escrow.receive;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.escrow.KeyEscrowHolder;
import org.obleria.pkidm.servicerequest.ServiceRequestWithFormBase;
import org.obleria.pkidm.subject.TrustCenter;

/**
 * The part of the receive key from escrow service request that its token actions use.
 */
public abstract class ReceiveKeyFromEscrowSharedServiceRequest extends ServiceRequestWithFormBase {

	private ReceiveKeyFromEscrowContent content;
	private TrustCenter trustCenter;

	public ReceiveKeyFromEscrowSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public ReceiveKeyFromEscrowContent getContent() {
		if (content == null) {
			// Parsed once and cached, so changes the actions make to the content stay visible to
			// later calls on this request.
			content = getContentView(ReceiveKeyFromEscrowContent.class);
		}
		return content;
	}

	@Override
	public String getTokenPath() {
		return getContent().tokenPath;
	}

	/**
	 * @return the alias of the exchange key on the receiver token
	 */
	public String getExchangeKeyAlias() {
		// The alias is bound to the request id, so each request has its own alias. For example,
		// request 42 gives "exchange42".
		return "exchange" + getId();
	}

	/**
	 * @return the holder of the escrow key holding the keys
	 */
	public KeyEscrowHolder getKeyEscrowHolder() {
		// Reads the holder from the database on every call and closes the handle before returning.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return new KeyEscrowHolder(handle.attach(HolderDAO.class).getHolder(getContent().keyEscrowHolderId));
		}
	}

	/**
	 * @return the recipient trust center
	 */
	public TrustCenter getTrustCenter() {
		// Cached after the first lookup by recipient id.
		if (trustCenter == null) {
			Long tId = getRecipientId();
			trustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(tId, TrustCenter.class);
		}
		return trustCenter;
	}

	/**
	 * True only if a row assigns this role to userId.
	 */
	public boolean hasRole(Long roleId) {
		AssignedRoleDTO roleAssignment;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			RoleDAO dao = handle.attach(RoleDAO.class);
			roleAssignment = dao.getAssignedRole(userId, roleId);
		}
		return roleAssignment != null;
	}

	/**
	 * @return true if the acting user has the CA role of the recipient trust center
	 */
	public boolean isCAOfficer() {
		return hasRole(getTrustCenter().getCaRoleId());
	}
}
