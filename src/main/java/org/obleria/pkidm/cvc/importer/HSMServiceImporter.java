package org.obleria.pkidm.cvc.importer;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.subject.SystemSubject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the device certificates of each token connected to the HSM service and registers an
 * unknown token as owned by the system subject of this importer's name.
 */
public class HSMServiceImporter {

	private final Logger logger = LoggerFactory.getLogger(HSMServiceImporter.class);

	private final String systemName;

	/**
	 * @param systemName name of the system subject that owns the tokens it registers
	 */
	public HSMServiceImporter(String systemName) {
		this.systemName = systemName;
	}

	/**
	 * A token connected to the HSM service.
	 *
	 * @param provider the provider wrapping the token's card service
	 * @throws Exception to refuse the token; it is then not kept and the connection fails
	 */
	public void connected(SmartCardHSMProvider provider) throws Exception {
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		String path = service.getId();
		// The chain is checked and imported before the token is registered, so a token whose chain
		// fails is never stored.
		new SCHSMTokenCertificateImporter(systemName).importDeviceChain(service);
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			TokenDAO tokenDAO = handle.attach(TokenDAO.class);
			// A token is registered once; on later connections its existing owner is kept.
			if (tokenDAO.getToken(path) == null) {
				SubjectDAO subjectDAO = handle.attach(SubjectDAO.class);
				SubjectDTO system = subjectDAO.getSubjectByName(systemName);
				// An unknown system name gets a new system subject, whose generated id then owns
				// the token.
				Long systemId = (system != null) ? system.getId() : subjectDAO.create(SystemSubject.TYPE, systemName);
				tokenDAO.create(path, systemId);
				logger.info("Token {} registered for {}", path, systemName);
			}
		}
	}
}
