/* Stand-in for the OpenCard Framework's OpenCardPropertyLoadingException: Signals that the OpenCard configuration could not be loaded. */
package opencard.core.util;

import opencard.core.OpenCardException;

/**
 * Signals that the OpenCard configuration could not be loaded.
 */
public class OpenCardPropertyLoadingException extends OpenCardException {

	/**
	 * Only a no-argument constructor here; OCF's also takes a message.
	 */
	private static final long serialVersionUID = 1L;
}
