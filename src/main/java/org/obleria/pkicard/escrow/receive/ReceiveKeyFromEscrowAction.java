package org.obleria.pkicard.escrow.receive;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Import the rewrapped keys on the receiver token under their aliases.
 */
public class ReceiveKeyFromEscrowAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.receiveKeyFromEscrow";

	private final ReceiveKeyFromEscrowSharedServiceRequest sr;

	public ReceiveKeyFromEscrowAction(ReceiveKeyFromEscrowSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		throw new ServiceRequestActionException("Not available");
	}
}
