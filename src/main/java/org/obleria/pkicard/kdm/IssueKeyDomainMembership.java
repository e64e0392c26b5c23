package org.obleria.pkicard.kdm;

import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * A service request that issues a key domain membership, as its token actions see it.
 */
public interface IssueKeyDomainMembership extends ServiceRequest {

	IssueKeyDomainMembershipContent getContent();
}
