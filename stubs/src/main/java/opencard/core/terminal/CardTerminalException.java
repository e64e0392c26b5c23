/* Stand-in for the OpenCard Framework's CardTerminalException: Signals that a card terminal could not be reached or failed. */
package opencard.core.terminal;

import opencard.core.OpenCardException;

/**
 * Signals that a card terminal could not be reached or failed.
 */
public class CardTerminalException extends OpenCardException {

	/**
	 * Only a no-argument constructor here; OCF's also takes a message.
	 */
	private static final long serialVersionUID = 1L;
}
