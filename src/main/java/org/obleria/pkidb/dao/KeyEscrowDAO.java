/*
 * JDBI SQL object for the key_escrow table, whose rows hold a named wrapped key for a signer.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.KeyEscrowDTO;

/**
 * Access to the keys in escrow.
 */
@RegisterBeanMapper(KeyEscrowDTO.class)
public interface KeyEscrowDAO {

	/**
	 * Ordering by id returns the escrowed keys of a signer in insertion order; an unknown signer
	 * gives an empty list.
	 */
	@SqlQuery("SELECT * FROM key_escrow WHERE signer_id = :signerId ORDER BY id")
	List<KeyEscrowDTO> getKeyEscrowBySigner(@Bind("signerId") Long signerId);

	/**
	 * No generated id is returned; re-read the row through getKeyEscrowBySigner to learn it.
	 */
	@SqlUpdate("INSERT INTO key_escrow (signer_id, name, wrapped_key) VALUES (:signerId, :name, :wrappedKey)")
	void create(@BindBean KeyEscrowDTO keyEscrow);

	@SqlQuery("SELECT * FROM key_escrow WHERE id = :id")
	KeyEscrowDTO getKeyEscrow(@Bind("id") Long id);
}
