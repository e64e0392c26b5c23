package org.obleria.pkicard.kdm;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Content of a key domain membership request: the group signer, the member token and its group
 * member holder, and the membership issued by the group signer as hex.
 */
public class IssueKeyDomainMembershipContent implements ServiceRequestContentView {
	public Long groupSignerHolderId;
	public String tokenPath;
	public Long groupMemberHolderId;
	/**
	 * membership holds the hex of the signed membership. The issue action writes it and
	 * CreateKeyDomainAction reads it.
	 */
	public String membership;
}
