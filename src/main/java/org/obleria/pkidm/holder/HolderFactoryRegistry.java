package org.obleria.pkidm.holder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.obleria.pkidb.dto.HolderDTO;

/**
 * The holder factories by holder type.
 */
public class HolderFactoryRegistry {

	private final Map<String, HolderFactory> factories = new ConcurrentHashMap<>();

	public void addHolderFactory(HolderFactory factory) {
		addHolderFactory(factory.getType(), factory);
	}

	public void addHolderFactory(String type, HolderFactory factory) {
		factories.put(type, factory);
	}

	public HolderFactory getHolderFactory(String type) {
		return factories.get(type);
	}

	/**
	 * @param dto the holder row
	 * @return the holder made by the factory of its type, or a plain holder
	 */
	public Holder getByDTO(HolderDTO dto) {
		HolderFactory factory = factories.get(dto.getType());
		return factory == null ? new Holder(dto) : factory.getByDTO(dto);
	}
}
