package org.obleria.pkidm.subject;

import java.lang.reflect.Constructor;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * Makes subjects of a class that has a static TYPE field and a constructor taking the DTO.
 */
public class SubjectFactoryBase {

	private final Constructor<? extends Subject> constructor;
	private final String type;

	public SubjectFactoryBase(Class<? extends Subject> cls) {
		try {
			// Needs a public constructor taking SubjectDTO; it is checked once, here.
			constructor = cls.getConstructor(SubjectDTO.class);
			// TYPE must be a public static String field.
			type = (String) cls.getField("TYPE").get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a subject class " + cls.getName(), e);
		}
	}

	public String getType() {
		return type;
	}

	public Subject getByDTO(SubjectDTO dto) {
		try {
			// Makes a new subject on each call.
			return constructor.newInstance(dto);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Subject can not be made for " + type, e);
		}
	}
}
