package org.obleria.pkidm.holder.escrow;

/**
 * Content of a group signer holder: its label and the UID of its key domain as hex.
 */
public class GroupSignerContent {
	public String label;
	/**
	 * Hex text, decoded by GroupSigner.getKeyDomainUID.
	 */
	public String keyDomain;
}
