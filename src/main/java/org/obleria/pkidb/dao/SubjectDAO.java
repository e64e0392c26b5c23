/*
 * JDBI SQL object for the subject table.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.SubjectDTO;

/**
 * Access to subjects.
 */
@RegisterBeanMapper(SubjectDTO.class)
public interface SubjectDAO {

	@SqlQuery("SELECT * FROM subject WHERE id = :id")
	SubjectDTO getSubject(@Bind("id") Long id);

	/**
	 * Returns the subjects of one type in insertion order, or an empty list if none exist.
	 */
	@SqlQuery("SELECT * FROM subject WHERE type = :type ORDER BY id")
	List<SubjectDTO> listSubjects(@Bind("type") String type);

	/**
	 * Yields null when no subject has the name.
	 */
	@SqlQuery("SELECT * FROM subject WHERE name = :name")
	SubjectDTO getSubjectByName(@Bind("name") String name);

	/**
	 * Unlike the other create methods, this one takes type and name as plain arguments and returns
	 * the generated id.
	 */
	@SqlUpdate("INSERT INTO subject (type, name) VALUES (:type, :name)")
	@GetGeneratedKeys("id")
	long create(@Bind("type") String type, @Bind("name") String name);
}
