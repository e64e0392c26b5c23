package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * A person, named by the subject of its client certificate.
 */
public class Person extends Subject {

	/**
	 * The registry key for this subject type, read by SubjectFactoryBase through reflection.
	 */
	public static final String TYPE = "Person";

	public Person(SubjectDTO dto) {
		super(dto);
	}
}
