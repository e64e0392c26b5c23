/* Stand-in for the OpenCard Framework's SmartCard entry point: start() only logs, no terminals are opened. */
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;
import opencard.core.util.OpenCardPropertyLoadingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the stand-in OpenCard framework. Tokens are software stand-ins reached through
 * the remote terminal servlet, so starting opens nothing.
 */
public class SmartCard {

	private static final Logger logger = LoggerFactory.getLogger(SmartCard.class);

	private SmartCard() {
	}

	/**
	 * Starts the framework: logs that it started. The exceptions are declared as callers expect
	 * them; the stand-in throws none of them.
	 *
	 * @throws OpenCardPropertyLoadingException never thrown by the stand-in
	 * @throws CardServiceException never thrown by the stand-in
	 * @throws CardTerminalException never thrown by the stand-in
	 * @throws ClassNotFoundException never thrown by the stand-in
	 */
	public static void start() throws OpenCardPropertyLoadingException, CardServiceException, CardTerminalException, ClassNotFoundException {
		// Only logs, unlike OCF, which loads its properties and opens the configured card
		// terminals.
		logger.info("OpenCard stand-in started");
	}
}
