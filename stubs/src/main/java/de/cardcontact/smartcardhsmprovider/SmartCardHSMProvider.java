/* Stand-in for the SmartCard-HSM JCA provider: registers no algorithms, only carries the card service of a stand-in token. */
package de.cardcontact.smartcardhsmprovider;

import java.security.Provider;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

/**
 * JCA provider for a SmartCard-HSM. The stand-in offers no algorithms; it is the handle by which
 * project code reaches a token's card service.
 */
public class SmartCardHSMProvider extends Provider {

	private static final long serialVersionUID = 1L;

	private static final String NAME = "SmartCardHSM";

	private static final String VERSION = "1.0";

	private static final String INFO = "SmartCard-HSM provider (stand-in)";

	private final transient SmartCardHSMCardService service;

	/**
	 * Creates a provider without a token, as registered by the launchers.
	 *
	 * @param name the provider name
	 * @param b a flag of the launchers' call, without effect in the stand-in
	 */
	public SmartCardHSMProvider(String name, boolean b) {
		super(name, VERSION, INFO);
		this.service = null;
	}

	/**
	 * Creates a provider for a token.
	 *
	 * @param service the token's card service
	 */
	public SmartCardHSMProvider(SmartCardHSMCardService service) {
		// Unlike the real SmartCard-HSM provider, this one registers no algorithms and only
		// carries the card service.
		super(NAME, VERSION, INFO);
		this.service = service;
	}

	/**
	 * Returns the card service of the token this provider wraps.
	 *
	 * @return the card service, or null for a provider made without a token
	 */
	public SmartCardHSMCardService getSmartCardHSMCardService() {
		return service;
	}
}
