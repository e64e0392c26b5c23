/*
 * JDBI SQL object for the signer table, which links key names and their key domain to holders.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.SignerDTO;

/**
 * Access to the signers (keys) of holders.
 */
@RegisterBeanMapper(SignerDTO.class)
public interface SignerDAO {

	/**
	 * Returns the signers of a holder in insertion order, or an empty list for a holder without
	 * keys.
	 */
	@SqlQuery("SELECT * FROM signer WHERE holder_id = :holderId ORDER BY id")
	List<SignerDTO> getSignerByHolderId(@Bind("holderId") Long holderId);

	/**
	 * The key domain is stored as the raw bytes from SignerDTO; the generated id is not returned.
	 */
	@SqlUpdate("INSERT INTO signer (holder_id, name, key_domain) VALUES (:holderId, :name, :keyDomain)")
	void create(@BindBean SignerDTO signer);
}
