package org.obleria.pkicard.kdm;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * A service request that issues a key domain membership, as its token actions see it.
 */
public interface IssueKeyDomainMembership extends ServiceRequest {

	IssueKeyDomainMembershipContent getContent();

	/**
	 * @return the group signer of the group the member token joins
	 */
	default GroupSigner getGroupSigner() {
		// Read from the database on each call, so every call returns a separate GroupSigner.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			HolderDAO dao = handle.attach(HolderDAO.class);
			return new GroupSigner(dao.getHolder(getContent().groupSignerHolderId));
		}
	}
}
