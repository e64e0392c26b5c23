package org.obleria.pkidm.cvc.importer;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.eac.CertificateBody;
import org.bouncycastle.asn1.eac.CertificateHolderReference;
import org.bouncycastle.eac.EACCertificateHolder;
import org.bouncycastle.eac.jcajce.JcaPublicKeyConverter;
import org.bouncycastle.eac.operator.jcajce.JcaEACSignatureVerifierBuilder;
import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.TrustStoreLoader;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the device certificate chain SRCA -> DICA -> device of a SmartCard-HSM token as holders
 * with their certificates. Each certificate is checked against its issuer's key; when trust
 * anchors are loaded, the chain must end in one of them.
 */
public class SCHSMTokenCertificateImporter {

	/**
	 * Holder types by chain position: 0 root, 1 issuer, 2 device, so the chain may hold at most
	 * three certificates.
	 */
	private static final String[] TYPES = { "SRCA", "DICA", "Device" };

	private final Logger logger = LoggerFactory.getLogger(SCHSMTokenCertificateImporter.class);

	private final String systemName;

	/**
	 * @param systemName name of the system that imports
	 */
	public SCHSMTokenCertificateImporter(String systemName) {
		this.systemName = systemName;
	}

	/**
	 * Import the device certificate chain of a token. Holders and certificates already stored are
	 * kept as they are.
	 *
	 * @param service the token
	 * @throws Exception if the chain is invalid or not trusted
	 */
	public void importDeviceChain(SmartCardHSMCardService service) throws Exception {
		List<EACCertificateHolder> chain = new ArrayList<>();
		for (byte[] cvc : service.getDeviceCertificateChain()) {
			chain.add(new EACCertificateHolder(cvc));
		}
		// Root first; an empty chain makes get(0) throw before anything is stored.
		EACCertificateHolder root = chain.get(0);
		checkTrustAnchor(root);
		// Starting with the root as its own issuer requires it to be self-signed; every later
		// certificate is checked against the one before it.
		EACCertificateHolder issuer = root;
		for (EACCertificateHolder cert : chain) {
			// The usage OID of the issuer's public key selects the algorithm used to check the
			// signature.
			if (!cert.isSignatureValid(new JcaEACSignatureVerifierBuilder().build(
					issuer.getPublicKeyDataObject().getUsage(), getPublicKey(issuer)))) {
				throw new SecurityException("Invalid signature on " + getCHR(cert));
			}
			issuer = cert;
		}

		// All checks finish before the first database write, so a refused chain leaves no rows.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			HolderDAO holderDAO = handle.attach(HolderDAO.class);
			CertificateDAO certificateDAO = handle.attach(CertificateDAO.class);
			TokenDTO token = handle.attach(TokenDAO.class).getToken(service.getId());
			// Null for the root, then the id of the previous entry, so the holders form one path
			// from root to device.
			Long parentId = null;
			for (int i = 0; i < chain.size(); i++) {
				String chr = getCHR(chain.get(i));
				// An existing holder with this parent and CHR is reused, so repeated imports add
				// no holders.
				Long id = holderDAO.getHolderId(1, parentId, chr);
				if (id == null) {
					HolderDTO holder = new HolderDTO();
					holder.setParentId(parentId);
					holder.setName(chr);
					holder.setType(TYPES[i]);
					holder.setCertificateType(1);
					// Only the device holder gets an owner; token is null when the path is not
					// registered, as on a token's first connection.
					if (i == chain.size() - 1 && token != null) {
						holder.setSubjectId(token.getSubjectId());
					}
					id = holderDAO.create(holder).getId();
				}
				// A holder that already has a current certificate keeps it; this one is then not
				// stored.
				if (certificateDAO.getCurrentCertificate(id) == null) {
					CertificateDTO certificate = new CertificateDTO();
					certificate.setHolderId(id);
					certificate.setCertificateHolderReference(chr);
					certificate.setBytes(chain.get(i).toASN1Structure().getEncoded());
					certificateDAO.create(certificate);
					logger.info("{} imported certificate {}", systemName, chr);
				}
				parentId = id;
			}
		}
	}

	private void checkTrustAnchor(EACCertificateHolder root) throws Exception {
		List<EACCertificateHolder> anchors = TrustStoreLoader.getTrustAnchors();
		// With no trust anchors loaded, any self-signed root is accepted.
		if (anchors.isEmpty()) {
			return;
		}
		for (EACCertificateHolder anchor : anchors) {
			// Anchors match by full encoding, so the same key in a different certificate does not
			// count.
			if (Arrays.equals(anchor.toASN1Structure().getEncoded(), root.toASN1Structure().getEncoded())) {
				return;
			}
		}
		throw new SecurityException("Device certificate chain of " + getCHR(root) + " does not end in a trust anchor");
	}

	/**
	 * @param cert a CVC
	 * @return its public key
	 */
	public static PublicKey getPublicKey(EACCertificateHolder cert) throws Exception {
		return new JcaPublicKeyConverter().getKey(cert.getPublicKeyDataObject());
	}

	/**
	 * @param cert a CVC
	 * @return its certificate holder reference as text, e.g. UTCC00001
	 */
	public static String getCHR(EACCertificateHolder cert) {
		// Parts are joined without separator: country UT, mnemonic CC and sequence 00001 give
		// UTCC00001.
		CertificateBody body = cert.toASN1Structure().getBody();
		CertificateHolderReference chr = body.getCertificateHolderReference();
		return chr.getCountryCode() + chr.getHolderMnemonic() + chr.getSequenceNumber();
	}
}
