/*
 * Wraps each alias in aliases on the presented token for the escrow key's public key, within the
 * escrow signer's key domain, and stores each result as a key escrow row of that signer under the
 * alias. Each stored alias is added to escrowedAliases, so a later EnumerateKeysAction skips it.
 * aliases is emptied once every alias has been sent.
 */
package org.obleria.pkicard.escrow.send;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.PublicKey;
import java.util.ArrayList;

import org.bouncycastle.eac.EACCertificateHolder;
import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.importer.SCHSMTokenCertificateImporter;
import org.obleria.pkidm.holder.escrow.KeyEscrowHolder;

/**
 * Have the token wrap each chosen key for the escrow key, in the escrow's key domain, and store it
 * in escrow under its alias.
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
		SendKeyToEscrowContent content = sr.getContent();
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		KeyEscrowHolder escrow = sr.getKeyEscrowHolder();
		SignerDTO signer = escrow.getSigner();
		// The list is created here when the content does not have one yet.
		if (content.escrowedAliases == null) {
			content.escrowedAliases = new ArrayList<>();
		}
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// The public key comes from the escrow holder's current CVC, so keys are wrapped for
			// the key that certificate names.
			PublicKey escrowKey = SCHSMTokenCertificateImporter.getPublicKey(new EACCertificateHolder(escrow.getCurrentCertificate().getBytes()));
			for (String alias : content.aliases) {
				KeyEscrowDTO keyEscrow = new KeyEscrowDTO();
				keyEscrow.setSignerId(signer.getId());
				keyEscrow.setName(alias);
				// One row is written per alias, and the alias is added to escrowedAliases only
				// after its row exists. A failure therefore leaves earlier aliases recorded and
				// the failing one not.
				keyEscrow.setWrappedKey(service.wrapKey(alias, escrowKey, signer.getKeyDomain()));
				handle.attach(KeyEscrowDAO.class).create(keyEscrow);
				content.escrowedAliases.add(alias);
			}
		} catch (Exception e) {
			throw new ServiceRequestActionException("Sending keys to escrow failed: " + e.getMessage(), e);
		}
		// aliases is cleared only when every alias succeeded; after a failure it still lists the
		// ones already sent, and escrowedAliases shows which those are.
		content.aliases = new ArrayList<>();
		sr.setStatusInfo("Keys sent to escrow");
	}
}
