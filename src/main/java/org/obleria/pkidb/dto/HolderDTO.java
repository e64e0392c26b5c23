/*
 * Bean that JDBI fills from holder rows by matching columns such as parent_id to properties such
 * as parentId. HolderDAO.insert reads it, and the getter and setter names must keep matching the
 * columns.
 */
package org.obleria.pkidb.dto;

/**
 * A holder row: a node in the tree of certificate holders, named by its CHR or path.
 */
public class HolderDTO {

	private Long id;
	/**
	 * Null for a root holder; HolderDAO.getPath stops walking upward at a null parent.
	 */
	private Long parentId;
	/**
	 * The name is the path segment that determineId looks up level by level and that getPath joins
	 * with '/'.
	 */
	private String name;
	private String type;
	/**
	 * determineId searches every level of a path with the same certificate type, so holders on one
	 * path must share it.
	 */
	private int certificateType;
	private Long subjectId;
	private String content;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(int certificateType) {
		this.certificateType = certificateType;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
