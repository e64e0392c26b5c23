/*
 * JDBI SQL object for the certificate table, mapping rows to CertificateDTO by bean properties.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.CertificateDTO;

/**
 * Access to the certificates of holders.
 */
@RegisterBeanMapper(CertificateDTO.class)
public interface CertificateDAO {

	/**
	 * The current certificate is the row with the highest id for the holder, which is the one
	 * inserted last; a holder without certificates yields null.
	 */
	@SqlQuery("SELECT * FROM certificate WHERE holder_id = :holderId ORDER BY id DESC LIMIT 1")
	CertificateDTO getCurrentCertificate(@Bind("holderId") Long holderId);

	/**
	 * The values are bound from the DTO getters, the id is left to the database, and it is not
	 * returned.
	 */
	@SqlUpdate("INSERT INTO certificate (holder_id, certificate_holder_reference, bytes) VALUES (:holderId, :certificateHolderReference, :bytes)")
	void create(@BindBean CertificateDTO certificate);
}
