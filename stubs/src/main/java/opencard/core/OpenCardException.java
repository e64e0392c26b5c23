/* Stand-in for the OpenCard Framework's base exception: the root of the card and terminal exceptions that project code catches. */
package opencard.core;

/**
 * Base of the stand-in OpenCard exceptions, thrown by the software token when a card operation
 * fails.
 */
public class OpenCardException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception without a message.
	 */
	public OpenCardException() {
		super();
	}

	/**
	 * Creates an exception with a message.
	 *
	 * @param message the reason
	 */
	public OpenCardException(String message) {
		super(message);
	}
}
