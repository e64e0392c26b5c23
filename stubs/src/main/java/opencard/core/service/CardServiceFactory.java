/* Stand-in for the OpenCard Framework's CardServiceFactory: the base of the factories registered at startup. */
package opencard.core.service;

/**
 * Base of the stand-in card service factories. Registering one has no effect beyond being logged
 * by the {@link CardServiceRegistry}.
 */
public abstract class CardServiceFactory {
}
