package org.obleria.pkidb.dto;

/**
 * A role assigned to a subject.
 */
public class AssignedRoleDTO {

	/**
	 * This class has setters only, so values can be filled in but not read here.
	 */
	private Long subjectId;
	private Long roleId;

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}
}
