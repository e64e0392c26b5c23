package org.obleria.pkidm.holder;

import org.obleria.pkidb.dto.HolderDTO;

/**
 * Makes holders of one type.
 */
public interface HolderFactory {

	/**
	 * The key under which the registry stores this factory.
	 */
	String getType();

	Holder getByDTO(HolderDTO dto);
}
