/* Stand-in for the OpenCard Framework's CardServiceRegistry: a list of the registered factories. */
package opencard.core.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one registry of card service factories. The stand-in only keeps them in a list.
 */
public class CardServiceRegistry {

	private static final CardServiceRegistry registry = new CardServiceRegistry();

	private final Logger logger = LoggerFactory.getLogger(CardServiceRegistry.class);

	private final List<CardServiceFactory> factories = new CopyOnWriteArrayList<>();

	private CardServiceRegistry() {
	}

	/**
	 * Returns the registry.
	 *
	 * @return the one registry
	 */
	public static CardServiceRegistry getRegistry() {
		return registry;
	}

	/**
	 * Adds a card service factory.
	 *
	 * @param f the factory
	 */
	public void add(CardServiceFactory f) {
		factories.add(f);
		logger.debug("Card service factory {} registered", f.getClass().getName());
	}
}
