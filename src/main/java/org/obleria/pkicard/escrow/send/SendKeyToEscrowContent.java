package org.obleria.pkicard.escrow.send;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Content of a service request to send keys to escrow: the key escrow holder, the token, the
 * aliases of its keys to send and those already sent.
 */
public class SendKeyToEscrowContent implements ServiceRequestContentView {
	public Long keyEscrowHolderId;
	public String tokenPath;
	/**
	 * aliases holds the keys to send. EnumerateKeysAction fills it, and it is emptied after a full
	 * send.
	 */
	public List<String> aliases;
	/**
	 * escrowedAliases grows by each alias stored in escrow and is null until the first send.
	 */
	public List<String> escrowedAliases;

	public String getTokenPath() {
		return tokenPath;
	}

	public void setTokenPath(String tokenPath) {
		this.tokenPath = tokenPath;
	}

	public List<String> getAliases() {
		return aliases;
	}

	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}
}
