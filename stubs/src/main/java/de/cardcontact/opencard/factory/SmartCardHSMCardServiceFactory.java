/* Stand-in for the SmartCard-HSM card service factory: registered at startup, keeps its accept-any setting, makes nothing. */
package de.cardcontact.opencard.factory;

import opencard.core.service.CardServiceFactory;

/**
 * Factory for SmartCard-HSM card services; the stand-in only exists to be registered. Tokens are
 * made by the remote terminal servlet stand-in.
 */
public class SmartCardHSMCardServiceFactory extends CardServiceFactory {

	private volatile boolean acceptAny = false;

	/**
	 * Creates the factory.
	 */
	public SmartCardHSMCardServiceFactory() {
	}

	/**
	 * Sets whether the factory serves any card presented to it rather than only cards it
	 * recognises.
	 *
	 * @param acceptAny true to serve any card
	 */
	public void setAcceptAny(boolean acceptAny) {
		this.acceptAny = acceptAny;
	}
}
