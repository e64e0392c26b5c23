/* Stand-in for the OpenCard Framework's CardServiceRegistry: logs the registered factories. */
package opencard.core.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one registry of card service factories. The stand-in only logs them.
 */
public class CardServiceRegistry {

	private static final CardServiceRegistry registry = new CardServiceRegistry();

	private final Logger logger = LoggerFactory.getLogger(CardServiceRegistry.class);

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
		// Only logs; OCF's registry keeps the factory for later card service lookups.
		logger.debug("Card service factory {} registered", f.getClass().getName());
	}
}
