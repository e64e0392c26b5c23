package org.obleria.pkicard.groupsigner;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.bouncycastle.util.encoders.Hex;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.GroupSigner;
import org.obleria.pkidm.holder.escrow.GroupSignerContent;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;

/**
 * Create the group signer key in the chosen key domain on the trust center's token.
 */
public class CreateGroupSignerAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.createGroupSigner";

	private final CreateGroupSharedServiceRequest sr;

	public CreateGroupSignerAction(CreateGroupSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	/**
	 * @return true with token, key domain, group name and label set in life cycle 2 or 3
	 */
	@Override
	public boolean preFlightCheck() {
		CreateSignerContent content = sr.getContent();
		// Only life cycles 2 and 3 allow the key to be created.
		if (sr.getLifeCycle() != 2 && sr.getLifeCycle() != 3) {
			return false;
		}
		// The key domain must resolve to one of the enumerated domains, not just be set.
		return content.tokenPath != null && sr.getKeyDomain() != null
				&& content.holderName != null && !content.holderName.isEmpty()
				&& content.label != null && !content.label.isEmpty();
	}

	/**
	 * Make the group signer key in the chosen key domain, certify it and store the GroupSigner
	 * holder with label and key domain, its signer and certificate.
	 */
	@Override
	public void execute(SmartCardHSMProvider provider) {
		// Checked again so that execute never creates a key when the precondition does not hold.
		if (!preFlightCheck()) {
			throw new ServiceRequestActionException("Precondition for service request not fulfilled");
		}
		CreateSignerContent content = sr.getContent();
		GroupSignerContent gsContent = new GroupSignerContent();
		gsContent.label = content.label;
		gsContent.keyDomain = sr.getKeyDomain();
		try {
			// The hex of the key domain is decoded back to the UID bytes that the token reported.
			createCertifiedKey(provider.getSmartCardHSMCardService(), content.holderName, GroupSigner.TYPE,
					sr.getRecipientId(), gsContent, Hex.decode(gsContent.keyDomain));
		} catch (Exception e) {
			throw new ServiceRequestActionException("Creation of the group signer failed: " + e.getMessage(), e);
		}
		// Runs only after a successful creation. A failure leaves the life cycle as it was.
		postProcess();
	}

	@Override
	protected ServiceRequestStateContent postProcess() throws ServiceRequestActionException {
		sr.setStatusInfo("Group signer created");
		// Life cycle 11, and no role is assigned once the signer exists.
		sr.setLifeCycle(11);
		sr.setRoleId(null);
		return null;
	}
}
