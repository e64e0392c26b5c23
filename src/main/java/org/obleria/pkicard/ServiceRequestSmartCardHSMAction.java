package org.obleria.pkicard;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionBase;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service request action that works with a SmartCard-HSM token: either the token presented in a
 * card session or the token connected to the HSM service.
 */
public abstract class ServiceRequestSmartCardHSMAction extends ServiceRequestActionBase {

	private final Logger logger = LoggerFactory.getLogger(ServiceRequestSmartCardHSMAction.class);

	public ServiceRequestSmartCardHSMAction(String key, ServiceRequest serviceRequest) {
		super(key, serviceRequest);
	}

	/**
	 * Perform the action with the token.
	 *
	 * @param provider for the token
	 */
	public abstract void execute(SmartCardHSMProvider provider);

	/**
	 * Update the service request after the token work was done.
	 *
	 * @return state to record or null
	 */
	protected ServiceRequestStateContent postProcess() throws ServiceRequestActionException {
		// By default no state content is recorded.
		return null;
	}

	/**
	 * @return the path of the token this action needs
	 */
	public String getTokenPath() {
		return serviceRequest.getTokenPath();
	}

	@Override
	public String getKeyWithContext() {
		// With key action.kess.createEscrowKey and path ABC, this gives
		// "action.kess.createEscrowKey ABC". A null path prints as "null".
		return getKey() + " " + getTokenPath();
	}

	/**
	 * Run the action with the token that the HSM service holds.
	 */
	@Override
	public JSONActionResult execute() {
		String path = getTokenPath();
		// With no path there is no lookup, and it ends in the same not connected failure.
		SmartCardHSMProvider provider = (path == null) ? null : PKIDMContext.getHSMService().getProvider(path);
		if (provider == null) {
			return new JSONActionResult(ServiceRequestActionStates.FAILED, "Token " + path + " is not connected");
		}
		return run(provider);
	}

	/**
	 * Run the action with a token and store the service request. Another token than the one the
	 * action needs is refused without a change.
	 *
	 * @param provider for the token
	 * @return the result of the action
	 */
	public JSONActionResult run(SmartCardHSMProvider provider) {
		try {
			// A mismatch returns before execute and before any commit, so the request is not
			// stored.
			if (!provider.getSmartCardHSMCardService().getId().equals(getTokenPath())) {
				return new JSONActionResult(ServiceRequestActionStates.FAILED, "Wrong Token presented");
			}
			execute(provider);
		} catch (Exception e) {
			logger.error("Action " + getKey() + " failed", e);
			serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
			return new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
		}
		// Reached only when execute completed. It stores the changes execute made to the request.
		serviceRequest.commit(null);
		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, getKey() + " completed");
	}

	/**
	 * Make a key in a key domain on the token, have it certified by the token's device key and
	 * store its holder (a child of the token's device holder), signer and certificate.
	 *
	 * @param service the token
	 * @param name the holder name and key alias; the CHR is the name and a five-digit sequence
	 * @param type the holder type
	 * @param subjectId the subject of the holder
	 * @param content the holder content
	 * @param keyDomain the UID of the key domain
	 * @return the stored holder
	 */
	protected HolderDTO createCertifiedKey(SmartCardHSMCardService service, String name, String type, Long subjectId, Object content, byte[] keyDomain) throws Exception {
		// The key is generated before certification. If certifyKey or a database step fails, the
		// key stays on the token with no holder stored.
		service.generateKey(name, keyDomain);
		// The sequence is always 00001, so name esc gives CHR esc00001.
		String chr = name + "00001";
		byte[] cvc = service.certifyKey(name, chr);
		// Holder, signer and certificate share one handle. Signer and certificate both need the
		// holder id.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			HolderDAO dao = handle.attach(HolderDAO.class);
			HolderDTO holder = new HolderDTO();
			holder.setParentId(dao.determineId(service.getId(), 1));
			holder.setName(name);
			holder.setType(type);
			holder.setCertificateType(1);
			holder.setSubjectId(subjectId);
			holder.setContent(new ObjectMapper().writeValueAsString(content));
			// The returned holder carries the id that links the signer and the certificate.
			holder = dao.create(holder);
			SignerDTO signer = new SignerDTO();
			signer.setHolderId(holder.getId());
			signer.setName(name);
			signer.setKeyDomain(keyDomain);
			handle.attach(SignerDAO.class).create(signer);
			CertificateDTO certificate = new CertificateDTO();
			certificate.setHolderId(holder.getId());
			certificate.setCertificateHolderReference(chr);
			certificate.setBytes(cvc);
			handle.attach(CertificateDAO.class).create(certificate);
			return holder;
		}
	}
}
