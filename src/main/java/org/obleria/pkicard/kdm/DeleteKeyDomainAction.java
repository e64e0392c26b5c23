/*
 * Token action on the member token that deletes the key domain whose UID the group signer holder
 * records. Status and life cycle 12 are set only after the card accepts the deletion; any
 * exception from loading the group signer or from the card is wrapped in a
 * ServiceRequestActionException.
 */
package org.obleria.pkicard.kdm;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Remove the key domain of the group from the member token.
 */
public class DeleteKeyDomainAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.kdm.delete";

	private final IssueKeyDomainMembership sr;

	public DeleteKeyDomainAction(IssueKeyDomainMembership sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			provider.getSmartCardHSMCardService().deleteKeyDomain(sr.getGroupSigner().getKeyDomainUID());
		} catch (Exception e) {
			throw new ServiceRequestActionException("Deleting the key domain failed: " + e.getMessage(), e);
		}
		sr.setStatusInfo("Key domain deleted");
		sr.setLifeCycle(12);
	}
}
