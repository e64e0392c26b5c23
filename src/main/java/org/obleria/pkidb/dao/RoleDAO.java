/*
 * JDBI SQL object that looks up role assignments.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.obleria.pkidb.dto.AssignedRoleDTO;

/**
 * Access to role assignments.
 */
@RegisterBeanMapper(AssignedRoleDTO.class)
public interface RoleDAO {

	/**
	 * A null result means the subject does not hold the role.
	 */
	@SqlQuery("SELECT * FROM assigned_role WHERE subject_id = :subjectId AND role_id = :roleId")
	AssignedRoleDTO getAssignedRole(@Bind("subjectId") Long subjectId, @Bind("roleId") Long roleId);
}
