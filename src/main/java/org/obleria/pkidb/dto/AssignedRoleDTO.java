package org.obleria.pkidb.dto;

/**
 * A role assigned to a subject.
 */
public class AssignedRoleDTO {

	private Long subjectId;
	private Long roleId;

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}
}
