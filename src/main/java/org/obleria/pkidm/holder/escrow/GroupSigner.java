package org.obleria.pkidm.holder.escrow;

import org.bouncycastle.util.encoders.Hex;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.subject.TrustCenter;

/**
 * The holder of a group signer key, which signs the key domain memberships of a group.
 */
public class GroupSigner extends CVCertificateHolder {

	public static final String TYPE = "GroupSigner";

	private GroupSignerContent content;

	public GroupSigner(HolderDTO dto) {
		super(dto);
	}

	public GroupSignerContent getContent() {
		// Parsed once on first use; later changes to the DTO content are not seen.
		if (content == null) {
			content = getContentView(GroupSignerContent.class);
		}
		return content;
	}

	/**
	 * @return the UID of the key domain of the group
	 */
	public byte[] getKeyDomainUID() {
		// Two hex digits per byte, e.g. "0A1B" gives two bytes.
		return Hex.decode(getContent().keyDomain);
	}

	/**
	 * @return the trust center the group belongs to
	 */
	public TrustCenter getTrustCenter() {
		// null if the subject is unknown or not a TrustCenter.
		return PKIDMContext.getSubjectFactoryRegistry().getById(dto.getSubjectId(), TrustCenter.class);
	}
}
