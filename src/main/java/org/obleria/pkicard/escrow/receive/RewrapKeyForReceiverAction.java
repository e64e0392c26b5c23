/*
 * Middle step of receiving keys from escrow, run on the escrow token rather than the receiver
 * token. getTokenPath is overridden to return the escrow holder's token, so run refuses any other
 * card. For each escrow entry id in keysToImport, it checks that the entry belongs to this
 * escrow's signer, has the token unwrap the key with the escrow key and wrap it for the receiver's
 * exchange key, and stores the hex result by alias in wrappedKeys for ReceiveKeyFromEscrowAction.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Have the escrow token unwrap each picked key with the escrow key and wrap it for the exchange
 * key of the receiver token.
 */
public class RewrapKeyForReceiverAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.rewrapKey";

	private final ReceiveKeyFromEscrowSharedServiceRequest sr;

	public RewrapKeyForReceiverAction(ReceiveKeyFromEscrowSharedServiceRequest sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	/**
	 * @return the path of the escrow token
	 */
	@Override
	public String getTokenPath() {
		// The holder is loaded from the database on every call, including run's token check.
		return sr.getKeyEscrowHolder().getTokenPath();
	}

	@Override
	public boolean preFlightCheck() {
		return sr.getContent().keysToImport != null && !sr.getContent().keysToImport.isEmpty();
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		ReceiveKeyFromEscrowContent content = sr.getContent();
		SignerDTO signer = sr.getKeyEscrowHolder().getSigner();
		// The map is replaced first, so a rerun does not add to earlier results; a failure part
		// way leaves a partial map.
		content.wrappedKeys = new LinkedHashMap<>();
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// exchangeKey holds the hex of the X.509-encoded public key written by
			// GenerateExchangeKeyAction, and it is parsed as an EC key.
			PublicKey exchangeKey = KeyFactory.getInstance("EC", new BouncyCastleProvider()).generatePublic(new X509EncodedKeySpec(Hex.decode(content.exchangeKey)));
			for (Long id : content.keysToImport) {
				KeyEscrowDTO keyEscrow = handle.attach(KeyEscrowDAO.class).getKeyEscrow(id);
				// Keeps entries wrapped by another escrow's key from being unwrapped here; an
				// unknown id gives a null entry, and the resulting exception is caught below.
				if (!keyEscrow.getSignerId().equals(signer.getId())) {
					throw new ServiceRequestActionException("Key " + id + " is not in this escrow");
				}
				byte[] wrapped = provider.getSmartCardHSMCardService().rewrapKey(signer.getName(), keyEscrow.getWrappedKey(), exchangeKey, signer.getKeyDomain());
				// Results are keyed by the original alias, so two entries with the same name keep
				// only the later one.
				content.wrappedKeys.put(keyEscrow.getName(), Hex.toHexString(wrapped));
			}
		} catch (Exception e) {
			throw new ServiceRequestActionException("Rewrapping the keys failed: " + e.getMessage(), e);
		}
		sr.setStatusInfo("Keys rewrapped for the receiver");
		// Lifecycle 6 is set with the role left unchanged, unlike the final import step, which
		// clears the role.
		sr.setLifeCycle(6);
	}
}
