package org.obleria.pkidm.holder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.obleria.pkidb.dto.HolderDTO;

/**
 * A holder: a node of the holder tree, with its JSON content.
 */
public class Holder {

	/**
	 * Unknown JSON properties are ignored, so stored content with extra fields still reads.
	 */
	protected static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	protected HolderDTO dto;

	public Holder(HolderDTO dto) {
		this.dto = dto;
	}

	public Long getId() {
		return dto.getId();
	}

	public String getName() {
		return dto.getName();
	}


	/**
	 * Read the JSON content of the holder.
	 *
	 * @param cls the class of the content
	 * @return the content, empty if the holder has none
	 */
	protected <T> T getContentView(Class<T> cls) {
		try {
			String json = dto.getContent();
			// Null content reads as an empty object, giving cls with default field values.
			return mapper.readValue(json == null ? "{}" : json, cls);
		} catch (JsonProcessingException e) {
			// Parse errors surface unchecked, carrying the holder id to find the row.
			throw new IllegalStateException("Invalid content in holder " + dto.getId(), e);
		}
	}
}
