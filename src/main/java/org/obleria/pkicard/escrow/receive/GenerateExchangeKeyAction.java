package org.obleria.pkicard.escrow.receive;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.bouncycastle.util.encoders.Hex;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Make an exchange key in the escrow's key domain on the receiver token, put its public key into
 * the content and hand the request to the CA role.
 */
public class GenerateExchangeKeyAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.generateExchangeKey";

	private final ReceiveKeyFromEscrowSharedServiceRequest sr;

	public GenerateExchangeKeyAction(ReceiveKeyFromEscrowSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public boolean preFlightCheck() {
		// Only checks that a token is chosen. run still refuses a different token.
		return sr.getContent().tokenPath != null;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			// The exchange key goes into the key domain of the escrow key's signer.
			byte[] keyDomain = sr.getKeyEscrowHolder().getSigner().getKeyDomain();
			// The encoded public key is kept in the content as hex.
			sr.getContent().exchangeKey = Hex.toHexString(provider.getSmartCardHSMCardService().generateKey(sr.getExchangeKeyAlias(), keyDomain).getEncoded());
		} catch (Exception e) {
			throw new ServiceRequestActionException("Generating the exchange key failed: " + e.getMessage(), e);
		}
		sr.setStatusInfo("Exchange key generated");
		// Life cycle 3 with the CA role is where the receive request offers rewrap to a CA
		// officer.
		sr.setRoleId(sr.getTrustCenter().getCaRoleId());
		sr.setLifeCycle(3);
	}
}
