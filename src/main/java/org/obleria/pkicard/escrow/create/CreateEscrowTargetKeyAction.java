package org.obleria.pkicard.escrow.create;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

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

	@Override
	public boolean preFlightCheck() {
		return false;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		throw new ServiceRequestActionException("Not available");
	}
}
