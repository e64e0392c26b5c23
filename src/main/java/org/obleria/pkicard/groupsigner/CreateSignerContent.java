package org.obleria.pkicard.groupsigner;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Content of a service request to create a group signer: the token, its key domains as hex, the
 * chosen key domain (the hash code of its hex text, as the select field posts it), name and label.
 */
public class CreateSignerContent implements ServiceRequestContentView {
	public String tokenPath;
	/**
	 * defaultKeyDomain and keyDomains hold the upper case hex of the UIDs, set by setKeyDomains.
	 */
	public String defaultKeyDomain;
	public List<String> keyDomains;
	/**
	 * keyDomain holds the String.hashCode of the chosen hex as a Long. getKeyDomain maps it back
	 * to the hex.
	 */
	public Long keyDomain;
	public String holderName;
	public String label;

	public String getTokenPath() {
		return tokenPath;
	}

	public void setTokenPath(String tokenPath) {
		this.tokenPath = tokenPath;
	}

	public Long getKeyDomain() {
		return keyDomain;
	}

	public void setKeyDomain(Long keyDomain) {
		this.keyDomain = keyDomain;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
