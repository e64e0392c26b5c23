package org.obleria.pkidm.holder.escrow;

import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.holder.CVCertificateHolder;

/**
 * The holder of an escrow key of a group, on a member token.
 */
public class KeyEscrowHolder extends CVCertificateHolder {

	public static final String TYPE = "KeyEscrow";

	private KeyEscrowContent content;

	public KeyEscrowHolder(HolderDTO dto) {
		super(dto);
	}

	public KeyEscrowContent getContent() {
		// Parsed once on first use and kept, so later DTO content changes are not seen.
		if (content == null) {
			content = getContentView(KeyEscrowContent.class);
		}
		return content;
	}
}
