package org.obleria.pkicard.escrow.create;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.bouncycastle.util.encoders.Hex;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.KeyEscrowContent;
import org.obleria.pkidm.holder.escrow.KeyEscrowHolder;

/**
 * Create the escrow key of a group on a member token.
 */
public class CreateEscrowTargetKeyAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.createEscrowKey";

	private final CreateEscrowKeySharedServiceRequest sr;

	public CreateEscrowTargetKeyAction(CreateEscrowKeySharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	/**
	 * @return true with token and name set and the token, connected to the HSM service, holding
	 *         the group's key domain
	 */
	@Override
	public boolean preFlightCheck() {
		CreateEscrowKeyContent content = sr.getContent();
		if (content.tokenPath == null || content.holderName == null || content.holderName.isEmpty()) {
			return false;
		}
		// keyDomain must be valid hex. True only if the token's provider is among those the HSM
		// service holds for that key domain.
		return PKIDMContext.getHSMService().getProvider(Hex.decode(content.keyDomain)).contains(PKIDMContext.getHSMService().getProvider(content.tokenPath));
	}

	/**
	 * Make the escrow key in the group's key domain, certify it and store the key escrow holder
	 * and its signer.
	 */
	@Override
	public void execute(SmartCardHSMProvider provider) {
		// Checked again because content or connected tokens may have changed since the action was
		// offered.
		if (!preFlightCheck()) {
			throw new ServiceRequestActionException("Precondition for service request not fulfilled");
		}
		CreateEscrowKeyContent content = sr.getContent();
		KeyEscrowContent escrowContent = new KeyEscrowContent();
		escrowContent.groupSignerHolderId = content.groupSignerHolderId;
		try {
			// The escrow holder belongs to the recipient subject.
			createCertifiedKey(provider.getSmartCardHSMCardService(), content.holderName, KeyEscrowHolder.TYPE,
					sr.getRecipientId(), escrowContent, Hex.decode(content.keyDomain));
		} catch (Exception e) {
			throw new ServiceRequestActionException("Creation of the escrow key failed: " + e.getMessage(), e);
		}
		sr.setStatusInfo("Escrow key created");
		// Ends at life cycle 11 with no assigned role. run stores these changes by its commit.
		sr.setLifeCycle(11);
		sr.setRoleId(null);
	}
}
