package org.obleria.pkicard.kdm;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Have the group signer sign a key domain membership for the member token's device key.
 */
public class IssueKeyDomainMembershipAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.kdm.issue";

	private final IssueKeyDomainMembership sr;

	public IssueKeyDomainMembershipAction(IssueKeyDomainMembership sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		throw new ServiceRequestActionException("Not available");
	}
}
