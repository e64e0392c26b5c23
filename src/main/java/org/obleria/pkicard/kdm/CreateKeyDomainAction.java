/*
 * Token action on the member token that takes the hex membership stored in the request content by
 * IssueKeyDomainMembershipAction. It decodes the membership and passes it to the card's
 * createKeyDomain together with the public key of the group signer's current certificate. Status
 * and life cycle 11 are set only after the card call returns; any exception from loading, decoding
 * or the card becomes a ServiceRequestActionException.
 */
package org.obleria.pkicard.kdm;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.bouncycastle.eac.EACCertificateHolder;
import org.bouncycastle.util.encoders.Hex;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.importer.SCHSMTokenCertificateImporter;

/**
 * The member token checks the key domain membership with the group signer's public key and takes
 * the key domain of the group.
 */
public class CreateKeyDomainAction extends ServiceRequestSmartCardHSMAction {

	public static final String ACTION = "action.kess.kdm.create";

	private final IssueKeyDomainMembership sr;

	public CreateKeyDomainAction(IssueKeyDomainMembership sr) {
		super(ACTION, sr);
		this.sr = sr;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			// The group signer is loaded from the database by id on each call, and its certificate
			// bytes are parsed as a card verifiable certificate to extract the public key.
			EACCertificateHolder gsCertificate = new EACCertificateHolder(sr.getGroupSigner().getCurrentCertificate().getBytes());
			provider.getSmartCardHSMCardService().createKeyDomain(Hex.decode(sr.getContent().membership),
					SCHSMTokenCertificateImporter.getPublicKey(gsCertificate));
		} catch (Exception e) {
			throw new ServiceRequestActionException("Creating the key domain failed: " + e.getMessage(), e);
		}
		sr.setStatusInfo("Key domain created");
		sr.setLifeCycle(11);
	}
}
