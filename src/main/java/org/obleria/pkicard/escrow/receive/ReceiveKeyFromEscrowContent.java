package org.obleria.pkicard.escrow.receive;

import java.util.List;
import java.util.Map;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Content of a service request to receive keys from escrow: the key escrow holder, the receiver
 * token, its exchange key, the keys in escrow picked for import and, by alias, those keys wrapped
 * for the exchange key.
 */
public class ReceiveKeyFromEscrowContent implements ServiceRequestContentView {
	public Long keyEscrowHolderId;
	public String tokenPath;
	/**
	 * exchangeKey holds the hex of an X.509 encoded EC public key, as the rewrap step decodes it.
	 */
	public String exchangeKey;
	public List<Long> keysToImport;
	/**
	 * wrappedKeys maps each escrow key name to the hex of that key wrapped for the exchange key.
	 * The rewrap step fills it.
	 */
	public Map<String, String> wrappedKeys;

	public String getTokenPath() {
		return tokenPath;
	}

	public void setTokenPath(String tokenPath) {
		this.tokenPath = tokenPath;
	}

	public List<Long> getKeysToImport() {
		return keysToImport;
	}

	public void setKeysToImport(List<Long> keysToImport) {
		this.keysToImport = keysToImport;
	}
}
