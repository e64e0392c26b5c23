package org.obleria.pkicard.escrow.receive;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Make an exchange key on the receiver token for the keys to import.
 */
public class GenerateExchangeKeyAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.generateExchangeKey";

	private final ReceiveKeyFromEscrowSharedServiceRequest sr;

	public GenerateExchangeKeyAction(ReceiveKeyFromEscrowSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		throw new ServiceRequestActionException("Not available");
	}
}
