package org.obleria.pkidb.dto;

/**
 * A subject row: a trust center, person or system, with the role ids of a trust center.
 */
public class SubjectDTO {

	private Long id;
	/**
	 * Holds values like SystemSubject.TYPE, the key SubjectDAO.listSubjects filters on.
	 */
	private String type;
	private String name;
	/**
	 * SubjectDAO.create inserts only type and name, so it never writes these role ids.
	 */
	private Long caRoleId;
	private Long raRoleId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getCaRoleId() {
		return caRoleId;
	}

	public void setCaRoleId(Long caRoleId) {
		this.caRoleId = caRoleId;
	}

	public Long getRaRoleId() {
		return raRoleId;
	}

	public void setRaRoleId(Long raRoleId) {
		this.raRoleId = raRoleId;
	}
}
