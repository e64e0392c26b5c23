/* Stand-in for the GlobalPlatform card service factory: registered at startup, makes nothing. */
package de.cardcontact.opencard.factory;

import opencard.core.service.CardServiceFactory;

/**
 * Factory for GlobalPlatform card services; the stand-in only exists to be registered.
 */
public class GlobalPlatformCardServiceFactory extends CardServiceFactory {
}
