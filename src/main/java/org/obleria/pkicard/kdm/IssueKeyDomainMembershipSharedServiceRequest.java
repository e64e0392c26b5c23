package org.obleria.pkicard.kdm;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.servicerequest.ServiceRequestWithFormBase;

/**
 * The part of the key domain membership service request that its token actions use.
 */
public abstract class IssueKeyDomainMembershipSharedServiceRequest extends ServiceRequestWithFormBase {

	public static final String PROCESS = "IssueKeyDomainMembership";

	/**
	 * Loading is left to the subclasses' getContent.
	 */
	protected IssueKeyDomainMembershipContent content;

	public IssueKeyDomainMembershipSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public abstract IssueKeyDomainMembershipContent getContent();

	@Override
	public String getTokenPath() {
		// Returns the member token. IssueKeyDomainMembershipAction overrides this to use the group
		// signer's token.
		return getContent().tokenPath;
	}
}
