package org.obleria.pkicard.escrow.create;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Content of a service request to create an escrow key: the group signer, the key domain of its
 * group as hex, the member token and the name of the escrow key.
 */
public class CreateEscrowKeyContent implements ServiceRequestContentView {
	/**
	 * Copied into the content of the key escrow holder when the key is created.
	 */
	public Long groupSignerHolderId;
	public String keyDomain;
	public String tokenPath;
	/**
	 * Used as both holder name and key alias. Null or empty disables the create action.
	 */
	public String holderName;

	public String getTokenPath() {
		return tokenPath;
	}

	public void setTokenPath(String tokenPath) {
		this.tokenPath = tokenPath;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}
}
