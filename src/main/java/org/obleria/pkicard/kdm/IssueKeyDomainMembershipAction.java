package org.obleria.pkicard.kdm;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.bouncycastle.util.encoders.Hex;
import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.GroupSigner;

/**
 * Have the group signer, on its token, sign a key domain membership for the member token's device
 * key that carries the key domain's key wrapped for it.
 */
public class IssueKeyDomainMembershipAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.kdm.issue";

	private final IssueKeyDomainMembership sr;

	public IssueKeyDomainMembershipAction(IssueKeyDomainMembership sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	/**
	 * @return the path of the group signer's token
	 */
	@Override
	public String getTokenPath() {
		// Runs on the group signer's token, not on the member token from the content.
		return sr.getGroupSigner().getTokenPath();
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		GroupSigner gs = sr.getGroupSigner();
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// The member token path is resolved with certificate type 1 at every level. An unknown
			// path gives null and ends in the wrapped failure below.
			Long deviceHolderId = handle.attach(HolderDAO.class).determineId(sr.getContent().tokenPath, 1);
			// Uses the device holder's newest certificate, the one with the highest id.
			byte[] deviceCertificate = handle.attach(CertificateDAO.class).getCurrentCertificate(deviceHolderId).getBytes();
			// The membership carries the group's key domain key wrapped for the device key in this
			// certificate.
			byte[] membership = provider.getSmartCardHSMCardService().issueKeyDomainMembership(gs.getSigner().getName(), gs.getKeyDomainUID(), deviceCertificate);
			sr.getContent().membership = Hex.toHexString(membership);
		} catch (Exception e) {
			throw new ServiceRequestActionException("Issuing the key domain membership failed: " + e.getMessage(), e);
		}
		sr.setStatusInfo("Key domain membership issued");
		// Life cycle 7 is set only after the membership was stored.
		sr.setLifeCycle(7);
	}
}
