package org.obleria.pkidm.holder.escrow;

/**
 * Content of a key escrow holder: the group signer holder of its group.
 */
public class KeyEscrowContent {
	/**
	 * Id of the GroupSigner holder; null when absent from the content.
	 */
	public Long groupSignerHolderId;
}
