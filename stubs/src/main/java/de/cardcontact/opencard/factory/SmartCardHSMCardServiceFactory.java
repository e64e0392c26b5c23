/* Stand-in for the SmartCard-HSM card service factory: registered at startup, makes nothing. */
package de.cardcontact.opencard.factory;

import opencard.core.service.CardServiceFactory;

/**
 * Factory for SmartCard-HSM card services; the stand-in only exists to be registered. Tokens are
 * made by the remote terminal servlet stand-in.
 */
public class SmartCardHSMCardServiceFactory extends CardServiceFactory {

	/**
	 * Sets whether the factory serves any card presented to it rather than only cards it
	 * recognises. The stand-in serves no cards, so the setting has no effect.
	 *
	 * @param acceptAny true to serve any card
	 */
	public void setAcceptAny(boolean acceptAny) {
	}
}
