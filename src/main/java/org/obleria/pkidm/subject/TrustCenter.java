package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * A trust center with its CA and RA roles.
 */
public class TrustCenter extends Subject {

	public static final String TYPE = "TrustCenter";

	public TrustCenter(SubjectDTO dto) {
		super(dto);
	}

	/**
	 * Both role ids come from the DTO on each call, and either may be null.
	 */
	public Long getCaRoleId() {
		return dto.getCaRoleId();
	}

	public Long getRaRoleId() {
		return dto.getRaRoleId();
	}
}
