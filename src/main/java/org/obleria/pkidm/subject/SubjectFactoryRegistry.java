package org.obleria.pkidm.subject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * The subject factories by subject type.
 */
public class SubjectFactoryRegistry {

	private final Map<String, SubjectFactoryBase> factories = new ConcurrentHashMap<>();

	public void addSubjectFactory(SubjectFactoryBase factory) {
		// A later factory for the same type replaces the earlier one.
		factories.put(factory.getType(), factory);
	}

	public SubjectFactoryBase getSubjectFactory(String type) {
		return factories.get(type);
	}

	/**
	 * @param dto the subject row
	 * @return the subject or null if the row or its type is unknown
	 */
	public Subject getByDTO(SubjectDTO dto) {
		if (dto == null) {
			return null;
		}
		// An unregistered type gives null, not an exception.
		SubjectFactoryBase factory = factories.get(dto.getType());
		return factory == null ? null : factory.getByDTO(dto);
	}

	/**
	 * Load a subject of an expected class.
	 *
	 * @param id the subject id
	 * @param cls the expected class
	 * @return the subject or null if it is unknown or of another class
	 */
	public <T extends Subject> T getById(Long id, Class<T> cls) {
		SubjectDTO dto;
		// The handle is closed before the subject is built; factories get only the DTO.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			dto = handle.attach(SubjectDAO.class).getSubject(id);
		}
		Subject subject = getByDTO(dto);
		// isInstance is false for null, so an unknown id or type also gives null.
		return cls.isInstance(subject) ? cls.cast(subject) : null;
	}
}
