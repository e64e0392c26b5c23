package org.obleria.pkicard.kdm;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Take the key domain of the group into the member token with its key domain membership.
 */
public class CreateKeyDomainAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.kdm.create";

	private final IssueKeyDomainMembership sr;

	public CreateKeyDomainAction(IssueKeyDomainMembership sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		throw new ServiceRequestActionException("Not available");
	}
}
