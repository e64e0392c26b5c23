package org.obleria.pkidm.holder;

import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * A holder of card verifiable certificates.
 */
public class CVCertificateHolder extends Holder {

	public CVCertificateHolder(HolderDTO dto) {
		super(dto);
	}

	/**
	 * @return the first signer (key) of this holder or null
	 */
	public SignerDTO getSigner() {
		// Each call opens and closes its own handle and caches nothing, so repeated calls query
		// again.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			List<SignerDTO> list = handle.attach(SignerDAO.class).getSignerByHolderId(getId());
			// Only the first signer the DAO returns is used, so its order decides which key that
			// is.
			return list.isEmpty() ? null : list.get(0);
		}
	}

	/**
	 * @return the latest certificate of this holder or null
	 */
	public CertificateDTO getCurrentCertificate() {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return handle.attach(CertificateDAO.class).getCurrentCertificate(getId());
		}
	}

	/**
	 * @return the path of the token whose device holder is the parent of this holder
	 */
	public String getTokenPath() {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// Uses the parent's id, not this holder's, so the path is that of the parent device
			// holder's token.
			return handle.attach(HolderDAO.class).getPath(dto.getParentId());
		}
	}
}
