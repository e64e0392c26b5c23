package org.obleria.pkicard.escrow.receive;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Unwrap each picked key with the escrow key and wrap it for the exchange key.
 */
public class RewrapKeyForReceiverAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.rewrapKey";

	private final ReceiveKeyFromEscrowSharedServiceRequest sr;

	public RewrapKeyForReceiverAction(ReceiveKeyFromEscrowSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		throw new ServiceRequestActionException("Not available");
	}
}
