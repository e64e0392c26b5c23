package org.obleria.pkicard.groupsigner;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.servicerequest.ServiceRequestWithFormBase;

/**
 * The part of the create group service request that its token actions use.
 */
public abstract class CreateGroupSharedServiceRequest extends ServiceRequestWithFormBase {

	public CreateGroupSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public abstract CreateSignerContent getContent();

	@Override
	public String getTokenPath() {
		return getContent().tokenPath;
	}

	/**
	 * Store the key domains of the token as hex text.
	 *
	 * @param defaultKeyDomainUID UID of the default key domain
	 * @param keyDomains UIDs of the other key domains
	 */
	public void setKeyDomains(byte[] defaultKeyDomainUID, List<byte[]> keyDomains) {
		CreateSignerContent content = getContent();
		// Upper case matters because getKeyDomain matches hash codes of these exact strings.
		content.defaultKeyDomain = Hex.toHexString(defaultKeyDomainUID).toUpperCase();
		// Replaced on each call, so domains the token no longer has are dropped.
		content.keyDomains = new ArrayList<String>();
		for (byte[] kd : keyDomains) {
			content.keyDomains.add(Hex.toHexString(kd).toUpperCase());
		}
	}

	/**
	 * @return the hex text of the chosen key domain, or null if none is chosen
	 */
	public String getKeyDomain() {
		CreateSignerContent content = getContent();
		// Null until a domain is picked and the token's domains have been read.
		if (content.keyDomain == null || content.defaultKeyDomain == null) {
			return null;
		}
		// keyDomain holds the String.hashCode of the chosen hex. The int is widened for the
		// compare. The default domain wins over the others on equal hash codes.
		if (content.defaultKeyDomain.hashCode() == content.keyDomain) {
			return content.defaultKeyDomain;
		}
		// The first match in token order wins.
		for (String kd : content.keyDomains) {
			if (kd.hashCode() == content.keyDomain) {
				return kd;
			}
		}
		return null;
	}
}
