/*
 * Builds holders by reflection: the constructor looks up a holder class's public constructor
 * taking a HolderDTO and its public static TYPE string once, and getByDTO calls that constructor
 * for each DTO.
 */
package org.obleria.pkidm.holder;

import java.lang.reflect.Constructor;

import org.obleria.pkidb.dto.HolderDTO;

/**
 * Makes holders of a class that has a static TYPE field and a constructor taking the DTO.
 */
public class HolderFactoryBase implements HolderFactory {

	private final Constructor<? extends Holder> constructor;
	private final String type;

	public HolderFactoryBase(Class<? extends Holder> cls) {
		try {
			constructor = cls.getConstructor(HolderDTO.class);
			// get(null) reads the static field; if TYPE is not a String, a ClassCastException
			// escapes instead of the IllegalArgumentException below.
			type = (String) cls.getField("TYPE").get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a holder class " + cls.getName(), e);
		}
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Holder getByDTO(HolderDTO dto) {
		try {
			return constructor.newInstance(dto);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Holder can not be made for " + type, e);
		}
	}
}
