/*
 * Final token step of receiving keys from escrow, run on the receiver token. It imports each entry
 * of wrappedKeys under its alias, unwrapping with the exchange key that GenerateExchangeKeyAction
 * made in the escrow holder's key domain. It needs RewrapKeyForReceiverAction to have filled
 * wrappedKeys, which preFlightCheck requires.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.Map;

import org.bouncycastle.util.encoders.Hex;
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
	public boolean preFlightCheck() {
		return sr.getContent().wrappedKeys != null && !sr.getContent().wrappedKeys.isEmpty();
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		try {
			byte[] keyDomain = sr.getKeyEscrowHolder().getSigner().getKeyDomain();
			for (Map.Entry<String, String> key : sr.getContent().wrappedKeys.entrySet()) {
				// The entry key is the alias to import under, and the value is the hex of the
				// wrapped key.
				service.importKey(key.getKey(), sr.getExchangeKeyAlias(), Hex.decode(key.getValue()), keyDomain);
			}
		} catch (Exception e) {
			// Rethrowing lets run record an error state; keys imported before the failure stay on
			// the token.
			throw new ServiceRequestActionException("Importing the keys failed: " + e.getMessage(), e);
		}
		sr.setStatusInfo("Keys received from escrow");
		// Lifecycle 11 with a cleared role is the same end state that CreateEscrowTargetKeyAction
		// sets.
		sr.setLifeCycle(11);
		sr.setRoleId(null);
	}
}
