package org.obleria.pkihsmsrv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.web.RemoteTerminalServlet;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import opencard.core.OpenCardException;

import org.obleria.pkidm.cvc.importer.HSMServiceImporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tokens connected at /rt/hsm, by path. Each connection is first told to the importer,
 * which may refuse the token; an accepted token is kept until it connects again.
 */
public class HSMService implements RemoteTerminalServlet.SessionFactory {

	private final Logger logger = LoggerFactory.getLogger(HSMService.class);

	/**
	 * Concurrent map, because connections arrive on request threads while lookups read and
	 * iterate. A reconnect under the same path replaces the earlier provider.
	 */
	private final Map<String, SmartCardHSMProvider> providers = new ConcurrentHashMap<>();

	private HSMServiceImporter listener;

	/**
	 * Sets the importer told of each connection.
	 *
	 * @param l the importer
	 */
	public void setEventListener(HSMServiceImporter l) {
		this.listener = l;
	}

	/**
	 * Takes a connected token: tells the importer, then keeps the token under its path.
	 *
	 * @param provider the provider wrapping the token's card service
	 * @param parameters the request parameters (not used)
	 * @return "Token PATH connected"
	 * @throws Exception if the token's path cannot be read or the importer refuses the token; the
	 *         token is then not kept
	 */
	@Override
	public String handleCard(SmartCardHSMProvider provider, Map<String, String> parameters) throws Exception {
		String path = provider.getSmartCardHSMCardService().getId();
		// The importer is told first and must have been set. If it throws, put is never reached,
		// so a refused token is not kept and an earlier provider under that path stays.
		listener.connected(provider);
		providers.put(path, provider);
		logger.info("Token {} connected", path);
		return "Token " + path + " connected";
	}

	/**
	 * Returns the connected token of a path.
	 *
	 * @param path the token path {@code /SRCA/DICA/DEVICE}
	 * @return its provider, or null if no such token is connected
	 */
	public SmartCardHSMProvider getProvider(String path) {
		return providers.get(path);
	}

	/**
	 * Returns the connected tokens that hold a key domain, as default or further key domain.
	 * Tokens whose key domains cannot be enumerated are skipped with a warning.
	 *
	 * @param keyDomainUID the key domain's UID
	 * @return the providers of those tokens, empty if none
	 */
	public ArrayList<SmartCardHSMProvider> getProvider(byte[] keyDomainUID) {
		ArrayList<SmartCardHSMProvider> list = new ArrayList<>();
		for (Map.Entry<String, SmartCardHSMProvider> e : providers.entrySet()) {
			SmartCardHSMCardService service = e.getValue().getSmartCardHSMCardService();
			try {
				// The default key domain is checked first. The further key domains are only
				// enumerated when it does not match.
				boolean holds = Arrays.equals(keyDomainUID, service.getDefaultKeyDomainUID());
				if (!holds) {
					for (byte[] uid : service.getKeyDomains()) {
						if (Arrays.equals(keyDomainUID, uid)) {
							holds = true;
							break;
						}
					}
				}
				if (holds) {
					list.add(e.getValue());
				}
			} catch (OpenCardException ex) {
				logger.warn("Enumeration of key domains failed for token " + e.getKey(), ex);
			}
		}
		return list;
	}
}
