/* Stand-in for the OpenCard Framework's CardServiceException: Signals that a card service could not be created or failed. */
package opencard.core.service;

import opencard.core.OpenCardException;

/**
 * Signals that a card service could not be created or failed.
 */
public class CardServiceException extends OpenCardException {

	/**
	 * Only a no-argument constructor here; OCF's also takes a message.
	 */
	private static final long serialVersionUID = 1L;
}
