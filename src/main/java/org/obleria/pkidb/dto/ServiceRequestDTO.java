/*
 * Bean for service_request rows: JDBI fills it by property name on reads, and ServiceRequestDAO
 * binds its getters on insert and update. content carries the request-specific data as text, and
 * the other fields hold process, state, parties and progress.
 */
package org.obleria.pkidb.dto;

/**
 * A service request row: process, state, life cycle, parties and JSON content.
 */
public class ServiceRequestDTO {

	/**
	 * Stays null until ServiceRequestDAO.create stores the generated id.
	 */
	private Long id;
	/**
	 * Written only at insert, because update leaves the process column unchanged.
	 */
	private String process;
	private String title;
	private String details;
	private String state;
	/**
	 * A new DTO starts at life cycle 1. The actions in this code later set values such as 7 after
	 * issuing a membership, 11 after creating a key domain or group signer, and 12 after deleting
	 * a key domain.
	 */
	private int lifeCycle = 1;
	private Long originatorId;
	private Long recipientId;
	private Long assignedToRole;
	/**
	 * Like process, this is written only on insert and is never changed by update.
	 */
	private Long parentServiceRequestId;
	private String statusInfo;
	private String actionInfo;
	private String content;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getLifeCycle() {
		return lifeCycle;
	}

	public void setLifeCycle(int lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	public Long getOriginatorId() {
		return originatorId;
	}

	public void setOriginatorId(Long originatorId) {
		this.originatorId = originatorId;
	}

	public Long getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(Long recipientId) {
		this.recipientId = recipientId;
	}

	public Long getAssignedToRole() {
		return assignedToRole;
	}

	public void setAssignedToRole(Long assignedToRole) {
		this.assignedToRole = assignedToRole;
	}

	public Long getParentServiceRequestId() {
		return parentServiceRequestId;
	}

	public void setParentServiceRequestId(Long parentServiceRequestId) {
		this.parentServiceRequestId = parentServiceRequestId;
	}

	public String getStatusInfo() {
		return statusInfo;
	}

	public void setStatusInfo(String statusInfo) {
		this.statusInfo = statusInfo;
	}

	public String getActionInfo() {
		return actionInfo;
	}

	public void setActionInfo(String actionInfo) {
		this.actionInfo = actionInfo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
