/*
 * JDBI SQL object for the service_request table. create inserts a DTO and writes the generated id
 * back into it, and update overwrites the mutable columns by id.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.ServiceRequestDTO;

/**
 * Access to service requests.
 */
@RegisterBeanMapper(ServiceRequestDTO.class)
public interface ServiceRequestDAO {

	@SqlQuery("SELECT * FROM service_request WHERE id = :id")
	ServiceRequestDTO getServiceRequest(@Bind("id") Long id);

	/**
	 * Every column except id is bound from the DTO getters, so a new request keeps life cycle 1
	 * unless it was changed before the insert.
	 */
	@SqlUpdate("INSERT INTO service_request (process, title, details, state, life_cycle, originator_id, recipient_id, assigned_to_role, parent_service_request_id, status_info, action_info, content) "
			+ "VALUES (:process, :title, :details, :state, :lifeCycle, :originatorId, :recipientId, :assignedToRole, :parentServiceRequestId, :statusInfo, :actionInfo, :content)")
	@GetGeneratedKeys("id")
	long insert(@BindBean ServiceRequestDTO dto);

	/**
	 * process and parent_service_request_id are left out of the update, so they keep their insert
	 * values. Every other column is overwritten, with NULL where the DTO field is null.
	 */
	@SqlUpdate("UPDATE service_request SET title = :title, details = :details, state = :state, life_cycle = :lifeCycle, originator_id = :originatorId, recipient_id = :recipientId, "
			+ "assigned_to_role = :assignedToRole, status_info = :statusInfo, action_info = :actionInfo, content = :content WHERE id = :id")
	void update(@BindBean ServiceRequestDTO dto);

	/**
	 * Store a new service request and set its id.
	 *
	 * @param dto the service request
	 * @return the same DTO with its id
	 */
	default ServiceRequestDTO create(ServiceRequestDTO dto) {
		// The same object is mutated and returned, so the caller's reference holds the id
		// afterwards.
		dto.setId(insert(dto));
		return dto;
	}
}
