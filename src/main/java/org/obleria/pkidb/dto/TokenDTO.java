package org.obleria.pkidb.dto;

/**
 * A token row: the path of a token and the subject that owns it.
 */
public class TokenDTO {

	private Long id;
	/**
	 * The card service id of the token, the lookup key of TokenDAO.getToken.
	 */
	private String path;
	private Long subjectId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}
}
