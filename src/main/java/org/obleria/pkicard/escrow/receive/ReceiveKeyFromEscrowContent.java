package org.obleria.pkicard.escrow.receive;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Content of a service request to receive keys from escrow: the key escrow holder, the receiver
 * token, its exchange key and the keys in escrow picked for import.
 */
public class ReceiveKeyFromEscrowContent implements ServiceRequestContentView {
	public Long keyEscrowHolderId;
	public String tokenPath;
	public String exchangeKey;
	public List<Long> keysToImport;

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
