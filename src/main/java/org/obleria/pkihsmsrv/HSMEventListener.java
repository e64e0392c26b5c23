package org.obleria.pkihsmsrv;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

/**
 * Told by the {@link HSMService} of each token that connects.
 */
public interface HSMEventListener {

	/**
	 * A token connected.
	 *
	 * @param provider the provider wrapping the token's card service
	 * @throws Exception to refuse the token; it is then not kept and the connection fails
	 */
	void connected(SmartCardHSMProvider provider) throws Exception;
}
