/*
 * JDBI SQL object for the token table, which maps token paths to the subject that owns them.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.TokenDTO;

/**
 * Access to tokens and their owners.
 */
@RegisterBeanMapper(TokenDTO.class)
public interface TokenDAO {

	/**
	 * A path that is not registered yields null.
	 */
	@SqlQuery("SELECT * FROM token WHERE path = :path")
	TokenDTO getToken(@Bind("path") String path);

	@SqlQuery("SELECT * FROM token WHERE subject_id = :subjectId ORDER BY id")
	List<TokenDTO> getTokenList(@Bind("subjectId") Long subjectId);

	/**
	 * No id is returned; find the row again by path through getToken.
	 */
	@SqlUpdate("INSERT INTO token (path, subject_id) VALUES (:path, :subjectId)")
	void create(@Bind("path") String path, @Bind("subjectId") Long subjectId);
}
