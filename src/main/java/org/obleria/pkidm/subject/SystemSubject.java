package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * A system, e.g. the server that owns the tokens it registers.
 */
public class SystemSubject extends Subject {

	/**
	 * Type string of system subjects; LauncherTest expects a subject factory registered under
	 * "System".
	 */
	public static final String TYPE = "System";

	public SystemSubject(SubjectDTO dto) {
		super(dto);
	}
}
