package org.obleria.pkicard.escrow.send;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Wrap each chosen key of the token for the escrow key and store it in escrow.
 */
public class SendKeyToEscrowAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.sendKeyToEscrow";

	private final SendKeyToEscrowSharedServiceRequest sr;

	public SendKeyToEscrowAction(SendKeyToEscrowSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		throw new ServiceRequestActionException("Not available");
	}
}
