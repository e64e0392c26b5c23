/*
 * Maps holder type strings to their factories in a concurrent map; adding a second factory for a
 * type replaces the first, and an unknown type yields null.
 */
package org.obleria.pkidm.holder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
}
