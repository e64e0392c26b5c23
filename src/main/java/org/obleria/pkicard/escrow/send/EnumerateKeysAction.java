package org.obleria.pkicard.escrow.send;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * List the keys of the request's token into the content.
 */
public class EnumerateKeysAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.enumerateKeys";

	private final SendKeyToEscrowSharedServiceRequest sr;

	public EnumerateKeysAction(SendKeyToEscrowSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		throw new ServiceRequestActionException("Not available");
	}
}
