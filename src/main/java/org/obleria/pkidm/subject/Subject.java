package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * A subject: a trust center, a person or a system.
 */
public abstract class Subject {

	protected SubjectDTO dto;

	/**
	 * Subclasses need a public constructor like this one for SubjectFactoryBase.
	 */
	public Subject(SubjectDTO dto) {
		this.dto = dto;
	}

	public Long getId() {
		return dto.getId();
	}

	public String getName() {
		return dto.getName();
	}
}
